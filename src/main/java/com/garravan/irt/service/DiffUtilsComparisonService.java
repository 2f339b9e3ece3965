/*
 * Compares two ZIP archives file by file and renders the differences as one unified diff text, or
 * diffs two texts directly. Each archive is unpacked into a name-sorted map, and the union of both
 * maps' names is walked in order. Byte-identical files are skipped. Every other file is decoded as
 * UTF-8 and passed to buildUnifiedDiff, or is reported as a binary difference when a side it has
 * can't be read as text. A file present on only one side is diffed against an empty text under the
 * name /dev/null.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.stereotype.Service;

/**
 * Unified line diffs (java-diff-utils) of texts and of the files of ZIP archives.
 */
@Service
public class DiffUtilsComparisonService implements DiffUtilsComparisonServiceFacade {

    /**
     * Unchanged lines shown before and after each change inside a hunk.
     */
    private static final int CONTEXT_LINES = 3;

    @Override
    public String buildUnifiedDiffBetweenTwoZipArchives(byte[] oldArchive, byte[] newArchive) {
        Map<String, byte[]> oldFiles = unzip(oldArchive);
        Map<String, byte[]> newFiles = unzip(newArchive);
        TreeSet<String> names = new TreeSet<>(oldFiles.keySet());
        names.addAll(newFiles.keySet());
        StringBuilder diff = new StringBuilder();
        for (String name : names) {
            byte[] oldFile = oldFiles.get(name);
            byte[] newFile = newFiles.get(name);
            // Every name comes from at least one map, so at most one side is null here; a file
            // missing from one archive never equals the other side and goes on to the diff.
            if (Arrays.equals(oldFile, newFile)) {
                continue;
            }
            // An absent file counts as empty text, so only content that fails to decode makes the
            // comparison binary.
            String oldText = oldFile == null ? "" : asText(oldFile);
            String newText = newFile == null ? "" : asText(newFile);
            if (oldText == null || newText == null) {
                diff.append(String.format("Binary file %s differs%n", name));
            } else {
                diff.append(buildUnifiedDiff(oldFile == null ? "/dev/null" : "a/" + name, newFile == null ? "/dev/null" : "b/" + name, oldText, newText));
            }
        }
        return diff.toString();
    }

    /**
     * Empty when both texts are equal.
     */
    public String buildUnifiedDiff(String oldName, String newName, String oldText, String newText) {
        // lines() splits on \n, \r and \r\n and drops the terminators, so texts that differ only
        // in line endings give no deltas and an empty result; an added empty file likewise yields
        // nothing.
        List<String> oldLines = oldText.lines().toList();
        List<String> newLines = newText.lines().toList();
        Patch<String> patch = DiffUtils.diff(oldLines, newLines);
        if (patch.getDeltas().isEmpty()) {
            return "";
        }
        return String.join(System.lineSeparator(), UnifiedDiffUtils.generateUnifiedDiff(oldName, newName, oldLines, patch, CONTEXT_LINES)) + System.lineSeparator();
    }

    /**
     * A null or empty archive has no files.
     */
    private static Map<String, byte[]> unzip(byte[] archive) {
        Map<String, byte[]> files = new TreeMap<>();
        if (archive == null || archive.length == 0) {
            return files;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    // readAllBytes reads only to the end of the current entry; when an entry name
                    // repeats, the last entry's content is kept.
                    files.put(entry.getName(), zip.readAllBytes());
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("The archive can't be read: " + ex.getMessage(), ex);
        }
        return files;
    }

    /**
     * Null for content that is not UTF-8 text.
     */
    static String asText(byte[] content) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
            // A NUL character marks the content as binary, e.g. the bytes of "a\0b" decode but
            // give null.
            return text.indexOf('\0') >= 0 ? null : Objects.requireNonNull(text);
        } catch (CharacterCodingException ex) {
            return null;
        }
    }
}
