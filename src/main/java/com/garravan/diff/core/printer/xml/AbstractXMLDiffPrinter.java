/*
 * Provides path normalisation for the XML printers, so element paths can be compared whatever
 * namespace prefixes the documents use.
 */
package com.garravan.diff.core.printer.xml;

/**
 * Shared by the XML printers.
 */
public abstract class AbstractXMLDiffPrinter {

    /**
     * Drops namespace prefixes from an element path, and turns the "*[name()='Item']" steps that
     * dom4j writes for default-namespace elements into plain names: "/ns0:Order/*[name()='Item'][2]"
     * becomes "/Order/Item[2]".
     */
    protected String removeNamespacesFromPath(String path) {
        if (path == null) {
            return null;
        }
        // The name() steps are unwrapped first so the prefix pass sees plain names; a prefix is
        // stripped only after a slash, an "@" or the start, so "@xml:lang" becomes "@lang".
        return path
            .replaceAll("\\*\\[name\\(\\)='([^']*)'\\]", "$1")
            .replaceAll("(?<=[/@]|^)[^/@:\\[\\]]+:", "");
    }

}
