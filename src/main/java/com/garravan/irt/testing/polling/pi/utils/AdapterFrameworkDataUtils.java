/*
 * Converts raw adapter framework data from the PI monitor into AdapterFrameworkIrtData and reads
 * interface names from it. Lookup results become mutable lists whatever their shape.
 */
package com.garravan.irt.testing.polling.pi.utils;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers for the message entries (adapter framework data) read from the PI adapter message
 * monitor.
 */
public final class AdapterFrameworkDataUtils {

    private AdapterFrameworkDataUtils() {
    }

    /**
     * The message interface of the entry in short form, "{namespace}name".
     */
    public static String createMessageInterfaceFromAdapterFrameworkData(AdapterFrameworkData adapterFrameworkData) {
        // Converts the raw entry first, so both overloads return the same compressed interface
        // form.
        return createMessageInterfaceFromAdapterFrameworkIrtData(AdapterFrameworkIrtData.buildFromAdapterFrameworkData(adapterFrameworkData));
    }

    public static String createMessageInterfaceFromAdapterFrameworkIrtData(AdapterFrameworkIrtData adapterFrameworkIrtData) {
        return adapterFrameworkIrtData.getCompressedMessageInterface();
    }

    /**
     * The entries of a lookup result with plain values; an empty list when the result holds none.
     */
    public static List<AdapterFrameworkIrtData> getAfdListFromLookupResult(MessageSearchReturnValue lookupResult) {
        // A null result, a missing list element or an empty element value all return a new empty
        // ArrayList. Callers never get null and may add to the result.
        if (lookupResult == null) {
            return new ArrayList<>();
        }
        JAXBElement<ArrayOfAdapterFrameworkData> list = lookupResult.getList();
        if (list == null || list.getValue() == null) {
            return new ArrayList<>();
        }
        // Each raw entry is converted one by one, in the order the monitor returned them, into a
        // mutable ArrayList.
        return list.getValue().getAdapterFrameworkData().stream()
            .map(AdapterFrameworkIrtData::buildFromAdapterFrameworkData)
            .collect(Collectors.toCollection(ArrayList::new));
    }
}
