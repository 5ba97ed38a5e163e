// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * The bar series of a chart and the width of each bar in x units.
 */
public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(List<BarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public BarData(BarDataSet... dataSets) {
        this(Arrays.asList(dataSets));
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Puts the i-th bar of every set side by side in group i. Group i starts at
     * fromX + i * (sets * (barWidth + barSpace) + groupSpace); half the group space is left at each
     * end and half the bar space on each side of a bar. Each bar's entry gets its new centre as x.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int groups = 0;
        for (BarDataSet set : dataSets) {
            groups = Math.max(groups, set.getEntryCount());
        }
        float step = barWidth + barSpace;
        float groupWidth = dataSets.size() * step + groupSpace;
        for (int i = 0; i < groups; i++) {
            float start = fromX + i * groupWidth + groupSpace / 2;
            for (int j = 0; j < dataSets.size(); j++) {
                BarDataSet set = dataSets.get(j);
                if (i < set.getEntryCount()) {
                    set.getEntryForIndex(i).setX(start + j * step + step / 2);
                }
            }
        }
    }
}
