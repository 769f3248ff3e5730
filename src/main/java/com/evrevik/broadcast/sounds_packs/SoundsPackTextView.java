/*
 * TextView whose styled attributes set a sound size, a text start and a text length, falling back
 * to the current text size, 0 and -1 when absent; text set through setText is wrapped in a
 * SpannableStringBuilder before reaching TextView.
 */
package com.evrevik.broadcast.sounds_packs;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evrevik.R;

public class SoundsPackTextView extends TextView {

    private int mTextStart = 0;
    private int mTextLength = -1;

    private int mSoundSize;

    public SoundsPackTextView(Context context) {
        super(context);

        init(null);
    }

    public SoundsPackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public SoundsPackTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            // Without attributes the sound size is the text size in pixels cut to a whole number,
            // e.g. 42.7 becomes 42.
            mSoundSize = (int)getTextSize();
        } else {
            // recycle returns the TypedArray, so it must come after the last read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Sound);

            mSoundSize = (int)a.getDimension(R.styleable.Sound_soundSize, getTextSize());
            mTextStart = a.getInteger(R.styleable.Sound_soundTextStart, 0);
            mTextLength = a.getInteger(R.styleable.Sound_soundTextLength, -1);

            a.recycle();
        }

        // Re-setting the text sends any text from XML through the override below.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        super.setText(ssb, type);
    }

    /**
     * Only stores the size; nothing is redrawn.
     */
    public void setSoundSize(int pixels) {
        mSoundSize = pixels;
    }
}
