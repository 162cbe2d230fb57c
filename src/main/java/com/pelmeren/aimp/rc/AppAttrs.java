package com.pelmeren.aimp.rc;

/**
 * The app's styleable attribute arrays. Views read them by index; res/values/attrs.xml lists each
 * styleable's attributes in that index order.
 */
public final class AppAttrs {

    public static final class Styleables {
        public static final int[] TypefacedView = R.styleable.TypefacedView;
        public static final int[] RatingBar = R.styleable.RatingBar;
        public static final int[] SlidingCoverView = R.styleable.SlidingCoverView;
        public static final int[] TimePickerView = R.styleable.TimePickerView;
        public static final int[] EffectItemView = R.styleable.EffectItemView;
        public static final int[] EqVisualizerView = R.styleable.EqVisualizerView;
    }

    public static final class Styleable {
        public static final int[] EqualizerItem = R.styleable.EqualizerItem;
        public static final int[] EqualizerBar = R.styleable.EqualizerBar;
    }
}
