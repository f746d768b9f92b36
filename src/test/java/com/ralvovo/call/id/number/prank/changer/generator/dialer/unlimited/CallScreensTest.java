/*
 * Runs one set of Robolectric checks against each of the eleven call screens. Each parameter row
 * supplies the view ids that the screen's layout uses for the caller's name, number, answer,
 * decline, end call, speaker, speaker image and in-call panel. Each test starts the screen with
 * caller "Alice" and number "5551234", drives it with presses, clock steps and lifecycle calls,
 * and then checks ringtone state, vibration, timer text, finishing, notifications, audio mode and
 * call-log inserts. setUp makes every media source playable and collects each MediaPlayer the
 * screen creates; the first one is treated as the ringtone. Preferences are written before start
 * because the screen reads them while it is set up.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The eleven call screens, a row each with the views that its layout gives each part. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CallScreensTest {

    /**
     * The name pattern labels each run with the first column, for example "Sony".
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Where a layout has no separate view for a part, an id repeats (Htc uses SpeakerLayout as
        // its own speaker image) or is 0 (Xiaomi has no speaker image). The speaker test skips the
        // image check when the id is 0.
        return Arrays.asList(new Object[][]{
                {"Android22", Android22Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerParentLayout},
                {"Android23", Android23Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerParentLayout},
                {"Htc", HtcActivity.class, R.id.nameTV, R.id.numberTV, R.id.wait_answer,
                        R.id.wait_endcall, R.id.end_call, R.id.SpeakerLayout, R.id.SpeakerLayout,
                        R.id.mute_layout},
                {"Note4", Note4Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerLayout},
                {"Samsung22", Samsung22Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerParentLayout},
                {"Samsung5360", Samsung5360Activity.class, R.id.nameTV, R.id.numberTV,
                        R.id.ParentLayout, R.id.RejectParentLayout, R.id.EndCallLayout,
                        R.id.SpeakerLayout, R.id.speakerimage, R.id.AnswerParentLayout},
                {"SamsungS3", SamsungS3Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerParentLayout},
                {"SamsungS5", SamsungS5Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerLayout},
                {"SamsungS6", SamsungS6Activity.class, R.id.chosenfakename, R.id.chosenfakenumber,
                        R.id.answercall, R.id.rejectcall, R.id.EndCallLayout, R.id.SpeakerLayout,
                        R.id.speakerimage, R.id.AnswerParentLayout},
                {"Sony", SonyActivity.class, R.id.nameTV, R.id.numberTV, R.id.sony_answer,
                        R.id.sony_decline, R.id.sony_endcall, R.id.SpeakerLayout,
                        R.id.sony_speaker_off, R.id.sony_endcall_layout},
                {"Xiaomi", XiaomiActivity.class, R.id.nameTV, R.id.numberTV, R.id.receive,
                        R.id.reject, R.id.end_call, R.id.SpeakerLayout, 0, R.id.AnswerLayout},
        });
    }

    private final Class<? extends Activity> screen;
    private final int name, number, answer, decline, endCall, speaker, speakerImage, inCall;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in setUp, in creation order, so index 0 is the first
     * player the screen made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The label is used only for the run name and is not stored.
     */
    public CallScreensTest(String label, Class<? extends Activity> screen, int name, int number,
                           int answer, int decline, int endCall, int speaker, int speakerImage,
                           int inCall) {
        this.screen = screen;
        this.name = name;
        this.number = number;
        this.answer = answer;
        this.decline = decline;
        this.endCall = endCall;
        this.speaker = speaker;
        this.speakerImage = speakerImage;
        this.inCall = inCall;
    }

    @Before
    public void setUp() {
        // Granted before every test. WRITE_CALL_LOG is left out so the call-log test can start
        // without it and grant it later.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE);
        // MediaInfo(600000, 0) gives every source a 600000 ms duration and no preparation delay,
        // so a ringtone keeps playing far longer than any test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private ActivityController<? extends Activity> controller() {
        Intent intent = new Intent(app, screen)
                .putExtra("myfakename", "Alice").putExtra("myfakenumber", "5551234");
        // setup() takes the activity through create, start and resume. The controller is returned
        // so tests can drive pause, resume and destroy afterwards.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private Activity start() {
        return controller().get();
    }

    /**
     * Integers are used for keys such as talktime and strings for ON/OFF and paths. commit writes
     * synchronously, so the next started screen sees the value.
     */
    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                app.getSharedPreferences("fakecall", Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Touch-driven controls get a press and release; the others a click. */
    private static void press(View view) {
        // A view without a touch listener reacts only to clicks, so it gets performClick.
        if (shadowOf(view).getOnTouchListener() == null) {
            view.performClick();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp at coordinate 0,0, which acts as a tap with no drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Lets talk time pass; the timer reposts itself at once, so it is stepped, not idled. */
    private static void talk(int seconds) {
        // The clock jumps first, and then at most five queued main-looper tasks run, so the
        // reposted timer runs a bounded number of times and reads the new time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private String timer(Activity activity) {
        // The timer id is the same in every layout, so it is not a parameter.
        return ((TextView) activity.findViewById(R.id.timer)).getText().toString();
    }

    private State ringtone() {
        // Reads the state of the first player created, which is the ringtone.
        return shadowOf(players.get(0)).getState();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static String image(View view) {
        ImageView image = (ImageView) view;
        // Joins the drawable and background resource ids as "drawable/background", so swapping
        // either one changes the string. A missing drawable counts as 0.
        return resId(image.getDrawable()) + "/" + resId(image.getBackground());
    }

    private static int resId(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void showsTheCallerAndRingsTheDefaultRingtone() {
        Activity activity = start();
        assertEquals("Alice", ((TextView) activity.findViewById(name)).getText().toString());
        assertEquals("5551234", ((TextView) activity.findViewById(number)).getText().toString());
        assertEquals(State.STARTED, ringtone());
        // With no "audiouri" stored, the ringtone must be the system default ringtone URI.
        assertEquals(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(players.get(0)).getDataSource());
        assertTrue(vibrating());
    }

    @Test
    public void ringsTheStoredRingtone() {
        // The stored string is used as given and parsed into a Uri data source.
        prefs("audiouri", "/sdcard/Music/song.mp3");
        start();
        assertEquals(State.STARTED, ringtone());
        assertEquals(DataSource.toDataSource(app, Uri.parse("/sdcard/Music/song.mp3")),
                shadowOf(players.get(0)).getDataSource());
    }

    // The timer keeps reposting itself after the call ends, so each test answers one call only.
    @Test
    public void answerStopsRingingShowsTheTimerAndEndsAfterTheTalkTime() {
        // With a talk time of 75 s, the screen is open at 15 s ("00:15") and at 74 s ("01:14"),
        // and finishing at 75 s ("01:15"). So the call ends once the elapsed time reaches the talk
        // time, not before.
        prefs("talktime", 75);
        Activity activity = start();
        // The in-call panel stays hidden while the phone is ringing and appears on answer.
        assertNotEquals(View.VISIBLE, activity.findViewById(inCall).getVisibility());
        press(activity.findViewById(answer));
        assertEquals(View.VISIBLE, activity.findViewById(inCall).getVisibility());
        // Only STARTED is ruled out, so a paused, stopped or released ringtone all pass.
        assertNotEquals(State.STARTED, ringtone());
        assertFalse(vibrating());
        talk(15);
        assertEquals("00:15", timer(activity));
        assertFalse(activity.isFinishing());
        talk(59);
        assertEquals("01:14", timer(activity));
        assertFalse(activity.isFinishing());
        talk(1);
        assertEquals("01:15", timer(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void talkTimeDefaultsTo15Seconds() {
        // No talktime is stored here, so the screen's own default applies.
        Activity unset = start();
        press(unset.findViewById(answer));
        // talk(0) runs the pending tasks without moving the clock, showing the call does not end
        // right after being answered.
        talk(0);
        assertFalse(unset.isFinishing());
        talk(15);
        assertTrue(unset.isFinishing());
    }

    @Test
    public void declineStopsRingingAndClosesWithoutAMissedCall() {
        Activity activity = start();
        press(activity.findViewById(decline));
        assertTrue(activity.isFinishing());
        assertNotEquals(State.STARTED, ringtone());
        assertFalse(vibrating());
        // Idling 51 s passes the 50 s unanswered limit, so no notification means declining
        // cancelled that timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void declineAfterThePauseReleasedTheRingtoneStillCloses() {
        ActivityController<? extends Activity> controller = controller();
        // Pausing releases the ringtone, and resuming does not recreate it.
        controller.pause().resume();
        // The pause released the ringtone, which throws when used again, as on a device.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // In EMULATE mode, using the released player is an invalid state, so declining must still
        // finish the screen.
        press(controller.get().findViewById(decline));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void endCallClosesTheAnsweredCall() {
        Activity activity = start();
        press(activity.findViewById(answer));
        talk(1);
        // End call is clicked rather than pressed, because in these layouts it responds to clicks.
        activity.findViewById(endCall).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingGivesBackTheLockScreenWakeLockAudioAndTimer() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ActivityController<? extends Activity> controller = controller();
        press(controller.get().findViewById(answer));
        talk(1);
        controller.get().findViewById(endCall).performClick();
        // The full teardown runs after ending the call, because destroy is where the system
        // resources are checked.
        controller.pause().stop().destroy();
        // After destroy, the keyguard lock must be re-enabled, the wake lock released, audio back
        // to MODE_NORMAL and the speaker off.
        assertTrue(shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("test")).isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Five more seconds leave the timer text at the 00:01 reached before ending, so the
        // destroyed screen's view no longer changes.
        talk(5);
        assertEquals("00:01", timer(controller.get()));
    }

    @Test
    public void speakerTogglesTheSpeakerphoneAndItsImage() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Activity activity = start();
        press(activity.findViewById(answer));
        assertFalse(audio.isSpeakerphoneOn());
        // An id of 0 means the layout has no speaker image, so only the speakerphone state is
        // checked.
        View image = speakerImage == 0 ? null : activity.findViewById(speakerImage);
        // The image is captured in its off state, so the second toggle must restore exactly this
        // string.
        String off = image == null ? "" : image(image);
        activity.findViewById(speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        if (image != null) {
            assertNotEquals(off, image(image));
        }
        activity.findViewById(speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        if (image != null) {
            assertEquals(off, image(image));
        }
    }

    @Test
    public void backSilencesTheRingingAndKeepsTheScreen() {
        Activity activity = start();
        // Back while ringing silences the ringtone and vibration but leaves the call screen open.
        activity.onBackPressed();
        assertNotEquals(State.STARTED, ringtone());
        assertFalse(vibrating());
        assertFalse(activity.isFinishing());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void unansweredFor50SecondsClosesAndPostsAMissedCall() {
        Activity activity = start();
        // At 49 s the screen is still open, and by 51 s it has finished, so the limit lies in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(1, notifications().size());
        Notification missed = notifications().get(0);
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
        // The missed-call text is the name, one space, then the number.
        assertEquals("Alice 5551234",
                missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private List<ShadowContentResolver.InsertStatement> callLog() {
        List<ShadowContentResolver.InsertStatement> calls = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert :
                shadowOf(app.getContentResolver()).getInsertStatements()) {
            // Only inserts into the call log URI count; other provider inserts are ignored.
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                calls.add(insert);
            }
        }
        return calls;
    }

    @Test
    public void writesACallLogEntryOnlyWithThePermission() {
        start();
        // The first start has no call-log permission and writes nothing.
        assertTrue(callLog().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        start();
        // Exactly one entry after both starts shows the first start wrote none and the second
        // wrote one.
        assertEquals(1, callLog().size());
        assertEquals("5551234",
                callLog().get(0).getContentValues().getAsString(CallLog.Calls.NUMBER));
    }

    @Test
    public void vibrateRingerModeVibratesOnlyWithTheVibrateSetting() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate ringer mode with the setting OFF, there is neither vibration nor ringtone
        // playback.
        prefs("vibratemode", "OFF");
        start();
        assertFalse(vibrating());
        assertNotEquals(State.STARTED, ringtone());
        // The same ringer mode with the setting ON vibrates on the next start.
        prefs("vibratemode", "ON");
        start();
        assertTrue(vibrating());
    }
}
