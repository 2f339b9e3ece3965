/*
 * Converts missing object license items into license request DTOs and passes them to
 * LicensePersistenceService for the given organization. Name, type, system id and the testing,
 * devOps and migration flags are copied one to one.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.dto.request.RequestObjectLicenseDto;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AutolicensingService {

    private final LicensePersistenceService licensePersistenceService;

    public void requestObjectLicenses(List<MissingObjectLicenseItem> missingObjectLicenseItemList, String organizationId) {
        List<RequestObjectLicenseDto> requestObjectLicenseDtoList = mapMissingObjectLicenseItemListToRequestObjectLicenseDto(missingObjectLicenseItemList);
        licensePersistenceService.requestObjectLicenses(requestObjectLicenseDtoList, organizationId);
    }

    /**
     * Keeps the input order. An empty input gives an empty list, and a null input throws
     * NullPointerException at forEach.
     */
    private List<RequestObjectLicenseDto> mapMissingObjectLicenseItemListToRequestObjectLicenseDto(List<MissingObjectLicenseItem> missingObjectLicenseItemList) {
        List<RequestObjectLicenseDto> requestObjectLicenseDtoList = new ArrayList<>();
        missingObjectLicenseItemList.forEach(licenseItem -> {
            requestObjectLicenseDtoList.add(
                RequestObjectLicenseDto.builder()
                    .objectName(licenseItem.getObjectName())
                    .objectType(licenseItem.getObjectType())
                    .systemId(licenseItem.getSystemId())
                    .testing(licenseItem.isTesting())
                    .devOps(licenseItem.isDevOps())
                    .migration(licenseItem.isMigration())
                    .build()
            );
        });
        return requestObjectLicenseDtoList;
    }
}
