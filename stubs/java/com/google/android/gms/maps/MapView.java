// Stand-in for Google Maps' MapView: a plain box (no map tiles) covering a small fixed area, with
// its markers drawn as dots or their pictures; a tap reports the position under the finger.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Unlike Google's MapView, which draws tiles that pan and zoom, this box maps its fixed area
 * linearly onto the view, so latitude 10.05, longitude 76.25 lands at the centre, and every finger
 * lift, even after a drag, is reported as a click.
 */
public class MapView extends FrameLayout {
    // The area the box shows: north edge at the top, west edge on the left.
    public static final double NORTH = 10.10, SOUTH = 10.00, WEST = 76.20, EAST = 76.30;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 240, 228));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.onMapClickListener != null && getWidth() > 0 && getHeight() > 0) {
            map.onMapClickListener.onMapClick(new LatLng(
                    NORTH - (NORTH - SOUTH) * event.getY() / getHeight(),
                    WEST + (EAST - WEST) * event.getX() / getWidth()));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        canvas.drawText("map", paint.getTextSize() / 2, paint.getTextSize() * 1.5f, paint);
        paint.setColor(Color.RED);
        for (Marker marker : map.markers) {
            float x = (float) ((marker.getPosition().longitude - WEST) / (EAST - WEST) * getWidth());
            float y = (float) ((NORTH - marker.getPosition().latitude) / (NORTH - SOUTH) * getHeight());
            Bitmap picture = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (picture != null) {
                canvas.drawBitmap(picture, x - picture.getWidth() / 2f, y - picture.getHeight(), null);
            } else {
                canvas.drawCircle(x, y, 6 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }
}
