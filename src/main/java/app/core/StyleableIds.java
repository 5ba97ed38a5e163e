package app.core;

/**
 * Declares six constant int arrays of numeric identifiers, holding one, three, two, two, six and
 * three entries in that order.
 */
public final class StyleableIds
{

    public static final int[] singleAttrs = new int[]{2130903170};
    public static final int[] androidAttrs = new int[]{16842766, 16843088, 16843296};
    public static final int[] pairAttrs = new int[]{2130903042, 2130903045};
    public static final int[] secondPairAttrs = new int[]{2130903043, 2130903044};
    public static final int[] sixAttrs = new int[]{2130903166, 2130903167, 2130903168, 2130903169, 2130903171, 2130903172};
    public static final int[] tripleAttrs = new int[] {2130903227, 2130903229, 2130903328};

}
