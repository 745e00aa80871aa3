// Stand-in for MPAndroidChart's ColorTemplate: palettes of plain colours chosen here.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * getHoloBlue gives rgb(41, 182, 246) here, while MPAndroidChart's returns rgb(51, 181, 229).
 */
public class ColorTemplate {
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(239, 83, 80), Color.rgb(255, 167, 38), Color.rgb(255, 238, 88), Color.rgb(102, 187, 106), Color.rgb(66, 165, 245)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(171, 71, 188), Color.rgb(38, 166, 154), Color.rgb(255, 112, 67), Color.rgb(92, 107, 192), Color.rgb(212, 225, 87)};
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(144, 164, 174), Color.rgb(128, 203, 196), Color.rgb(159, 168, 218), Color.rgb(188, 170, 164), Color.rgb(129, 212, 250)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(248, 187, 208), Color.rgb(200, 230, 201), Color.rgb(255, 224, 178), Color.rgb(179, 229, 252), Color.rgb(225, 190, 231)};

    public static int getHoloBlue() {
        return Color.rgb(41, 182, 246);
    }
}
