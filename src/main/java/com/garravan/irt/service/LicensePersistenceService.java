/*
 * Persists one product licence per organization as JSON in an organization property and exchanges
 * licences with a remote licence server over HTTP. Every read parses that property through
 * getIrtLicenseByOrganizationId, and every write goes through store, which inserts the property
 * the first time and updates it afterwards. A product licence must pass
 * LicenseService.validateLicense before it is stored, and each stored product licence is announced
 * with a LicenseCreatedEvent. syncLicense chains a server fetch, validation and the save methods,
 * while requestObjectLicenses posts new request entries for the stored licence id.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.dto.request.RequestObjectLicenseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.event.LicenseCreatedEvent;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Keeps an organization's signed licence (product licence with its object licences, as JSON) in the
 * property "license", and exchanges licences with the licence server at irt.license-server.url.
 */
@Slf4j
@Service
public class LicensePersistenceService {

    /**
     * Name of the single property that holds the whole serialized licence; reads and store both
     * use it, so changing it leaves licences stored under the old name unread.
     */
    static final String LICENSE_PROPERTY = "license";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final PropertyDao propertyDao;
    private final LicenseService licenseService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final String licenseServerUrl;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public LicensePersistenceService(PropertyDao propertyDao,
                                     @Lazy LicenseService licenseService,
                                     ApplicationEventPublisher applicationEventPublisher,
                                     @Value("${irt.license-server.url}") String licenseServerUrl) {
        this.propertyDao = propertyDao;
        this.licenseService = licenseService;
        this.applicationEventPublisher = applicationEventPublisher;
        // The trailing slash is dropped because every path handed to callLicenseServer starts with
        // one: a base of "server/" plus "/licenses/7" gives "server/licenses/7", not a double
        // slash.
        this.licenseServerUrl = StringUtils.removeEnd(licenseServerUrl, "/");
    }

