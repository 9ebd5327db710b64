/*
 * Image button that keeps the last visibility set from outside, apart from the visibility it
 * actually has. Internal code can call internalSetVisibility with fromUser false to hide or show
 * the button without changing that record, and later read getUserSetVisibility to restore it.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisibilityAwareImageButton extends ImageButton {
    private int userSetVisibility;

    public VisibilityAwareImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VisibilityAwareImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts from whatever visibility the attributes applied during inflation.
        this.userSetVisibility = getVisibility();
    }

    /**
     * Final, so that both paths keep applying the visibility and updating the record in the same
     * way.
     */
    public final void internalSetVisibility(int visibility, boolean fromUser) {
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
        // Outside calls always count as user choices.
        internalSetVisibility(visibility, true);
    }
}
