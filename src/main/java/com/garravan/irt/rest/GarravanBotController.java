/*
 * Serves the chat assistant's configuration and forwards chat requests to two services: a general
 * one and one used from the Groovy IDE. The config read loads three organization properties by
 * name and passes the resulting map through GarravanBotUtils. It then normalizes the temperature,
 * which may be held as a Double or a String, and packs the values into a GarravanBotConfig. Both
 * chat endpoints hand the request body and the current organization id straight to their service
 * and wrap the answer in a ResponseDto. They share the same nine-role restriction, while the
 * config read declares none.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.figafbot.GarravanBotChatRequest;
import com.garravan.irt.common.dto.figafbot.GarravanBotConfig;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeRequest;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeResponse;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.GarravanBotUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.PropertyService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.figafbot.GarravanBotIntegratedInGroovyIdeService;
import com.garravan.irt.service.figafbot.GarravanBotService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/garravan-bot")
@AllArgsConstructor
@Slf4j
public class GarravanBotController {

    private final GarravanBotService garravanBotService;

    private final GarravanBotIntegratedInGroovyIdeService garravanBotIntegratedInGroovyIdeService;

    private final PropertyService propertyService;

    private final UserService userService;

    @GetMapping(path = "/config", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConfig() {
        log.debug("GET /api/garravan-bot/config");
        // Only these three names are requested. The casts and the temperature check below depend
        // on what the map holds under exactly these keys after enrichment.
        List<Property> properties = propertyService.getByOrganizationIdAndNames(
            userService.retrieveOrganizationId(),
            Arrays.asList(
                "enableGarravanBot",
                "openAiDefaultModel",
                "openAiDefaultTemperature"
            )
        );

        // Turns the property list into a name-to-value map, so each value can be looked up by its
        // property name below.
        Map<String, Object> propertyMap = Property.toObjectMap(properties);
        // Called before any lookup, so the reads below see the map as
        // enrichPropertiesWithDefaultValues leaves it.
        GarravanBotUtils.enrichPropertiesWithDefaultValues(propertyMap);

        // Read as Object because the temperature can arrive either as a Double or as a String.
        Object openAiDefaultTemperature = propertyMap.get("openAiDefaultTemperature");
        Double openAiDefaultTemperatureValue = null;

        // For example, a Double 0.7 passes through as is, and the String "0.7" is parsed to 0.7. A
        // non-numeric string makes Double.valueOf throw NumberFormatException, which fails the
        // request. Any other type, or no entry, leaves the value null.
        if (openAiDefaultTemperature instanceof Double) {
            openAiDefaultTemperatureValue = (Double) openAiDefaultTemperature;
        } else if (openAiDefaultTemperature instanceof String) {
            openAiDefaultTemperatureValue = Double.valueOf((String) openAiDefaultTemperature);
        }

        // These two casts are not checked at compile time. A value of another type throws
        // ClassCastException, and a missing entry becomes null in the config.
        GarravanBotConfig garravanBotConfig = new GarravanBotConfig(
            (Boolean) propertyMap.get("enableGarravanBot"),
            (String) propertyMap.get("openAiDefaultModel"),
            openAiDefaultTemperatureValue
        );

        return ResponseDto.create().data(garravanBotConfig);
    }

    @PostMapping(path = "/chat", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTConfigurator", "ROLE_IRTManager",
        "ROLE_IRTDevOpsConfigurator", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager",
        "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"
    })
    public ResponseDto chat(@RequestBody GarravanBotChatRequest garravanBotChatRequest) {
        // Logs the whole request body through its toString, at debug level only.
        log.debug("POST /api/garravan-bot/chat. Request body: {}", garravanBotChatRequest);
        // The service makes the call and returns one OpenAiResponseMessage, which becomes the data
        // payload unchanged.
        OpenAiResponseMessage openAiMessage = garravanBotService.sendRequestToOpenAi(garravanBotChatRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().data(openAiMessage);
    }

    @PostMapping(path = "/chat/integrated-in-groovy-ide", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTConfigurator", "ROLE_IRTManager",
        "ROLE_IRTDevOpsConfigurator", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager",
        "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"
    })
    public ResponseDto chatIntegratedInGroovyIde(@RequestBody GarravanBotIntegratedInGroovyIdeRequest garravanBotChatRequest) {
        log.debug("POST /api/garravan-bot/chat/integrated-in-groovy-ide. Request body: {}", garravanBotChatRequest);
        // Follows the same pattern as chat but uses its own service, request and response types.
        // The role list is identical, so any caller allowed to chat can also use this variant.
        GarravanBotIntegratedInGroovyIdeResponse response = garravanBotIntegratedInGroovyIdeService.sendRequestToOpenAi(garravanBotChatRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().data(response);
    }

}
