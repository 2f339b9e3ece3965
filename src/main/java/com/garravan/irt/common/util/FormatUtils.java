/*
 * Renders a list of string rows as aligned text. It first finds each column's widest cell, then
 * pads each cell on the right to that width, follows it with a tab, and puts a newline between
 * rows but not after the last.
 */
package com.garravan.irt.common.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormatUtils {


    public static String formatCSVTable(List<String[]> data) {
        int[] columnWidths = getColumnWidths(data);
        StringBuilder result = new StringBuilder();
        for (int rowIndex = 0; rowIndex < data.size(); rowIndex++) {
            String[] row = data.get(rowIndex);
            for (int colIndex = 0; colIndex < row.length; colIndex++) {
                String formatString = "%-" + columnWidths[colIndex] + "s\t";
                // Example: widths [4, 2] give the format "%-4s\t", so "ab" prints as "ab  \t".
                // Null or blank cells print as padding only.
                result.append(String.format(formatString, StringUtils.defaultIfBlank(row[colIndex], "")));
            }
            if (rowIndex != data.size() - 1) {
                result.append("\n");
            }
        }
        return result.toString();
    }

    private static int[] getColumnWidths(List<String[]> data) {
        // The column count comes from the first row, so the list must not be empty and every row
        // must have exactly this many cells.
        int columns = data.get(0).length;
        int[] widths = new int[columns];
        for (String[] row : data) {
            for (int colIndex = 0; colIndex < columns; colIndex++) {
                widths[colIndex] = Math.max(widths[colIndex], StringUtils.length(row[colIndex]));
            }
        }
        return widths;
    }
}
