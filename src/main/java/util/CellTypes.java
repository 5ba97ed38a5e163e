package util;

/**
 * Names of the spreadsheet codes that Workbook keeps as ints. Every code starts at 1, so a code is
 * its ordinal plus one.
 */
public final class CellTypes {

  private static final String[] HORIZONTAL = {"unset", "general", "center", "left", "right", "fill",
      "justify", "centerContinuous", "distributed"};
  private static final String[] VERTICAL = {"unset", "top", "bottom", "center", "justify",
      "distributed"};
  private static final String[] BORDER_STYLE = {"unset", "none", "thin", "medium", "thick",
      "dotted", "hair", "double", "dashDot", "dashDotDot", "dashed", "mediumDashDot",
      "mediumDashDotDot", "mediumDashed", "slantDashDot"};
  private static final String[] PATTERN_TYPE = {"none", "gray125", "solid"};
  private static final String[] ORIENTATION = {"default", "portrait", "landscape"};

  /**
   * Code 1 gives 0, code 2 gives 1 and so on.
   */
  public static int ordinal(int code) {
    return code - 1;
  }

  /**
   * The switch index of a code, which is its ordinal.
   */
  public static int cellTypeIndex(int code) {
    return ordinal(code);
  }

  /**
   * The type a switch over Workbook cell types tests: the ordinal of the cell's type code, so a
   * number cell (code 4) gives 3.
   */
  public static int toType(int code) {
    return ordinal(code);
  }

  /**
   * The operation codes in ordinal order: index 0 gives code 1, index 6 gives code 7.
   */
  public static int[] operationValues() {
    return new int[]{1, 2, 3, 4, 5, 6, 7};
  }

  public static String horizontalName(int code) {
    return HORIZONTAL[ordinal(code)];
  }

  public static String verticalName(int code) {
    return VERTICAL[ordinal(code)];
  }

  public static String borderStyleName(int code) {
    return BORDER_STYLE[ordinal(code)];
  }

  public static String patternTypeName(int code) {
    return PATTERN_TYPE[ordinal(code)];
  }

  public static String orientationName(int code) {
    return ORIENTATION[ordinal(code)];
  }
}
