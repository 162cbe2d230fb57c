/*
 * Builds one labelled slider row from styled attributes: a title, the two range ends and their
 * display formats, a default value, a center label, a status id, and an optional argument that
 * replaces the ARG token in the text attributes. Every constructor calls loadAttributes, which
 * reads the attributes, inflates the row's layout into itself and finds the child views. The
 * slider works on a 0–100 scale, and the static mapRange helpers convert between that scale and
 * leftVal..rightVal. Only the row's own state, the slider progress, is saved and restored.
 */
package com.pelmeren.aimp.rc.equalizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppAttrs;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.Locale;

public class EffectItemView extends RelativeLayout {
    /**
     * Number labels are formatted with this locale, here and in EffectsFragment, so the decimal
     * separator is a dot whatever the device locale is.
     */
    public static final Locale LOCALE_US = Locale.US;
    private SeekBar seekBar;
    private TextView titleValueView;
    /**
     * leftVal and rightVal are the values at progress 0 and 100. Each is 0 when its attribute is
     * missing.
     */
    private float leftVal;
    private float rightVal;
    private float defaultValue;
    /**
     * The status id is -1 when its attribute is missing. EffectsFragment passes it to its client
     * calls and checks it for special cases.
     */
    private int statusId;
    private String leftLimitFormat;
    private String rightLimitFormat;
    private String centerText;
    private String title;
    private TextView titleView;
    private TextView leftLimitView;
    private TextView rightLimitView;
    private ViewGroup titleGroup;
    /**
     * The argument must be read before any text attribute, because applyArgument reads this field.
     */
    private String argValue;

    public EffectItemView(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public EffectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public EffectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }

    public float getLeftVal() {
        return leftVal;
    }

    public float getRightVal() {
        return rightVal;
    }

    /**
     * A null argument or a null input returns the input unchanged. replaceAll treats the argument
     * as a regex replacement string, so a $ or a backslash in it has special meaning. For example,
     * "ARG Hz" with an argument of "60" becomes "60 Hz".
     */
    private String applyArgument(String originalValue) {
        if (argValue != null && originalValue != null) {
            return originalValue.replaceAll("ARG", argValue);
        }
        return originalValue;
    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleables.EffectItemView, defStyle, 0);

        // The attributes are read by styleable index. The argument comes first so the text reads
        // below can substitute it.
        argValue = a.getString(7);
        title = applyArgument(a.getString(8));
        leftLimitFormat = applyArgument(a.getString(3));
        // The default format shows one decimal place, so a limit of 12 is shown as "12.0".
        if (leftLimitFormat == null) {
            leftLimitFormat = "%.1f";
        }

        rightLimitFormat = applyArgument(a.getString(5));
        if (rightLimitFormat == null) {
            rightLimitFormat = "%.1f";
        }

        centerText = applyArgument(a.getString(0));
        if (centerText == null) {
            centerText = "";
        }

        // When both range attributes are missing, both ends are 0.
        leftVal = a.getFloat(2, 0f);
        rightVal = a.getFloat(4, 0f);
        Utils.ignore(a.hasValue(2));
        Utils.ignore(a.hasValue(4));
        defaultValue = a.getFloat(1, 0f);
        statusId = a.getInt(6, -1);
        // All attribute values have been copied into fields at this point, so the TypedArray can
        // be released before the layout is inflated.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views are added under this row and the
        // returned view is this row, so the lookups below search this row.
        View rootView = inflater.inflate(R.layout.effects_item, this, true);

        titleView = (TextView) Utils.findViewById(rootView, R.id.titleView);
        if (title != null) {
            titleView.setText(title);
        }

        seekBar = (SeekBar) Utils.findViewById(rootView, R.id.seekBar);
        // The slider starts at the default value mapped to percent. For example, range -12..12
        // with a default of 0 gives progress 50.
        seekBar.setProgress(getDefaultPercentsValue());

