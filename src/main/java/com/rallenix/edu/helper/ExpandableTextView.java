/*
 * Limits its text to four lines with a trailing ellipsis until expanded. expand lifts the limit
 * and collapse restores it, and each one tells the optional listener.
 */
package com.rallenix.edu.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows only its first lines until expanded. The listener hears every expand and
 * collapse, including a collapse of a view that was already collapsed.
 */
public class ExpandableTextView extends AppCompatTextView {
    private static final int COLLAPSED_LINES = 4;
    /**
     * False at start, which matches the four-line limit the constructor sets.
     */
    private boolean expanded;
    private OnExpandListener onExpandListener;

    public interface OnExpandListener {
        void onExpand(ExpandableTextView view);

        void onCollapse(ExpandableTextView view);
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        // Chains to the three-argument form with the platform textViewStyle, so themed TextView
        // styling still applies.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(COLLAPSED_LINES);
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        if (expanded) collapse();
        else expand();
    }

    public void expand() {
        expanded = true;
        // Integer.MAX_VALUE lines means no limit while expanded.
        setMaxLines(Integer.MAX_VALUE);
        if (onExpandListener != null) onExpandListener.onExpand(this);
    }

    public void collapse() {
        expanded = false;
        setMaxLines(COLLAPSED_LINES);
        // Fires even when the view was already collapsed, since collapse does not check the
        // current state.
        if (onExpandListener != null) onExpandListener.onCollapse(this);
    }
}
