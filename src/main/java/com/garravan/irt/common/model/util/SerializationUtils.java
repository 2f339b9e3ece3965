package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;

/**
 * Stores model objects as Java serialized bytes; the stored classes keep their serialVersionUID,
 * so data written by older versions still loads.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static byte[] serialize(Serializable object) {
        try {
            return org.apache.commons.lang3.SerializationUtils.serialize(object);
        } catch (RuntimeException ex) {
            throw new DataSerializationException("Couldn't serialize " + object, ex);
        }
    }

    public static <T> T deserialize(byte[] bytes, Class<T> type) {
        try {
            return type.cast(org.apache.commons.lang3.SerializationUtils.deserialize(bytes));
        } catch (RuntimeException ex) {
            throw new DataDeserializationException("Couldn't deserialize " + type.getSimpleName(), ex);
        }
    }
}
