/*
 * Drives the settings screen through Robolectric: first-open defaults, the Private number and
 * Vibrate toggles, and the ringtone picker over the media store. It also covers the
 * repeat-interval and repeat-count dialogs, the talk-time dialog with custom entry, and the
 * permission result. Values are read back from the "fakecall" SharedPreferences, and several
 * checks reopen the screen to show that stored values are displayed. The helpers act on
 * ShadowDialog.getLatestDialog, so the order of clicks decides which dialog pick and custom work
 * on.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that MainActivity and the call screens read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("fakecall", Context.MODE_PRIVATE);

    private MoreSettingActivity open() {
        return Robolectric.setupActivity(MoreSettingActivity.class);
    }

    private static String text(Object owner, int id) {
        // The owner is either a dialog or the settings activity, and the id is looked up in
        // whichever one it is.
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id)
                : ((MoreSettingActivity) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int background(MoreSettingActivity activity, int id) {
        // Returns the resource id the background drawable was created from, so toggle icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    /** Taps a row of the latest dialog's list; the row shows what the adapter gives it. */
    private static String pick(int listId, int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        // The row comes from the adapter's getView, so its text carries the unit the adapter adds,
        // for example "5 min".
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        // Idling runs work the click posted, such as opening the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return row instanceof TextView ? ((TextView) row).getText().toString() : null;
    }

    private static void custom(String value) {
        Dialog list = ShadowDialog.getLatestDialog();
        // Clicking Custom opens an entry dialog, which then becomes the latest dialog.
        list.findViewById(R.id.Custom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((TextView) custom.findViewById(R.id.value)).setText(value);
        custom.findViewById(R.id.Set).performClick();
    }

    @Test
    public void firstOpenStoresTheDefaultsAndShowsThem() {
        MoreSettingActivity activity = open();
        assertEquals("OFF", prefs.getString("privatemode", null));
        assertEquals("OFF", prefs.getString("vibratemode", null));
        assertEquals(0, prefs.getInt("repeatinterval", -1));
        assertEquals(15, prefs.getInt("talktime", -1));
        assertEquals("OFF", text(activity, R.id.privateOnText));
        assertEquals("OFF", text(activity, R.id.vibrateText));
        // On first open the label is "15s " with a trailing space, unlike the "N s" form written
        // after a pick.
        assertEquals("15s ", text(activity, R.id.talktimeText));
        assertEquals("", text(activity, R.id.ringtoneText));
    }

    @Test
    public void togglesFlipTheirLabelIconAndValueAndShowAgainOnReopening() {
        MoreSettingActivity activity = open();
        // One click on each layout flips OFF to ON.
        activity.findViewById(R.id.PrivateNumberLayout).performClick();
        activity.findViewById(R.id.VibrateLayout).performClick();
        assertEquals("ON", prefs.getString("privatemode", null));
        assertEquals("ON", prefs.getString("vibratemode", null));
        assertEquals(R.drawable.ico_private_on, background(activity, R.id.privatemodeimg));
        assertEquals(R.drawable.ico_viber_on, background(activity, R.id.vibrateimg));

        // A fresh activity must show the stored ON values without any click.
        MoreSettingActivity reopened = open();
        assertEquals("ON", text(reopened, R.id.privateOnText));
        assertEquals("ON", text(reopened, R.id.vibrateText));
        assertEquals(R.drawable.ico_viber_on, background(reopened, R.id.vibrateimg));
        reopened.findViewById(R.id.PrivateNumberLayout).performClick();
        assertEquals("OFF", text(reopened, R.id.privateOnText));
        assertEquals("OFF", prefs.getString("privatemode", null));
        assertEquals(R.drawable.ico_private_off, background(reopened, R.id.privatemodeimg));
    }

    /** Puts a track into the media store, which gives it its path. */
    private String addTrack(String name, String title) {
        ContentValues track = new ContentValues();
        track.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        track.put(MediaStore.Audio.Media.TITLE, title);
        track.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // The insert returns the new row's URI, and the media store fills in its DATA path, which
        // is read back here.
        Cursor added = app.getContentResolver().query(app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track),
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        added.moveToFirst();
        String path = added.getString(0);
        added.close();
        return path;
    }

    private Dialog openPicker(MoreSettingActivity activity) {
        activity.findViewById(R.id.RingtoneLayout).performClick();
        // The ad stand-in reports its failure on the main thread; that opens the picker.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog after idling is the picker that the ad failure opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ringtonePickerListsTheMusicPlaysAPickAndStoresTheConfirmedOne() {
        // A 60000 ms duration makes the picked track playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        String zebra = addTrack("zebra.mp3", "Zebra");
        addTrack("alpha.mp3", "alpha");
        MoreSettingActivity activity = open();
        Dialog picker = openPicker(activity);
        assertTrue(picker.isShowing());
        ListView list = picker.findViewById(R.id.listView);
        // Zebra was added first, yet alpha.mp3 is listed first, so the list is ordered by name,
        // not by insertion.
        assertEquals(Arrays.asList("alpha.mp3", "zebra.mp3"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        View confirm = picker.findViewById(R.id.voicelistBtnLayout);
        // The confirm button stays hidden until a track is picked.
        assertEquals(View.GONE, confirm.getVisibility());
        pick(R.id.listView, 1);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        assertFalse(picker.isShowing());
        // audiouri stores the media-store path, and ringtonename stores the display name shown in
        // the label.
        assertEquals(zebra, prefs.getString("audiouri", null));
        assertEquals("zebra.mp3", prefs.getString("ringtonename", null));
        assertEquals("zebra.mp3", text(activity, R.id.ringtoneText));
        assertEquals("zebra.mp3", text(open(), R.id.ringtoneText));

        // "No voice" clears both keys to empty strings, not to null.
        openPicker(activity).findViewById(R.id.NoVoice).performClick();
        assertEquals("", prefs.getString("audiouri", null));
        assertEquals("", prefs.getString("ringtonename", null));
    }

    @Test
    public void backOnThePickerStopsAndFreesThePlayingTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        addTrack("zebra.mp3", "Zebra");
        Dialog picker = openPicker(open());
        pick(R.id.listView, 0);
        // Picking a row starts playing that track as a preview.
        assertTrue(players.get(0).isPlaying());
        picker.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        // END means the preview player was released, not just stopped.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void repeatNoneClearsItAndAnIntervalChainsToTheCount() {
        MoreSettingActivity activity = open();
        activity.findViewById(R.id.RepeatLayout).performClick();
        Dialog intervals = ShadowDialog.getLatestDialog();
        assertEquals("Repeat Interval time", text(intervals, R.id.textView));
        ListView list = intervals.findViewById(R.id.popuplv);
        // Row 0 is "None", so the list has one row more than the stored intervals.
        assertEquals(1 + new DBHelper(app).getRepeatIntervals().size(), list.getCount());
        assertEquals("None", pick(R.id.popuplv, 0));
        assertEquals(0, prefs.getInt("repeatinterval", -1));
        // "None" stores 0 and leaves the repeat label empty.
        assertEquals("", text(activity, R.id.repeatTextView));

        activity.findViewById(R.id.RepeatLayout).performClick();
        // With "None" at row 0, row 3 is the third stored interval, "5", shown as "5 min". Picking
        // it opens the Repeat Count dialog next.
        assertEquals("5 min", pick(R.id.popuplv, 3));
        assertEquals(5, prefs.getInt("repeatinterval", -1));
        Dialog counts = ShadowDialog.getLatestDialog();
        assertEquals("Repeat Count", text(counts, R.id.textView));
        // The count dialog hides Custom, so counts come only from its list.
        assertEquals(View.GONE, counts.findViewById(R.id.Custom).getVisibility());
        // Row 1 of the count list is 3, and the label combines count and interval as "3 times, 5
        // min".
        assertEquals("3 times", pick(R.id.popuplv, 1));
        assertEquals(3, prefs.getInt("repeatcount", -1));
        assertEquals("3 times, 5 min", text(activity, R.id.repeatTextView));
        assertEquals("3 times, 5 min", text(open(), R.id.repeatTextView));
    }

    @Test
    public void customRepeatIntervalIsStoredOnlyWhenItIsAWholeNumber() {
        MoreSettingActivity activity = open();
        activity.findViewById(R.id.RepeatLayout).performClick();
        Dialog intervals = ShadowDialog.getLatestDialog();
        // A non-number stores nothing, keeps the earlier 0, and closes the entry dialog.
        custom("abc");
        assertEquals(0, prefs.getInt("repeatinterval", -1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.RepeatLayout).performClick();
        // A whole number is stored and then leads to the count dialog, as a list pick does. Row 2
        // there is 5.
        custom("7");
        assertEquals(7, prefs.getInt("repeatinterval", -1));
        assertEquals("Repeat Count", text(ShadowDialog.getLatestDialog(), R.id.textView));
        pick(R.id.popuplv, 2);
        assertEquals("5 times, 7 min", text(activity, R.id.repeatTextView));
    }

    @Test
    public void talkTimeComesFromTheListOrAWholeCustomNumber() {
        MoreSettingActivity activity = open();
        activity.findViewById(R.id.TalktimeLayout).performClick();
        assertEquals("Talk time", text(ShadowDialog.getLatestDialog(), R.id.textView));
        // The expected value comes from the database, so the test follows whatever talk times are
        // seeded.
        String picked = new DBHelper(app).getTalktimeIntervals().get(2);
        assertEquals(picked + " s", pick(R.id.popuplv, 2));
        assertEquals(Integer.parseInt(picked), prefs.getInt("talktime", -1));
        assertEquals(picked + " s", text(activity, R.id.talktimeText));

        activity.findViewById(R.id.TalktimeLayout).performClick();
        // A custom 90 is stored as an int and shown as "90 s".
        custom("90");
        assertEquals(90, prefs.getInt("talktime", -1));
        assertEquals("90 s", text(activity, R.id.talktimeText));

        activity.findViewById(R.id.TalktimeLayout).performClick();
        // Non-numeric input leaves the earlier 90 both in preferences and on screen.
        custom("abc");
        assertEquals(90, prefs.getInt("talktime", -1));
        assertEquals("90 s", text(activity, R.id.talktimeText));
    }

    @Test
    public void permissionResultStoresTheStatusThatDecidesTheNextRequest() {
        MoreSettingActivity activity = open();
        // Opening the screen requests permissions with request code 124, including VIBRATE.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.VIBRATE));

        int[] denied = new int[request.requestedPermissions.length];
        // Denying only the first permission is enough for status "false", and the next open
        // requests again.
        denied[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(124, request.requestedPermissions, denied);
        assertEquals("false", prefs.getString("status", null));
        assertEquals(124, shadowOf(open()).getLastRequestedPermission().requestCode);

        // A new int array is all zeros, which equals PERMISSION_GRANTED, so status becomes "true"
        // and the next open requests nothing.
        activity.onRequestPermissionsResult(124, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertEquals("true", prefs.getString("status", null));
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }
}
