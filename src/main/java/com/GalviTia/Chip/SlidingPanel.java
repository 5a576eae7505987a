/*
 * A LinearLayout that reads its animation duration from styleable index 0, defaulting to 300 ms,
 * and loads the fade animation at construction. Its listener hides the panel when an animation it
 * is attached to ends. SavedState carries one int through a Parcel after the superclass state.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation slideAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) { }
        public final void onAnimationRepeat(Animation animation) { }
        // GONE rather than INVISIBLE, so the panel stops taking layout space once the animation
        // finishes.
        public final void onAnimationEnd(Animation animation) { SlidingPanel.this.setVisibility(GONE); }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.StyleableAttrs.SlidingPanel, 0, 0);
        animationDuration = a.getInt(0, 300);
        a.recycle();
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        int savedValue;
        
        private SavedState(Parcel in) {
            super(in);
            // The int must be read after the superclass state, the same order writeToParcel uses,
            // or the fields are misread.
            savedValue = in.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }
        
        /**
         * The framework uses CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SlidingPanel.SavedState> CREATOR = new Parcelable.Creator<SlidingPanel.SavedState>() {
            @Override
            public SlidingPanel.SavedState createFromParcel(Parcel in) {
                return new SlidingPanel.SavedState(in);
            }
            @Override
            public SlidingPanel.SavedState[] newArray(int size) {
                return new SlidingPanel.SavedState[size];
            }
        };
    }
}
