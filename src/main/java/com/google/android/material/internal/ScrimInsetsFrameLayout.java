/*
 * Keeps the latest system window insets and paints the inset foreground drawable over the four
 * edge bands those insets cover, on top of the children. The insets listener set in the
 * constructor stores the insets, turns drawing on only when there are insets and a drawable,
 * requests a redraw and consumes the insets. draw then reads the stored insets and drawable to
 * paint the top, bottom, left and right bands. Attaching and detaching the view sets the
 * drawable's callback, so the drawable can redraw the view while it is in a window.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;

/**
 * The insets field stays null until the first insets dispatch, and draw skips all painting until
 * then. tempBounds is reused for every band so that draw allocates nothing.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    Drawable insetForeground;
    Rect insets;
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default style supplies insetForeground when neither the layout nor the theme sets
        // it. The TypedArray is recycled once the drawable has been read.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ScrimInsetsFrameLayout, defStyle,
                R.style.Widget_Design_ScrimInsetsFrameLayout);
        this.insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing starts off, so draw is not called until the insets listener finds both insets
        // and a drawable.
        setWillNotDraw(true);
        ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // The Rect is created lazily and then reused on later dispatches.
                if (ScrimInsetsFrameLayout.this.insets == null) {
                    ScrimInsetsFrameLayout.this.insets = new Rect();
                }
                ScrimInsetsFrameLayout.this.insets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                // Called after the insets field is updated and before drawing is switched back on.
                ScrimInsetsFrameLayout.this.onInsetsChanged(insets);
                // With no system window insets or no drawable there is nothing to paint, so the
                // view skips drawing entirely.
                ScrimInsetsFrameLayout.this.setWillNotDraw(!insets.hasSystemWindowInsets() || ScrimInsetsFrameLayout.this.insetForeground == null);
                ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
                // Consuming the insets means the children do not receive the system window insets
                // that this view has already painted over.
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    protected void onInsetsChanged(WindowInsetsCompat insets) {
        throw null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The canvas is translated by the scroll offset so the bands stay fixed at the screen
        // edges while the content scrolls.
        if (this.insets != null && this.insetForeground != null) {
            int sc = canvas.save();
            canvas.translate((float) getScrollX(), (float) getScrollY());
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            // The side bands span only from the top inset to the bottom inset, so the corners are
            // not painted twice. For example, a 1080x1920 view with top 63, bottom 126 and side
            // insets of 0 gets a top band of 0,0 to 1080,63, a bottom band of 0,1794 to 1080,1920,
            // and empty side bands.
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.insetForeground.setBounds(this.tempBounds);
            this.insetForeground.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Drawable drawable = this.insetForeground;
        if (drawable != null) {
            // As the drawable's callback, this view is redrawn when the drawable invalidates
            // itself, such as during a state change or animation.
            drawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Drawable drawable = this.insetForeground;
        if (drawable != null) {
            // Clearing the callback stops the drawable from holding a reference to a detached
            // view.
            drawable.setCallback(null);
        }
    }
}
