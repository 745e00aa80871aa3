// Stand-in for MPAndroidChart's YAxis: the settings are taken; the stand-in bar chart draws no axes
// and its bars always start at zero.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    public void setDrawAxisLine(boolean draw) {
    }

    public void setDrawGridLines(boolean draw) {
    }

    public void setAxisMinimum(float minimum) {
    }
}
