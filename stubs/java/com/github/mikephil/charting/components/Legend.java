// Stand-in for MPAndroidChart's Legend: the settings are taken; the stand-in charts draw no legend.
package com.github.mikephil.charting.components;

/**
 * Each setter here ignores its argument, while MPAndroidChart's Legend stores these settings and
 * draws with them.
 */
public class Legend extends ComponentBase {
    public enum LegendForm { CIRCLE }

    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendOrientation { HORIZONTAL }

    public enum LegendPosition { LEFT_OF_CHART }

    public void setWordWrapEnabled(boolean enabled) {
    }

    public void setForm(LegendForm form) {
    }

    public void setPosition(LegendPosition position) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean drawInside) {
    }

    public void setFormSize(float size) {
    }

    public void setXEntrySpace(float space) {
    }
}
