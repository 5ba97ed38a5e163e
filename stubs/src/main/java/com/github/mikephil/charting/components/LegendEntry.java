// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.components;

/**
 * One legend item: a coloured form followed by the data set's label.
 */
public class LegendEntry {

    public String label;
    public Legend.LegendForm form;
    public int formColor;

    public LegendEntry(String label, Legend.LegendForm form, int formColor) {
        this.label = label;
        this.form = form;
        this.formColor = formColor;
    }
}
