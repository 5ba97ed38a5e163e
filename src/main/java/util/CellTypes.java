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
