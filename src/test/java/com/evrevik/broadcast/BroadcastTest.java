/*
 * Drives the recording screen through Robolectric against mServer. A test opens the screen for an
 * event, taps record, writes known bytes where the recorder saves, and taps again to stop. It then
 * checks the toast, the ring's drawable and progress, the status line and what the server stored.
 * The AudioController singleton, the main looper, the toast history and mServer are shared by
 * every step, so each check follows the step it waits on, and a take must be started before its
 * stop tap. The sign-up helpers replay the result handshake: the screen is paused and stopped
 * while sign-up shows, then restarted, given the result and resumed.
 */
package com.evrevik.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evrevik.AppTestCase;
import com.evrevik.R;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.controllers.KiksController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.audio.AudioController;
import com.evrevik.audio.views.RecordButton;
import com.evrevik.kiks.KikListActivity;
import com.evrevik.login.SignUpActivity;
import com.evrevik.users.UserManager;
import com.evrevik.util.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The broadcast screen: open it, record, post the kik, errors and logging in. */
public class BroadcastTest extends AppTestCase {
    /**
     * Written over the recording file on each take and compared byte for byte with what the server
     * serves back, which shows the posted kik carries that take's file.
     */
    private static final byte[] AUDIO = "a recorded kik".getBytes();
    /**
     * Status text a failed post leaves; the refusal test also expects it to stay while a new take
     * records and after that take fails too.
     */
    private static final String ERROR_STATUS = "Your message has been recorded and will be sent when services resumes";

