// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.components;

/**
 * The legend drawn under the chart. The chart fills it from its data sets; entries set with
 * setCustom replace those and stay for later data.
 */
public class Legend {

    public enum LegendForm {
        SQUARE,
        CIRCLE
    }

    private LegendEntry[] computed = new LegendEntry[0];
    private LegendEntry[] custom;

    public LegendEntry[] getEntries() {
        return custom != null ? custom : computed;
    }

    public void setCustom(LegendEntry[] entries) {
        custom = entries;
    }

    /** Called by the chart when it gets new data. */
    public void setComputedEntries(LegendEntry[] entries) {
        computed = entries;
    }
}
