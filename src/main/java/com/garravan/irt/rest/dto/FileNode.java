package com.garravan.irt.rest.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is a node in a tree structure representing a file system. It can be either a file or a folder.
 */
public record FileNode(String name, String fullName, FileType fileType, Date date, List<FileNode> children) {

    /**
     * Starts with a mutable ArrayList so addChild can append; the canonical constructor keeps
     * whatever list it is given.
     */
    public FileNode(String name, String fullName, FileType fileType, Date date) {
        this(name, fullName, fileType, date, new ArrayList<>());
    }

    /**
     * Mutates the record's list in place.
     */
    public void addChild(FileNode child) {
        this.children.add(child);
    }

    public enum FileType {
        FOLDER, FILE
    }
}
