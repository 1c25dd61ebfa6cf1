/*
 * A LinearLayout that fades itself out on request, then drops out of the layout, and keeps its
 * visibility across state saves. The constructor reads the duration attribute, loads the fade
 * animation with that duration and attaches the listener. hide() starts the animation, and when it
 * ends the listener sets the view GONE. onSaveInstanceState stores getVisibility() in a SavedState
 * parcel and onRestoreInstanceState applies it again, so a panel that was gone before a
 * configuration change stays gone afterwards.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Animation length in milliseconds. The constructor replaces it with the duration attribute
	 * when the layout sets one.
	 */
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	// Hides the panel once the animation has finished
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    /*
	  Saved State
	*/
	static class SavedState extends BaseSavedState {
        /**
         * Holds one of the View visibility constants. It is written after the superclass state and
         * read back in the same order.
         */
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel wrote: superclass state first, then the visibility int.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild a SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

	/*
	 Constructors
	*/
	public SlidingPanel (Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The fallback 300 matches the field default.
		duration = styledAttrs.getInt(R.styleable.SlidingPanel_duration, 300);
		// recycle() returns the array to a shared pool, so it must not be read after this line.
		styledAttrs.recycle();
		// Load in animation objects
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// A single Animation instance is reused for every hide() call, so its duration and
		// listener are set once here.
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	// Fades the panel out over its duration; the animation listener then sets it GONE.
	public void hide() {
		hidden = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.visibility = getVisibility();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Reapplies the saved visibility directly, without animating.
		setVisibility(ss.visibility);
	}

}
