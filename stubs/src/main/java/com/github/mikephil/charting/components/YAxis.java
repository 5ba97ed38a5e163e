// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.components;

/**
 * The y axis; the app only names the side a data set is read against.
 */
public class YAxis {

    public enum AxisDependency {
        LEFT
    }
}
