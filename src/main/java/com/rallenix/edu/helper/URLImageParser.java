/*
 * Gives Html.fromHtml a drawable for each image at once and fills it in later: getDrawable returns
 * an empty wrapper, Glide loads the image, and the load callback sizes it, puts it in the wrapper
 * and sets the text again.
 */
package com.rallenix.edu.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Image getter for Html.fromHtml: each image is loaded with Glide and, once it arrives, drawn at
 * no more than the text view's width, and the text is laid out again to make room for it.
 */
public class URLImageParser implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;

    public URLImageParser(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        // An empty source, or a false MyUtils.canLoadImage, leaves the wrapper imageless with zero
        // bounds, so it takes no space.
        if (TextUtils.isEmpty(source) || !MyUtils.canLoadImage(context)) return urlDrawable;
        Glide.with(context).load(source).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Intrinsic sizes are -1 when a drawable has none; clamping to 1 keeps the bounds
                // positive and the scaling below free of division by zero.
                int width = Math.max(resource.getIntrinsicWidth(), 1);
                int height = Math.max(resource.getIntrinsicHeight(), 1);
                int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                // Only a laid-out view (positive content width) scales a wider image down, keeping
                // the aspect ratio in integer maths: 1200 by 800 in a 600 wide area becomes 600 by
                // 400.
                if (maxWidth > 0 && width > maxWidth) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                resource.setBounds(0, 0, width, height);
                // The text layout sizes the image span from the wrapper's bounds, so they must
                // match the loaded image.
                urlDrawable.setBounds(0, 0, width, height);
                urlDrawable.drawable = resource;
                // Setting the same text again forces a new layout with the wrapper's new size.
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
        return urlDrawable;
    }

    private static class UrlDrawable extends Drawable {
        private Drawable drawable;

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
