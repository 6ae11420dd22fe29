package com.syviria.fans.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded count bubble, hidden until show() is called. Given a target view, it wraps the
 * target in a FrameLayout (taking the target's place and layout params) and lies over it.
 */
public class BadgeView extends TextView {
    /**
     * One drawable per badge, kept so setBadgeBackgroundColor can recolor it after init.
     */
    private GradientDrawable badgeBackground = new GradientDrawable();

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The target must already have a ViewGroup parent. If it has none, the cast of getParent's
     * null fails at indexOfChild.
     */
    public BadgeView(Context context, View target) {
        super(context);
        init();
        ViewGroup parent = (ViewGroup) target.getParent();
        // The index and params are read before removal, so the frame takes the target's exact slot
        // and size.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        // A view can have only one parent, so the target must leave its parent before the frame
        // adopts it.
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the target, so the badge is drawn on top of it.
        container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // 8 dp radius: at density 2 this gives 16 px.
        badgeBackground.setCornerRadius(8 * density);
        badgeBackground.setColor(Color.RED);
        setBackground(badgeBackground);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // The cast truncates: 5 dp at density 1.5 gives 7 px, not 8.
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        // GONE rather than INVISIBLE, so a hidden badge takes no space in its frame.
        setVisibility(View.GONE);
    }

    /**
     * Places the badge in its frame by Gravity flags, e.g. CENTER_VERTICAL | RIGHT (21).
     */
    public void setBadgePosition(int gravity) {
        // Only has effect when the badge sits in a FrameLayout, as after the target constructor.
        // Otherwise the call is ignored.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.gravity = gravity;
            // Setting the params again requests a new layout with the changed gravity.
            setLayoutParams(lp);
        }
    }

    public void setBadgeBackgroundColor(int color) {
        badgeBackground.setColor(color);
    }

    /**
     * Margins of the badge inside its frame. The layout is redone only when they change, so this
     * can be called before every draw.
     */
    public void setTargetMargins(int left, int top, int right, int bottom) {
        // The cast needs margin params, which the FrameLayout placement provides.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (lp.leftMargin != left || lp.topMargin != top || lp.rightMargin != right || lp.bottomMargin != bottom) {
            lp.setMargins(left, top, right, bottom);
            setLayoutParams(lp);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
