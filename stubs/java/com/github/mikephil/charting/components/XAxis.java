// Stand-in for MPAndroidChart's XAxis: the settings are taken; the stand-in bar chart draws no axes.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
