/*
 * Couples a ProductLicense with its validation outcome. stubLicenseIdAndSecretKey swaps the held
 * license for a masked copy in place, so every holder of this wrapper sees the masked values
 * afterwards.
 */
package com.garravan.irt.common.model.license;

import com.garravan.irt.license.ProductLicense;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The organization's product license (with its object licenses) and whether it passed validation.
 */
@Getter
@Setter
@ToString
public class IrtLicense implements Serializable {

    /**
     * Package-private mask text used for both the id and the key.
     */
    static final String STUB = "********";

    private ProductLicense productLicense;
    private boolean valid;

    /**
     * Masks the license id and security key before the license leaves the server; limits, dates
     * and object licenses stay as they are.
     */
    public void stubLicenseIdAndSecretKey() {
        if (productLicense == null) {
            return;
        }
        ProductLicense stubbedLicense = new ProductLicense(productLicense, STUB, STUB);
        // Gives the masked copy the original's object licenses.
        stubbedLicense.setObjectLicenses(productLicense.getObjectLicenses());
        productLicense = stubbedLicense;
    }
}
