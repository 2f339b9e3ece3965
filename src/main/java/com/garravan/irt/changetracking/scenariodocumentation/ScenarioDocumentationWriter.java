/*
 * Builds a Word document in memory for one tracked object and returns a suggested file name
 * together with the written bytes. write drives the whole build: a heading, then a two-column
 * property table, then the SVG picture if one is given, then one table each for the child objects
 * and the parent objects. addRow and addLinkedObjects only append to tables that POI has already
 * created. The XWPFDocument is closed by try-with-resources, so the document has to be written
 * into the output stream before write returns.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * Writes the documentation of a scenario as a Word document: the object, the system it is on, an
 * optional diagram, and the objects it is linked to. The pair is the file name and its content.
 */
final class ScenarioDocumentationWriter {

    private ScenarioDocumentationWriter() {
    }

    static MutablePair<String, ByteArrayOutputStream> write(TrackedObject trackedObject, Agent agent, String svgImage) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            // The heading uses the displayed name and falls back to the technical name when the
            // displayed name is null or blank.
            document.createParagraph().createRun().setText("Scenario documentation: " + StringUtils.defaultIfBlank(trackedObject.getDisplayedName(), trackedObject.getName()));
            XWPFTable properties = document.createTable();
            // A freshly created POI table has one row with one cell, so the first row is completed
            // by filling cell 0 and adding a second cell. Rows made later by createRow take this
            // two-cell width, and addRow depends on that.
            properties.getRow(0).getCell(0).setText("Name");
            properties.getRow(0).addNewTableCell().setText(trackedObject.getName());
            addRow(properties, "Type", trackedObject.getObjectType().getTitle());
            addRow(properties, "System", agent.getSystemId());
            // Objects.toString with "" puts an empty cell where a value is null, instead of the
            // text "null".
            addRow(properties, "Version", Objects.toString(trackedObject.getVersion(), ""));
            addRow(properties, "Revision", Objects.toString(trackedObject.getRevision(), ""));
            addRow(properties, "Last change", Objects.toString(trackedObject.getLastChangeDate(), ""));
            addRow(properties, "Changed by", Objects.toString(trackedObject.getChangeBy(), ""));
            if (StringUtils.isNotBlank(svgImage)) {
                try {
                    // The SVG markup is passed as UTF-8 bytes and placed at 450 by 250 points,
                    // which Units.toEMU converts to the EMU sizes that POI expects.
                    document.createParagraph().createRun().addPicture(new ByteArrayInputStream(svgImage.getBytes(StandardCharsets.UTF_8)),
                        Document.PICTURE_TYPE_SVG, "scenario.svg", Units.toEMU(450), Units.toEMU(250));
                } catch (InvalidFormatException ex) {
                    // Only the message of the format error is carried over into the
                    // ApplicationException.
                    throw new ApplicationException("The scenario image can't be added: " + ex.getMessage());
                }
            }
            // Children go under "Uses" and parents under "Used by". When a list is null or empty,
            // no heading and no table are added.
            addLinkedObjects(document, "Uses", trackedObject.getChildObjects());
            addLinkedObjects(document, "Used by", trackedObject.getParentObjects());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            document.write(content);
            // Every character in the set \ / : * ? " < > | becomes an underscore. For example,
            // system "DEV" and name "a/b" give "DEV-a_b-documentation.docx".
            String fileName = String.format("%s-%s-documentation.docx", agent.getSystemId(), trackedObject.getName()).replaceAll("[\\\\/:*?\"<>|]", "_");
            return MutablePair.of(fileName, content);
        }
    }

    private static void addLinkedObjects(XWPFDocument document, String title, List<TrackedObject> linkedObjects) {
        // Returning early means no title paragraph is left without a table after it.
        if (linkedObjects == null || linkedObjects.isEmpty()) {
            return;
        }
        document.createParagraph().createRun().setText(title);
        XWPFTable table = document.createTable();
        table.getRow(0).getCell(0).setText("Name");
        table.getRow(0).addNewTableCell().setText("Type");
        for (TrackedObject linkedObject : linkedObjects) {
            addRow(table, linkedObject.getName(), linkedObject.getObjectType().getTitle());
        }
    }

    /**
     * getCell(1) is only non-null because the table's first row was given two cells before any
     * call here.
     */
    private static void addRow(XWPFTable table, String name, String value) {
        var row = table.createRow();
        row.getCell(0).setText(name);
        row.getCell(1).setText(value);
    }
}
