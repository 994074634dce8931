/*
 * A LinearLayout that shows itself pinned to the bottom of a RelativeLayout parent and hides
 * itself again, optionally sliding by its own height over a duration read from the XML attribute
 * (300 ms by default). The shown flag is the only state: slide compares against it to skip repeat
 * calls, onSaveInstanceState stores it, and onRestoreInstanceState replays it through slide
 * without animation. An animated hide adds a loaded fade to the slide, and hideOnEndListener sets
 * the view GONE only when that animation ends.
 */
package com.selrovik.ahmad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/** Adds ability to show panel from the bottom and handle animations automatically */
public class SlidingPanel extends LinearLayout {
	/**
	 * Carries shown as value, 1 or 0, written after the superclass state.
	 */
	static class SavedState extends BaseSavedState {
        int value;

        SavedState(Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes, superclass state first, then the
            // int.
            value = source.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    private int duration = 300; //The animation's duration
    private boolean shown = false; //Whether or not the panel is visible
    private Animation fadeAnimation = null; //The fade out animation
    /** Constructor */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the duration attribute; without it the default of 300 is kept.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        //Animation duration
        duration = styledAttrs.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once its values are read.
        styledAttrs.recycle();
        // Loaded once and reused by every animated hide.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    /** Keeps whether the panel is shown */
    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.value = shown ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restores without animation. Because shown starts false, a saved 0 returns early in slide
        // and leaves visibility as it is.
        slide(savedState.value != 0, false);
    }

    /** Slides the panel */
    public final void slide(boolean shown, boolean animate) {
    	// Repeat calls with an unchanged state do nothing, so a running animation is not
    	// restarted.
    	if(shown == this.shown) return;
    	final var rect = new Rect();
    	// Checked before any visibility change; an animated hide only runs when some part of the
    	// panel is on screen.
    	var isVisible = getLocalVisibleRect(rect);
    	Animation anim = null;
    	// The true argument makes the children share the interpolator set below.
    	var animSet = new AnimationSet(true);
    	this.shown = shown;
    	if(this.shown) {
    		// Replacing the layout params requires a RelativeLayout parent: full width, wrapped
    		// height, aligned to the parent's bottom.
    		var relparams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		relparams.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
 		   	this.setLayoutParams (relparams); 
    		this.setVisibility(VISIBLE);
    	    // Starts shifted down by its own height and moves up to rest, e.g. a 200 px panel
    	    // moves from +200 to 0. If the view has not been laid out yet, getHeight is 0 and
    	    // nothing visibly moves.
    	    if(animate) anim = new TranslateAnimation(0, 0, getHeight(), 0);
    	}
    	else if(animate && isVisible) {
    		// Moves down by its height while staying VISIBLE; the listener hides it once the move
    		// finishes.
    		anim = new TranslateAnimation(0, 0, 0, getHeight());
    		anim.setAnimationListener(hideOnEndListener);
    		animSet.addAnimation(fadeAnimation);
    	}
    	else this.setVisibility(View.GONE);
    	// anim is null for every instant show or hide, so no set is started.
    	if(animate && anim != null) {
    		animSet.addAnimation(anim);
	        animSet.setDuration(duration);
	        animSet.setInterpolator(new AccelerateInterpolator(1.0f));
	        startAnimation(animSet);
    	}
    }
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
        	SlidingPanel.this.setVisibility(GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {}
        @Override
        public final void onAnimationStart(Animation animation) {}
    };
}
