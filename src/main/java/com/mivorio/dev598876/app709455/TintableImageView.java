/*
 * An ImageView whose color filter follows a ColorStateList, so its tint changes with pressed,
 * focused or other drawable states. The tint comes from the tint attribute in the constructors or
 * from setTint. Each time the drawable state changes, a stateful list is sampled for the current
 * state and the color is applied with the stored PorterDuff mode, which is SRC_IN unless setTint
 * passes another.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives one color, already applied, so only stateful lists are
        // sampled again.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;

        if (tintList != null) {
            // The color falls back to 0, fully transparent, when no entry in the list matches the
            // current state.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            // A null list removes any filter rather than leaving the previous tint in place.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A Resources.NotFoundException from a missing color resource is swallowed, leaving
        // tintList null so the view inflates without a tint.
        try {
            if (context != null) {
                // defStyleRes is 0, so the tint comes only from the XML attrs or the style named
                // by defStyleAttr.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources so color state list
                // resources also load on older platforms. Without an id, an inline color value is
                // read instead.
                if (tintId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ex) {

        }
    }
}
