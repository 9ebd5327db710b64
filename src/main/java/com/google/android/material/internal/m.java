package com.google.android.material.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that remembers the visibility last set by the user, separate from visibility
 * changes made internally.
 */
public class m extends ImageButton {
    private int userSetVisibility;

    public m(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public m(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.userSetVisibility = getVisibility();
    }

    /**
     * Applies the visibility; only calls with fromUser true update the stored user value.
     */
    public final void b(int visibility, boolean fromUser) {
        super.setVisibility(visibility);
        if (fromUser) {
            this.userSetVisibility = visibility;
        }
    }

    public final int getUserSetVisibility() {
        return this.userSetVisibility;
    }

    @Override
    public void setVisibility(int visibility) {
        b(visibility, true);
    }
}