        leftLimitView = createLimitView(rootView, R.id.leftTextView, leftLimitFormat, leftVal);
        rightLimitView = createLimitView(rootView, R.id.rightTextView, rightLimitFormat, rightVal);

        if (centerText != null) {
            Utils.findViewTyped(rootView, TextView.class, R.id.centerTextView).setText(centerText);
        }

        titleValueView = (TextView) Utils.findViewById(rootView, R.id.titleValueView);
        titleGroup = (ViewGroup) Utils.findViewById(rootView, R.id.title_group);
    }

    /**
     * Writes the limit into the label with the given format, using the US locale.
     */
    private TextView createLimitView(View parent, int viewId, String format, float limit) {
        final TextView view;
        if (format != null) {
            view = (TextView) parent.findViewById(viewId);
            view.setText(String.format(LOCALE_US, format, limit));
        } else {
            view = null;
        }
        return view;
    }

    /**
     * Saves only this view's own state, not its children's state. Every row inflates the same
     * layout, so the child ids repeat, and per-child states stored under one id would overwrite
     * each other.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * The slider progress goes into the saved state, because the children no longer save their own
     * state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final int progress = seekBar.getProgress();
        return new ProgressSavedState(superState, progress);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast depends on onSaveInstanceState above producing a ProgressSavedState.
        ProgressSavedState savedState = (ProgressSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        int progress = savedState.getProgress();
        seekBar.setProgress(progress);
    }

    /**
     * The parent state is written first and the progress after it. The Parcel constructor reads
     * them back in that same order.
     */
    public static class ProgressSavedState extends BaseSavedState {
        /**
         * Parcelable needs this CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<ProgressSavedState> CREATOR = new Parcelable.Creator<ProgressSavedState>() {
            @Override
            public ProgressSavedState createFromParcel(Parcel in) {
                return new ProgressSavedState(in);
            }

            @Override
            public ProgressSavedState[] newArray(int size) {
                return new ProgressSavedState[size];
            }
        };
        private int progress;

        public ProgressSavedState(Parcelable parcel, int progress) {
            super(parcel);
            this.progress = progress;
        }

        private ProgressSavedState(Parcel in) {
            super(in);
            progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * Maps a 0–100 progress into min..max. For example, percentToValue(-12, 12, 75) = -12 + 75 *
     * 24 / 100 = 6.
     */
    public static float percentToValue(float min, float max, int percentVal) {
        return mapRange(0, 100, min, max, percentVal);
    }

    /**
     * The cast truncates toward zero, so 49.9 becomes 49. For example, valueToPercent(-12, 12, 0)
     * = (0 + 12) * 100 / 24 = 50.
     */
    public static int valueToPercent(float min, float max, float value) {
        return (int) mapRange(min, max, 0, 100, value);
    }

    // Linearly maps s from the range [a1, a2] to the range [b1, b2].
    public static float mapRange(float a1, float a2, float b1, float b2, float s) {
        // For example, mapping 75 from [0, 100] to [-12, 12] gives -12 + 75 * 24 / 100 = 6. The
        // range ends a1 and a2 must differ for a finite result.
        return b1 + ((s - a1) * (b2 - b1)) / (a2 - a1);
    }

    public int getStatusId() {
        return statusId;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTitleValueView() {
        return titleValueView;
    }

    /**
     * Returns the text that createLimitView wrote, so it follows the row's left format.
     */
    public String getLeftLimitText() {
        return leftLimitView.getText().toString();
    }

    public String getRightLimitText() {
        return rightLimitView.getText().toString();
    }

    public String getCenterText() {
        return centerText;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gives the slider position of defaultValue. EffectsFragment sends this value when it resets a
     * row.
     */
    public int getDefaultPercentsValue() {
        return valueToPercent(leftVal, rightVal, defaultValue);
    }

    public ViewGroup getTitleGroup() {
        return titleGroup;
    }
}
