/*
 * Checks how a list of string rows becomes a padded, tab-separated text table, and what empty
 * input does.
 */
package com.garravan.irt.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormatUtilsTest {

    @Test
    void padsCellsToColumnWidthAndBlanksNullCells() {
        // Widths come from the widest cell per column, 6 for longer and 5 for 12345, so the null
        // cell becomes five spaces and every cell ends with a tab.
        String table = FormatUtils.formatCSVTable(List.of(
            new String[]{"Name", "Id"},
            new String[]{"a", null},
            new String[]{"longer", "12345"}
        ));

        assertThat(table).isEqualTo("Name  \tId   \t\na     \t     \t\nlonger\t12345\t");
    }

    @Test
    void emptyDataIsRejected() {
        assertThatThrownBy(() -> FormatUtils.formatCSVTable(List.of())).isInstanceOf(IndexOutOfBoundsException.class);
    }
}