    /**
     * setup() carries the new screen through create, start and resume; the controller is returned
     * so tests can pause, stop, destroy or recreate that same screen.
     */
    static ActivityController<BroadcastActivity> open(Event event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastActivity.class).putExtra("event", event);
        return Robolectric.buildActivity(BroadcastActivity.class, intent).setup();
    }

    static RecordButton recordButton(Activity activity) {
        return (RecordButton) activity.findViewById(R.id.broadcast_record_button);
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.broadcast_status_textview)).getText().toString();
    }

    /** The ring's colour: the drawable it was given last. */
    static String ring(RecordButton button) {
        // The drawable's source resource id is read through its shadow and turned into its entry
        // name, so a failed post gives e.g. "progress_circle_red 100".
        int id = shadowOf(button.getProgressBar().getProgressDrawable()).getCreatedFromResId();
        return button.getResources().getResourceEntryName(id) + " " + button.getProgressBar().getProgress();
    }

    /** Taps record and writes what the microphone would have recorded. */
    static void startRecording(Activity activity) throws Exception {
        // The file is written only after the tap and the isRecording check, so the bytes replace
        // whatever starting the take left at that path.
        recordButton(activity).performClick();
        assertTrue(AudioController.getInstance().isRecording());
        Files.write(new File(AudioController.getFileName()).toPath(), AUDIO);
    }

    static byte[] download(String url) throws Exception {
        // try-with-resources closes the stream even if the read fails, and readAllBytes reads to
        // the end, so the whole stored file is compared.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Logged out, from the event's kik list: tapping the record button must open this screen with
     * the event's teams, no detail row, the record button, the idle prompt and the sounds panel.
     */
    @Test
    public void eventRecordButtonOpensTheBroadcastScreen() throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KikListActivity.class)
                .putExtra("event", EventsController.get(1));
        KikListActivity kiks = Robolectric.buildActivity(KikListActivity.class, intent).setup().get();

        ViewGroup screen = (ViewGroup) kiks.findViewById(R.id.kik_list_fragment).getParent();
        // The record button is found by position, as the last child of the layout holding the list
        // fragment; its label confirms the right view was taken.
        Button record = (Button) screen.getChildAt(screen.getChildCount() - 1);
        assertEquals("Record a kik", record.getText().toString());
        record.performClick();
        BroadcastActivity broadcast = startNext(BroadcastActivity.class);

        View header = broadcast.findViewById(R.id.broadcast_event);
        assertEquals("Lions", ((TextView) header.findViewById(R.id.event_team1_name)).getText().toString());
        assertEquals("Tigers", ((TextView) header.findViewById(R.id.event_team2_name)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.event_detail_container).getVisibility());
        assertEquals(View.VISIBLE, recordButton(broadcast).getVisibility());
        assertEquals("Tap to start recording", status(broadcast));
        View panel = broadcast.findViewById(R.id.sounds_packs_container);
        assertEquals("Store", ((TextView) panel.findViewById(R.id.sounds_packs_tab_0_store)).getText().toString());
        assertNotNull(panel.findViewById(R.id.sounds_packs_pager));
    }

    /**
     * A logged-in post: six seconds of recording, a stop tap, the upload, the success state, the
     * stored kik and the delayed close; the second half checks the close timer after the screen is
     * destroyed.
     */
    @Test
    public void recordingIsPostedToTheEvent() throws Exception {
        logIn("ann@mail.example", "secret1");
        Event event = EventsController.get(6);
        BroadcastActivity activity = open(event).get();
        RecordButton button = recordButton(activity);

        startRecording(activity);
        // Advancing the main looper by 6 s runs the ring's timer ticks due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 6 of 15 seconds; a tick that slips a millisecond shows 39.
        assertEquals(40, button.getProgressBar().getProgress(), 1);

        button.performClick();
        assertFalse(AudioController.getInstance().isRecording());
        // Checked right after the tap, before the upload's result can change the ring.
        assertTrue(button.getProgressBar().isIndeterminate());
        waitUntil("the kik posted", () -> "Kik posted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("progress_circle_green 100", ring(button));
        assertEquals("", status(activity));

        // Read back from the server: one kik, by the logged-in user, whose audio equals AUDIO, and
        // the event fetched again counts 1.
        List<Kik> kiks = KiksController.getAll(event, 0);
        assertEquals(1, kiks.size());
        assertEquals("ann", kiks.get(0).getUser().getUsername());
        assertArrayEquals(AUDIO, download(kiks.get(0).getUrl()));
        assertEquals(1, EventsController.get(6).getKiks_count().intValue());

        // The close is timed in wall-clock time from the moment the post was seen, so it must come
        // more than 2 s later.
        long posted = System.currentTimeMillis();
        waitUntil("the screen to close", activity::isFinishing);
        assertTrue(System.currentTimeMillis() - posted > 2000);

        // Posted again, the user leaves at once: the closing timer still finds the screen.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on any thread without its own handler are collected here instead of ending
        // the run, so a crash from the timer becomes a failed assertion at the end.
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<BroadcastActivity> again = open(event);
            startRecording(again.get());
            recordButton(again.get()).performClick();
            int shown = ShadowToast.shownToastCount();
            waitUntil("the kik posted", () -> ShadowToast.shownToastCount() > shown);
            // The screen is destroyed right after the success toast, and the 3.5 s sleep outlasts
            // the more-than-2-s close delay seen above, so the timer fires after destruction.
            again.pause().stop().destroy();
            Thread.sleep(3500);
        } finally {
            // Restored in finally so later tests get the previous handler even if a wait times
            // out.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
    }

    /**
     * Two failures: a server refusal for an unknown event, then a connection error after mServer
     * stops; each leaves a full red ring and the error status, and the screen stays open.
     */
    @Test
    public void refusedOrUnreachableServerShowsTheError() throws Exception {
        logIn("ann@mail.example", "secret1");
        // An event the server does not know: it refuses the kik.
        Event gone = new Event(new JSONObject("{\"id\":99,\"name\":\"Gone Match\",\"kiks_count\":0,"
                + "\"sport_id\":3,\"start_time\":\"2026-01-01 10:00:00+0000\"}"));
        // The event is built from JSON rather than fetched, so its id 99 reaches the server as is;
        // the toast appends the server's message to the app's prefix.
        BroadcastActivity activity = open(gone).get();
        RecordButton button = recordButton(activity);

        startRecording(activity);
        button.performClick();
        waitUntil("the refusal", () -> status(activity).equals(ERROR_STATUS));
        assertEquals("progress_circle_red 100", ring(button));
        assertEquals("An error occured while posting kik:\nEvent not found", ShadowToast.getTextOfLatestToast());

        // The server goes away; the user records again.
        mServer.stop();
        startRecording(activity);
        // Starting a new take does not clear the error status.
        assertEquals(ERROR_STATUS, status(activity));
        button.performClick();
        waitUntil("the network error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Connection refused"));
        assertEquals("progress_circle_red 100", ring(button));
        assertEquals(ERROR_STATUS, status(activity));
        // Five seconds of main-looper time pass with no close, unlike the delayed close after a
        // success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isFinishing());
    }

    /**
     * Times the second take from the first take's start: a limit carried over from the failed take
     * would stop it at 15 s, so it must still record at 16.5 s, and its stop must post just one
     * kik.
     */
    @Test
    public void aTakeAfterAFailedUploadRunsItsFullTimeAndIsPostedAlone() throws Exception {
        logIn("ann@mail.example", "secret1");
        BroadcastActivity activity = open(EventsController.get(6)).get();
        RecordButton button = recordButton(activity);
        mServer.stop();
        long first = System.currentTimeMillis();
        startRecording(activity);
        button.performClick();
        waitUntil("the network error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Connection refused"));

        // The server is back; seconds later the user records again, past the first take's 15 seconds.
        restartServer();
        // Sleeps until 4 s after the first take started; Math.max avoids a negative argument,
        // which Thread.sleep rejects, if that moment has passed.
        Thread.sleep(Math.max(0, first + 4000 - System.currentTimeMillis()));
        startRecording(activity);
        // 16.5 s after the first start is 1.5 s past its 15 s limit but only about 12.5 s into the
        // second take.
        Thread.sleep(Math.max(0, first + 16500 - System.currentTimeMillis()));
        assertTrue(AudioController.getInstance().isRecording());
        // Counting toasts before the stop tap lets the check below prove that just one new toast,
        // the success, was shown.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        waitUntil("the kik posted", () -> "Kik posted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("progress_circle_green 100", ring(button));
    }

    /** The sign-up screen is asked for; the app pauses until it answers. */
    static ShadowActivity.IntentForResult signUpAsked(ActivityController<BroadcastActivity> controller) {
        // Consumes the next started-for-result intent, so each call sees a new sign-up request.
        ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(Constants.REQUEST_CODE_SIGNUP, asked.requestCode);
        // Pause and stop mirror the sign-up screen covering this one; answer reverses them.
        controller.pause().stop();
        return asked;
    }

    static void answer(ActivityController<BroadcastActivity> controller, ShadowActivity.IntentForResult asked, int result) {
        // Restart, result, resume follows the platform order, in which onActivityResult runs
        // before onResume; the final idle runs what the result posted.
        controller.restart();
        shadowOf(controller.get()).receiveResult(asked.intent, result, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message check makes sure the dialog clicked is the login prompt and not one left
        // from earlier.
        assertEquals("You must be logged in to post a kik.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logged out, two stops: one when the recording timer runs out, one by tap. Each asks for
     * sign-up first; the second ends with a login and posts the take under that account.
     */
    @Test
    public void loggedOutStopAsksToSignUpFirst() throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication());
        Event event = EventsController.get(6);

        // The timer runs out: the sign-up screen is asked for; turning it down, then Cancel, closes.
        ActivityController<BroadcastActivity> first = open(event);
        startRecording(first.get());
        // 15 s of main-looper time is the full take, so the recorder must stop without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(AudioController.getInstance().isRecording());
        answer(first, signUpAsked(first), Activity.RESULT_CANCELED);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.get().isFinishing());

        // Log in retries the sign-up; signed up there, the recording is posted.
        ActivityController<BroadcastActivity> second = open(event);
        startRecording(second.get());
        recordButton(second.get()).performClick();
        answer(second, signUpAsked(second), Activity.RESULT_CANCELED);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult again = signUpAsked(second);
        logIn("bob@mail.example", "secret2");
        // The screen is turned meanwhile; the answer reaches the new one.
        second.recreate();
        // second.get() now returns the recreated screen, so the result is delivered to it, and the
        // posted bytes below show the take still reaches the server.
        answer(second, again, Activity.RESULT_OK);
        waitUntil("the kik posted", () -> "Kik posted!".equals(ShadowToast.getTextOfLatestToast()));
        List<Kik> kiks = KiksController.getAll(event, 0);
        assertEquals(1, kiks.size());
        assertEquals("bob", kiks.get(0).getUser().getUsername());
        assertArrayEquals(AUDIO, download(kiks.get(0).getUrl()));
    }
}
