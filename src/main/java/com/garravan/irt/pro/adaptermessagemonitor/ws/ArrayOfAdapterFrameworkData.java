/*
 * A list wrapper for message entries, as the service nests them.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A list of message entries.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAdapterFrameworkData")
public class ArrayOfAdapterFrameworkData {

    /**
     * Starts as an empty mutable list, so the getter never gives null unless the list is replaced.
     */
    private List<AdapterFrameworkData> adapterFrameworkData = new ArrayList<>();
}
