/*
 * Record-and-send panel for one event. The first tap on the record button starts a take in the
 * shared AudioController and a 15 second countdown that fills the button's progress bar. A second
 * tap, or the end of the countdown, stops the take and, if the user is logged in, starts loader 0,
 * a KikSender that uploads the recorded file for the event. onLoadFinished shows success or
 * failure on the button, the status text and a toast. Pausing releases the recorder and player,
 * drops the loader and cancels the countdown.
 */
package com.evrevik.broadcast;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevik.R;
import com.evrevik.api.loaders.KikSender;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.audio.AudioController;
import com.evrevik.audio.views.RecordButton;
import com.evrevik.users.UserManager;

import java.util.Timer;
import java.util.TimerTask;

public class BroadcastFragment extends Fragment implements LoaderManager.LoaderCallbacks<Kik> {
    private static final String ARG_EVENT = "event";
    private Event mEvent;

    private OnFragmentInteractionListener mListener;
    private AudioController mAudioRecorder;
    private RecordButton mRecordButton = null;
    private TextView mStatusTextView;
    private CountDownTimer countDownTimer;

    public static BroadcastFragment newInstance(Event event) {
        BroadcastFragment fragment = new BroadcastFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEvent = getArguments().getParcelable(ARG_EVENT);
        }
        // Calling getInstance here also sets the recording path that onCreateLoader later reads.
        mAudioRecorder = AudioController.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcast, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecordButton = (RecordButton) view.findViewById(R.id.broadcast_record_button);
        mRecordButton.setOnClickListener(clicker);
        mStatusTextView = (TextView) view.findViewById(R.id.broadcast_status_textview);
        mStatusTextView.setText(R.string.tap_to_start_recording);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the recorder and player and cancels the auto-stop, then drops loader 0 and the
        // countdown so neither reports back to a paused fragment.
        mAudioRecorder.onPause();
        getLoaderManager().destroyLoader(0);
        stopTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause has already released and cleared the recorder, so this call only clears the
        // recording flag.
        mAudioRecorder.stopRecording();
    }

    /**
     * True means the next tap starts a take; false means it stops one.
     */
    boolean mStartRecording = true;

    View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same flag drives the controller and the button, so both stay in step.
            mAudioRecorder.onRecord(mStartRecording);
            if (mStartRecording) {
                mRecordButton.setState(RecordButton.State.RECORDING);
                startTimer(15);
            } else {
                stopTimer();
                // The upload only starts here when checkLogin returns true; otherwise the
                // activity's sign-up result can start loader 0 later.
                if (UserManager.getInstance().checkLogin(getActivity())) {
                    // restartLoader discards any earlier loader 0, so each take is uploaded by a
                    // new KikSender.
                    getLoaderManager().restartLoader(0, null, BroadcastFragment.this).forceLoad();
                    mRecordButton.setState(RecordButton.State.SENDING);
                }
            }
            // Flips after every tap, even when the login check fails, so the next tap starts a new
            // take.
            mStartRecording = !mStartRecording;
        }
    };

    /** Called when a previously created loader is reset, making the data unavailable */
    @Override
    public void onLoaderReset(Loader<Kik> loader) {
    }

    @Override
    public Loader<Kik> onCreateLoader(int id, Bundle args) {
        // Uploads the single fixed recording file for this fragment's event.
        return new KikSender(getActivity(), AudioController.getFileName(), mEvent);
    }

    @Override
    public void onLoadFinished(Loader<Kik> loader, Kik data) {
        // A non-null Kik means the post went through; a null result is shown as SENT_ERROR, with
        // the loader's exception message when it has one.
        if (data != null) {
            mRecordButton.setState(RecordButton.State.SENT_SUCCESS);
            mStatusTextView.setText("");
            Toast.makeText(getActivity(), "Kik posted!", Toast.LENGTH_LONG).show();
            // The activity closes 3 seconds after a successful post. This runs on a Timer thread,
            // when the fragment may already be detached, so the activity is taken now.
            final Activity activity = getActivity();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 3000);
        } else if (((KikSender) loader).getException() != null) {
            mRecordButton.setState(RecordButton.State.SENT_ERROR);
            mStatusTextView.setText("Your message has been recorded and will be sent when services resumes");
            Toast.makeText(getActivity(), String.format("An error occured while posting kik:\n%s", ((KikSender) loader).getException().getMessage()), Toast.LENGTH_LONG).show();
        } else {
            mRecordButton.setState(RecordButton.State.SENT_ERROR);
            mStatusTextView.setText("Your message has been recorded and will be sent when services resumes");
            Toast.makeText(getActivity(), String.format("An error occured while posting kik:\n%s", "Unknow error"), Toast.LENGTH_LONG).show();
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private void startTimer(final int seconds) {
        // The countdown ticks every 100 ms to update the button's progress bar.
        final int durationInMilliseconds = seconds * 1000;
        countDownTimer = new CountDownTimer(durationInMilliseconds, 100) {
            public void onTick(long leftTimeInMilliseconds) {
                // Example: a 15000 ms take with 6000 ms left gives 100 × 9000 / 15000 = 60
                // percent.
                int val = (int) ((float) (100L * (durationInMilliseconds - leftTimeInMilliseconds)) / durationInMilliseconds);
                mRecordButton.getProgressBar().setProgress(val);
            }

            public void onFinish() {
                // Finishing acts as a second tap: mStartRecording is false by now, so this stops
                // the take and starts the upload.
                clicker.onClick(mRecordButton);
            }
        }.start();
    }

    private void stopTimer() {
        // Safe to call when no countdown runs; clearing the field makes repeat calls do nothing.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
