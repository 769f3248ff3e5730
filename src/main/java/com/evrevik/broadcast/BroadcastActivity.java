/*
 * Screen for recording a message for one event. It stacks an event header, the record fragment and
 * a sound-pack grid, and it answers taps in the grid itself. A tap toggles a preview through the
 * shared AudioController and swaps that sound's play and stop icons, and the completion callback
 * puts the icon back. It takes playback completion events only while resumed, and it handles the
 * sign-up result by either restarting the record fragment's upload loader or asking the user to
 * log in or leave.
 */
package com.evrevik.broadcast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sound;
import com.evrevik.audio.AudioController;
import com.evrevik.broadcast.sounds_packs.SoundsPackGridView;
import com.evrevik.broadcast.sounds_packs.SoundsPacksFragment;
import com.evrevik.kiks.EventFragment;
import com.evrevik.users.UserManager;
import com.evrevik.util.Constants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BroadcastActivity extends FragmentActivity implements SoundsPackGridView.OnSoundClickedListener,
        MediaPlayer.OnCompletionListener {

    BroadcastFragment mBroadcastFragment;
    private Event mEvent;

    public final static String ARG_EVENT = "event";
    SoundsPacksFragment mSoundsPacksFragment;
    Sound playingSound;
    View playingSoundView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy's wrapper so the views inflated by this activity
        // get the library's font handling.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments are added only on a fresh start. After recreation the FragmentManager restores
        // them itself, and the upload fragment is found again for onActivityResult.
        if (savedInstanceState == null) {
            // The event from the intent goes to both the header EventFragment and the record
            // fragment.
            mEvent = getIntent().getParcelableExtra(ARG_EVENT);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.broadcast_event, EventFragment.newInstance(mEvent, false))
                    .commit();
            mBroadcastFragment = BroadcastFragment.newInstance(mEvent);
            getSupportFragmentManager().beginTransaction().add(R.id.broadcast_container, mBroadcastFragment).commit();

            mSoundsPacksFragment = new SoundsPacksFragment();
            // The activity itself receives sound taps from the grid.
            mSoundsPacksFragment.setOnSoundClickedListener(this);
            getSupportFragmentManager().beginTransaction().add(R.id.sounds_packs_container, mSoundsPacksFragment).commit();
        } else {
            mBroadcastFragment = (BroadcastFragment) getSupportFragmentManager().findFragmentById(R.id.broadcast_container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startPlaying copies this listener into each new player, so only players created while
        // this activity is resumed report completion here; onPause clears it again.
        AudioController.getInstance().setOnCompletionListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioController.getInstance().setOnCompletionListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home arrow behaves like the back button.
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSoundClicked(View view, Sound sound) {
        TextView textView = (TextView) view.findViewById(R.id.sounds_pack_textview);
        // A tap on the sound already playing stops it and resets its icon; playingSound is kept,
        // so a later tap starts it again.
        if (AudioController.getInstance().isPlaying() && sound.equals(playingSound)) {
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_play_small), null, null, null);
            AudioController.getInstance().stopPlaying();
        } else {
            // Another sound was started earlier: its icon goes back to play before this one
            // starts.
            if (playingSoundView != null) {
                TextView tv = (TextView) playingSoundView.findViewById(R.id.sounds_pack_textview);
                tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_play_small), null, null, null);
                AudioController.getInstance().stopPlaying();
            }
            playingSound = sound;
            playingSoundView = view;
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_stop), null, null, null);
            // play goes through startPlaying, which releases any current player first, so only one
            // preview sounds at a time.
            AudioController.getInstance().play(playingSound);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets the finished sound's icon; isPlaying() is now false, so the next tap on it plays
        // it again.
        if (playingSoundView != null) {
            TextView tv = (TextView) playingSoundView.findViewById(R.id.sounds_pack_textview);
            tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_play_small), null, null, null);
            playingSoundView = null;
        }
    }

    /**
     * Used by the not-logged-in dialog: the positive button asks UserManager to check the login
     * again, and the negative button closes the screen.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    UserManager.getInstance().checkLogin(BroadcastActivity.this);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    BroadcastActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the sign-up result is OK, sending starts again through loader 0. Any other result
        // asks the user to log in or leave.
        if (requestCode == Constants.REQUEST_CODE_SIGNUP) {
            if (resultCode == RESULT_OK) {
                // The fragment destroys loader 0 in its onPause, so after another activity has
                // covered this one, initLoader builds a new KikSender through the fragment's
                // onCreateLoader, and forceLoad starts the upload.
                getSupportLoaderManager().initLoader(0, null, mBroadcastFragment).forceLoad();
            } else {
                AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed by tapping outside it, so the user must choose to
                // log in or cancel.
                messageBox.setMessage(R.string.broadcast_not_logged_in_message)
                        .setPositiveButton(R.string.navigation_item_login_title, dialogClickListener)
                        .setNegativeButton(R.string.cancel, dialogClickListener)
                        .setCancelable(false)
                        .show();
            }
        }
    }
}