    /**
     * Never null: without a stored licence the product licence is null.
     */
    public IrtLicense getIrtLicenseByOrganizationId(String organizationId, boolean includeObjectLicenses, boolean batchMode) {
        // Starts empty so the result is never null; the product licence is set only when a stored
        // value exists.
        IrtLicense irtLicense = new IrtLicense();
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, LICENSE_PROPERTY, batchMode);
        if (property != null && property.getValue() != null) {
            ProductLicense productLicense = readJson(property.getValue(), new TypeReference<>() {
            });
            if (!includeObjectLicenses) {
                // Only the parsed copy loses its object licences; the stored property is
                // untouched, and a fresh mutable list lets callers add to it.
                productLicense.setObjectLicenses(new ArrayList<>());
            }
            irtLicense.setProductLicense(productLicense);
        }
        return irtLicense;
    }

    public ProductLicense getProductLicense(String organizationId, boolean batchMode) {
        ProductLicense productLicense = getIrtLicenseByOrganizationId(organizationId, false, batchMode).getProductLicense();
        if (productLicense == null) {
            throw new LicenseException("There is no license. Please request and save a license");
        }
        return productLicense;
    }

    /**
     * Stores a product licence signed with the program's key; the stored object licences stay when
     * the licence id is the same and the new one brings none.
     */
    public void saveProductLicenseByModel(ProductLicense productLicense, String organizationId) {
        IrtLicense irtLicense = new IrtLicense();
        irtLicense.setProductLicense(productLicense);
        // Validation comes first, so an invalid licence throws before anything is read, written or
        // published.
        if (!licenseService.validateLicense(irtLicense)) {
            throw new LicenseException("The license is not valid");
        }
        ProductLicense storedLicense = getIrtLicenseByOrganizationId(organizationId, true, false).getProductLicense();
        // Carry-over rule, e.g. stored id "A" with three object licences: a new "A" with an empty
        // list keeps those three, a new "A" with one object licence stores only that one, and a
        // new "B" drops them.
        if (storedLicense != null && productLicense.getObjectLicenses().isEmpty() && storedLicense.getLicenseId().equals(productLicense.getLicenseId())) {
            productLicense.setObjectLicenses(storedLicense.getObjectLicenses());
        }
        store(productLicense, organizationId);
        // Published only after store returns, so listeners that read the property see the new
        // licence.
        applicationEventPublisher.publishEvent(new LicenseCreatedEvent(organizationId));
    }

    /**
     * Adds the object licences to the stored product licence, replacing those for the same objects.
     * The caller has checked their signatures.
     */
    public void saveObjectLicenses(List<ObjectLicense> objectLicenses, String organizationId) {
        ProductLicense productLicense = getProductLicense(organizationId, false);
        List<ObjectLicense> storedObjectLicenses = productLicense.getObjectLicenses();
        storedObjectLicenses.removeAll(objectLicenses);
        storedObjectLicenses.addAll(objectLicenses);
        store(productLicense, organizationId);
    }

    /**
     * Sends requests for object licences of the stored licence to the licence server, which signs
     * them later; they are saved when they come back.
     */
    public void requestObjectLicenses(List<RequestObjectLicenseDto> requestObjectLicenseDtoList, String organizationId) {
        // Throws LicenseException when no licence is stored, before any request is built or sent.
        String licenseId = getProductLicense(organizationId, false).getLicenseId();
        List<ObjectLicense> requests = new ArrayList<>();
        for (RequestObjectLicenseDto dto : requestObjectLicenseDtoList) {
            // The object type and name reach the server only as the single value HashBuilder
            // builds from them, next to the system id and the three flags.
            ObjectLicense request = ObjectLicense.createLicenseRequest(
                licenseId,
                dto.getSystemId(),
                HashBuilder.init().append(dto.getObjectType()).append(dto.getObjectName()).build(),
                dto.isTesting(),
                dto.isDevOps(),
                dto.isMigration()
            );
            // Each entry is checked before the call; if one throws, the loop stops and nothing is
            // posted.
            request.validateLicenseModel();
            requests.add(request);
        }
        callLicenseServer("/licenses/" + licenseId + "/object-license-requests", writeJson(requests));
    }

    /**
     * Fetches the licence (and, if asked, its object licences) from the licence server and saves
     * them. Returns false on failure unless throwException.
     */
    public boolean syncLicense(String licenseId, String organizationId, boolean syncObjectLicenses, boolean throwException) {
        try {
            // An explicit id is trimmed; a blank one falls back to the stored licence's id, and
            // with none stored the LicenseException is caught below like any other failure.
            String id = StringUtils.isNotBlank(licenseId) ? licenseId.trim() : getProductLicense(organizationId, false).getLicenseId();
            ProductLicense productLicense = readJson(callLicenseServer("/licenses/" + id, null), new TypeReference<>() {
            });
            // Goes through the same signature check and object licence carry-over as a manual
            // save, and publishes LicenseCreatedEvent.
            saveProductLicenseByModel(productLicense, organizationId);
            if (syncObjectLicenses) {
                List<ObjectLicense> objectLicenses = readJson(callLicenseServer("/licenses/" + id + "/object-licenses", null), new TypeReference<>() {
                });
                // Checked against the latest model version; the product licence is already saved
                // at this point and stays saved if this check throws.
                if (!licenseService.validateObjectLicenses(objectLicenses, LicenseModelVersion.getLatestVersion())) {
                    throw new LicenseException("Object licenses from the license server are not valid");
                }
                saveObjectLicenses(objectLicenses, organizationId);
            }
            return true;
        } catch (RuntimeException ex) {
            log.error("Couldn't synchronize license: {}", ex.getMessage());
            if (throwException) {
                throw ex;
            }
            return false;
        }
    }

    private String callLicenseServer(String path, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(licenseServerUrl + path)).header("Content-Type", "application/json");
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        HttpResponse<String> response;
        try {
            // Blocks until the whole response is read; any failure to connect or read, including
            // interruption, becomes an ApplicationException carrying the cause.
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't reach the license server: %s", ex.getMessage()), ex);
        }
        // Integer division keeps only the hundreds digit: 200 and 204 give 2 and pass, while 302
        // gives 3 and 404 gives 4 and throw with the server's body in the message.
        if (response.statusCode() / 100 != 2) {
            throw new ApplicationException(String.format("The license server refused the request (HTTP %d): %s", response.statusCode(), response.body()));
        }
        return response.body();
    }

    private void store(ProductLicense productLicense, String organizationId) {
        Property property = new Property(organizationId, LICENSE_PROPERTY, writeJson(productLicense));
        // Existence is checked outside batch mode to choose insert for an organization's first
        // licence and update afterwards.
        if (propertyDao.getByOrganizationIdAndName(organizationId, LICENSE_PROPERTY, false) == null) {
            propertyDao.insert(property, false);
        } else {
            propertyDao.update(property, false);
        }
    }

    private static String writeJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Couldn't write license data", ex);
        }
    }

    private static <T> T readJson(String json, TypeReference<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("Couldn't read license data: %s", ex.getOriginalMessage()), ex);
        }
    }
}
