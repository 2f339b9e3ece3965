/*
 * A list wrapper for admin action results, as the service nests them.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A list of admin action results.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAdminActionResult")
public class ArrayOfAdminActionResult {

    /**
     * Starts as an empty mutable list, and there is no setter to replace it.
     */
    private List<AdminActionResult> adminActionResult = new ArrayList<>();
}
