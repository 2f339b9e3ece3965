/*
 * Holds a byte payload with its title and encoding; toString leaves the bytes out.
 */
package com.garravan.irt.common.util;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Uploaded file content with its name and character encoding.
 */
@Getter
@Setter
@ToString(exclude = "bytes")
public class ByteArray {

    private String title;
    private byte[] bytes;
    private String encoding;
}
