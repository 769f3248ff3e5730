/*
 * Compound view that inflates a layout holding an image and a progress bar, then maps each State
 * to how that bar looks: indeterminate while sending, and filled in red or green once a send ends.
 * The owner also drives the bar directly through getProgressBar, for example as a percentage while
 * recording.
 */
package com.evrevik.audio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evrevik.R;

public class RecordButton extends RelativeLayout {
    private ImageView imageButton;
    private ProgressBar progressBar;
    private State state;

    /**
     * Exposed so the owner can set progress directly, as a value from 0 to 100 given the max set
     * in init.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }



    public RecordButton(Context context) {
        super(context);
        init(null, 0);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.view_record_button, this);
        imageButton = (ImageView) findViewById(R.id.record_button_image);
        progressBar = (ProgressBar) findViewById(R.id.record_button_progress);
        // A max of 100 makes every progress value a percentage; the bar starts empty.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        setState(State.DEFAULT);
    }

    public void setState(State state) {
        this.state = state;
        switch (state) {
            // DEFAULT and RECORDING only turn off indeterminate mode; the drawable and progress
            // value stay as they were.
            case DEFAULT:
                progressBar.setIndeterminate(false);
                break;
            case RECORDING:
                progressBar.setIndeterminate(false);
                break;
            case SENDING:
                // Sending has no known length, so the bar just spins.
                progressBar.setIndeterminate(true);
                break;
            // Both end states fill the bar to 100 and differ only in the red or green drawable.
            case SENT_ERROR:
                progressBar.setIndeterminate(false);
                progressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_circle_red));
                progressBar.setProgress(100);
                break;
            case SENT_SUCCESS:
                progressBar.setIndeterminate(false);
                progressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_circle_green));
                progressBar.setProgress(100);
                break;
        }
    }

    public enum State {
        DEFAULT,
        RECORDING,
        SENDING,
        SENT_SUCCESS,
        SENT_ERROR
    }
}
