/*
 * Exposes REST endpoints under /api/license to request object licenses, trigger a license sync,
 * store signed license data, read the organization's license and check specific license end dates.
 * Every handler first resolves the caller's organization through UserService and passes it to
 * LicensePersistenceService or LicenseService, so all reads and writes are scoped to that
 * organization. Signed license data arrives as raw JSON text and is parsed with the injected JSON
 * ObjectMapper before being validated or persisted. Handlers answer with a ResponseDto carrying
 * either a message or the loaded data.
 */
package com.garravan.irt.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.request.RequestObjectLicenseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicensePersistenceService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/license")
public class LicenseController {

    private final LicensePersistenceService licensePersistenceService;
    private final LicenseService licenseService;
    private final UserService userService;
    /**
     * Selected by qualifier, so signed license JSON is always parsed with the bean named
     * jsonObjectMapper.
     */
    private final ObjectMapper jsonObjectMapper;

    public LicenseController(
        LicensePersistenceService licensePersistenceService,
        LicenseService licenseService,
        UserService userService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.licensePersistenceService = licensePersistenceService;
        this.licenseService = licenseService;
        this.userService = userService;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Only callers holding the admin or license-requester role reach this handler; the whole list
     * is handed to the persistence service together with the caller's organization id.
     */
    @PostMapping(path = "/request-object-licenses", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLicenseRequester"})
    public ResponseDto requestObjectLicenses(@RequestBody List<RequestObjectLicenseDto> requestObjectLicenseDtoList) {
        log.debug("POST /api/license/request-object-licenses. Request body: {}", requestObjectLicenseDtoList);
        this.licensePersistenceService.requestObjectLicenses(requestObjectLicenseDtoList, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Object Licenses were successfully added");
    }

    @PostMapping(value = "/sync", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncLicense(@RequestBody(required = false) String licenseId) {
        log.debug("POST /api/license/sync");
        this.licensePersistenceService.syncLicense(licenseId, userService.retrieveOrganizationId(), true, true);
        return ResponseDto.create().message("License has been synchronized");
    }

    @PostMapping(value = "/save-signed-license-data", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveSignedLicenseData(@RequestBody String licenseData) {
        log.debug("POST /api/license/save-signed-license-data");
        try {
            // A leading '[' marks a JSON array, read as a list of object licenses; anything else,
            // including an array preceded by whitespace, falls to the product license branch.
            if (licenseData.startsWith("[")) { // object licenses case
                List<ObjectLicense> objectLicenses = jsonObjectMapper.readValue(licenseData, new TypeReference<List<ObjectLicense>>() {
                });
                // Object licenses are checked against the latest license model version before
                // saving; a failed check throws, and the catch below turns that into an
                // ApplicationException.
                if (!licenseService.validateObjectLicenses(objectLicenses, LicenseModelVersion.getLatestVersion())) {
                    throw new IllegalArgumentException("Provided object licenses are not valid");
                }
                licensePersistenceService.saveObjectLicenses(objectLicenses, userService.retrieveOrganizationId());
            } else { // product license case
                // Product licenses are parsed and saved without a validation call in this
                // controller.
                ProductLicense productLicense = jsonObjectMapper.readValue(licenseData, ProductLicense.class);
                licensePersistenceService.saveProductLicenseByModel(productLicense, userService.retrieveOrganizationId());
            }
        } catch (Exception ex) {
            // Any failure, whether JSON parsing, validation or persistence, is logged with its
            // stack trace and rethrown as an ApplicationException whose text includes the original
            // message.
            String errorMessage = String.format("Couldn't save signed license data: %s", ex.getMessage());
            log.error(errorMessage, ex);
            throw new ApplicationException(errorMessage);
        }
        return ResponseDto.create().message("License has been saved");
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLicense() {
        log.debug("GET /api/license");
        IrtLicense irtLicense = this.licensePersistenceService.getIrtLicenseByOrganizationId(userService.retrieveOrganizationId(), true, false);
        // Validity is recomputed on every read and set on the loaded object; validation runs on
        // the values as loaded, and stubbing of the id and secret key happens last, just before
        // the object is returned.
        irtLicense.setValid(licenseService.validateLicense(irtLicense));
        irtLicense.stubLicenseIdAndSecretKey();

        return ResponseDto.create().data(irtLicense);
    }

    @PostMapping(path = "/validate-devops-or-documentation-license", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateDevOpsOrDocumentationLicense() {
        log.debug("POST /api/license/validate-devops-or-documentation-license");
        // Any result of the service call is ignored; the success message is returned whenever the
        // call completes without an exception.
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(userService.retrieveOrganizationId(), true, false);
        return ResponseDto.create().message("License is successfully validated");
    }

    @PostMapping(path = "/validate-pi-to-cpi-migration-or-documentation-license", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateMigrationOrDocumentationLicense() {
        log.debug("POST /api/license/validate-pi-to-cpi-migration-or-documentation-license");
        // As above, success means only that the service call did not throw.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(userService.retrieveOrganizationId(), true, false);
        return ResponseDto.create().message("License is successfully validated");
    }

}
