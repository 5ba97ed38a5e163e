/*
 * Pins down the string helpers: blank against empty, join dropping empty or null parts along with
 * their separator, case-insensitive equalsText against case-sensitive areEqual, and isNumeric
 * taking digits only.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The string rules the screens rely on. */
public class StringUtilsTest {

    @Test
    public void spacesAreBlankButNotEmpty() {
        assertTrue(StringUtils.isBlank("  "));
        assertFalse(StringUtils.isEmpty("  "));
        assertTrue(StringUtils.isEmpty(null));
    }

    @Test
    public void joinLeavesOutEmptyParts() {
        // An empty first part drops its separator too, leaving only the last part.
        assertEquals("Service: Midweek", StringUtils.join("", " | ", "Service: Midweek"));
        assertEquals("Export", StringUtils.join(null, "Export"));
        assertEquals("a | b", StringUtils.join("a", " | ", "b"));
    }

    @Test
    public void textComparisonIgnoresCaseOnlyWhenAsked() {
        assertTrue(StringUtils.equalsText("MARCH", "March"));
        assertFalse(StringUtils.areEqual("MARCH", "March"));
        assertTrue(StringUtils.areEqual(null, null));
    }

    @Test
    public void onlyDigitsAreNumeric() {
        assertTrue(StringUtils.isNumeric("2024"));
        assertFalse(StringUtils.isNumeric("2024/25"));
        // The empty string is not numeric, though it holds no non-digit.
        assertFalse(StringUtils.isNumeric(""));
    }
}
