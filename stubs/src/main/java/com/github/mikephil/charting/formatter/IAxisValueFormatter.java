// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.XAxis;

/**
 * Gives the label drawn under the x axis at a whole x position.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, XAxis axis);
}
