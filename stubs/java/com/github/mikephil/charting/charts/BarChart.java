// Stand-in for MPAndroidChart's BarChart: one plain bar per entry, from zero, with its value above and
// its data set's label below; the other settings are taken and not used.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBarShadow(boolean draw) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setFitBars(boolean fit) {
    }

    @Override
    protected void drawData(Canvas canvas, BarData data) {
        int bars = 0;
        float max = 1f;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                bars++;
                max = Math.max(max, entry.getY());
            }
        }
        if (bars == 0) return;
        float text = dp(data.getValueTextSize());
        float top = text * 1.5f, bottom = getHeight() - text * 1.5f, slot = (float) getWidth() / bars;
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.CENTER);
        int i = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                // A negative value gets a zero-height bar here, unlike MPAndroidChart, which draws
                // it below the zero line. The scale's top is at least 1, so all-zero data still
                // divides safely.
                float left = slot * i++, barTop = bottom - (bottom - top) * Math.max(0f, entry.getY()) / max;
                paint.setColor(set.getColor());
                canvas.drawRect(left + slot * 0.15f, barTop, left + slot * 0.85f, bottom, paint);
                paint.setColor(Color.DKGRAY);
                String value = entry.getY() == (int) entry.getY() ? String.valueOf((int) entry.getY()) : String.valueOf(entry.getY());
                canvas.drawText(value, left + slot / 2, barTop - text * 0.3f, paint);
                canvas.drawText(String.valueOf(set.getLabel()), left + slot / 2, getHeight() - text * 0.3f, paint);
            }
        }
    }
}
