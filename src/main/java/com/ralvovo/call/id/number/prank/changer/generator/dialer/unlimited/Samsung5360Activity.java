/*
 * Shows a simulated incoming-call screen whose caller, photo, ringtone, answered-call audio, talk
 * time and vibration come from the "fakecall" preferences and the launching intent's extras.
 * onCreate prepares two looping players, reads the talk time, wakes the device and starts ringing,
 * adds an incoming row to the call log and starts a 50-second countdown. Releasing a touch on the
 * answer area stops the ringing, plays the second player and runs an elapsed-time display that
 * closes the screen when the talk time is reached. The reject area or an expired countdown closes
 * it, and only the countdown also posts a missed-call notification. onResume, onPause and
 * onDestroy take and give back the wake locks, lock screen and audio mode held along the way.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Samsung5360Activity extends Activity {
    LinearLayout EndCallLayout, RejectParentLayout, ParentLayout, samsung_240, SpeakerLayout;
    ImageView photoIV, gs3_red_0, gs3_blue_0, speakerimage;
    TextView incomingTV, nameTV, numberTV, timer;
    /**
     * mp rings before the call is answered and mp1 plays once it is answered; both are set to loop
     * when created.
     */
    private MediaPlayer mp, mp1;

    RelativeLayout AnswerParentLayout, CallLayout;

    private long startTime = 0L;

    private Handler customHandler = new Handler();

    /**
     * startTime is set when the call is answered, and timeSwapBuff stays 0 here, so updatedTime
     * equals the milliseconds since answering.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    private AudioManager amAudioManager;
    /**
     * Set true on each countdown tick and false when the countdown finishes; it guards the cancel
     * in the answer handler and onPause.
     */
    Boolean isRunning = false;
    Vibrator v;
    /**
     * Name of the preferences file, followed by the keys read from it; currentrunnning is only
     * written, set to 0 on pause and on destroy.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    SharedPreferences sharedpreferences;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    /**
     * True when the screen was off at creation, so that one onPause is skipped instead of stopping
     * the ringing.
     */
    Boolean isScreenoff = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung5360);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Both players are built only when external storage can be read; otherwise mp and mp1 stay
        // null and the null checks below skip playback.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // A blank stored ringtone uri falls through to the system default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {

                try {

                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, "")); // initialize Uri here
                    Log.e("Hello", "myUri1: " + myUri1);


                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), notification);
                }

            } else {
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }
            if (mp != null) {
                mp.setLooping(true);
            }
            // The communication mode is set before ringing starts and stays until onDestroy
            // restores MODE_NORMAL.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The calleruri audio is what plays after answering, with the same blank and failure
            // fallback to the default ringtone.
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {

                try {

                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, "")); // initialize Uri here
                    Log.e("Hello", "myUri1: " + myUri1);


                    mp1.setDataSource(getApplicationContext(), myUri1);
                    mp1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp1.release();
                    mp1 = MediaPlayer.create(getApplicationContext(), notification);
                }

            } else {
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            }
            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }
        }
        // The vibrator must be assigned before wakeDevice, which vibrates through it.
        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        try {
            // An unset talktime gives 15. getInt throws if the value was stored under another
            // type, and 15 is used in that case.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;

        }
        // createWakeLocks must run first, because wakeDevice acquires the full wake lock it
        // creates.
        createWakeLocks();
        wakeDevice();
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        RejectParentLayout = (LinearLayout) findViewById(R.id.RejectParentLayout);
        ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
        samsung_240 = (LinearLayout) findViewById(R.id.samsung_240);

        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
        photoIV = (ImageView) findViewById(R.id.photoIV);
        gs3_red_0 = (ImageView) findViewById(R.id.gs3_red_0);
        gs3_blue_0 = (ImageView) findViewById(R.id.gs3_blue_0);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        // The reject and answer hints are frame animations set as backgrounds and started at once.
        gs3_red_0.setBackgroundResource(R.drawable.samsungs3_reject_animation);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) gs3_red_0.getBackground();
        frameAnimation.start();

        gs3_blue_0.setBackgroundResource(R.drawable.samsungs3_answer_animation);
        AnimationDrawable frameAnimation1 =
                (AnimationDrawable) gs3_blue_0.getBackground();
        frameAnimation1.start();
        incomingTV = (TextView) findViewById(R.id.incomingTV);
        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        timer = (TextView) findViewById(R.id.timer);

        // A blank or unloadable photo uri shows the built-in head drawable instead.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {


            try {

                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.samsung5360_head);
            }
        } else {
            photoIV.setBackgroundResource(R.drawable.samsung5360_head);
        }
        // Name and number come from the intent extras and may be null when extras are absent.
        String callNumber = getContactNumber();
        String callName = getContactName();
        // The call log row is written before the countdown starts, so it exists whether the call
        // is answered, rejected or missed.
        insertPlaceholderCall(getContentResolver(), getContactNumber());
        // Fifty seconds without an answer ends in onFinish, which closes the screen and posts the
        // missed-call notification.
        countDownTimer.start();
        nameTV.setText(callName);
        numberTV.setText(callNumber);



        // Ends the answered call by stopping its audio; finishing then leads to onDestroy, which
        // releases the rest.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        // Toggles speakerphone and swaps the button image to match the new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                } else {
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }


            }
        });
        // Returning true on ACTION_DOWN is what lets this view receive the following ACTION_UP;
        // the press highlights the area and the release answers.
        ParentLayout.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }

                        // Communication mode with speakerphone off is set before the answered-call
                        // audio begins.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null) {
                            mp1.start();
                        }
                        // The countdown is cancelled here regardless of isRunning, so an answered
                        // call never raises the missed-call notification.
                        countDownTimer.cancel();


                        AnswerParentLayout.setVisibility(View.VISIBLE);

                        CallLayout.setVisibility(View.GONE);
                        incomingTV.setVisibility(View.GONE);
                        samsung_240.setVisibility(View.VISIBLE);

                        timer.setVisibility(View.VISIBLE);

                        // The timer runnable measures from this uptime and is posted with no
                        // delay, so it first runs right after this handler returns.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                        return true;


                    case MotionEvent.ACTION_DOWN: {
                        ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
                        return true;
                    }


                }
                return false;
            }
        });
        // Same press-and-release pattern as the answer area; the release rejects by stopping
        // ringing, cancelling the countdown and closing without a notification.
        RejectParentLayout.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        countDownTimer.cancel();
                        finish();


                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }


                        return true;


                    case MotionEvent.ACTION_DOWN: {
                        RejectParentLayout.setBackgroundResource(R.drawable.gs3_big_red);

                        return true;
                    }


                }
                return false;
            }
        });
    }

    /**
     * Converts elapsed milliseconds to mm:ss; for 75400 ms, secs is 75, mins is 1 and secs becomes
     * 15, giving "01:15". It reposts itself with no delay, so it keeps running until onDestroy
     * removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));

            // The whole elapsed seconds are compared with the stored talk time. With callduration
            // 15 it closes at 00:15, and with 75 at 01:15.
            if (mins * 60 + secs == callduration) {
                finish();
            }
            customHandler.postDelayed(this, 0);
        }

    };

    /**
     * Returns null when the intent has no extras or no "myfakenumber" entry.
     */
    private String getContactNumber() {
        String myNumber = null;
        Intent myIntent = getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {

            myNumber = mIntent.getString("myfakenumber");

        }
        return myNumber;
    }

    /**
     * Returns null when the intent has no extras or no "myfakename" entry.
     */
    private String getContactName() {
        String contactName = null;
        Intent myIntent = getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {

            contactName = mIntent.getString("myfakename");

        }
        return contactName;
    }

    /**
     * Posts a missed-call notification whose tap opens the call log; it auto-cancels when tapped
     * and blinks red at 1500 ms on and 1500 ms off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        Intent showCallLog = new Intent();
        showCallLog.setAction(android.content.Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The current time as request code gives each notification its own PendingIntent.
        PendingIntent pIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0); // 0 = not in use.

        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification id 0 means a later missed call replaces an earlier one rather than adding
        // another.
        notificationManager.notify(0, n.build());



    }

    /**
     * Builds an incoming, zero-duration call log row stamped with the current time; a null number
     * is stored as given.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        // The row is recorded as an incoming call with NEW set to 1, and its cached name and label
        // are empty.
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.e("Hello", "Inserting call log placeholder for " + number);
        // Without WRITE_CALL_LOG permission the row is silently not inserted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    /**
     * A 50000 ms countdown with 1000 ms ticks; the ticks only mark it running, and the finish
     * closes the screen, notifies, then marks it stopped.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        public void onTick(long millisUntilFinished) {
            isRunning = true;

        }

        public void onFinish() {

            finish();
            generateNotification();
            isRunning = false;


        }
    };
    /**
     * Default talk time in seconds, replaced in onCreate by the stored value.
     */
    int callduration = 15;

    /**
     * The screen state is read before any lock exists; the full lock carries
     * ACQUIRE_CAUSES_WAKEUP, so acquiring it in wakeDevice turns the screen on, and the partial
     * lock is taken in onPause.
     */
    protected void createWakeLocks() {
        PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);

        if (!powermanager.isScreenOn()) {
            isScreenoff = true;
        }
        fullWakeLock = powermanager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * With the screen on at creation, a pause stops the countdown, both players and vibration and
     * marks nothing running; otherwise the flag is cleared and only this one pause is skipped. The
     * partial wake lock is acquired in both cases.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isScreenoff) {

            if (isRunning) {
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();
            if (checkPermission(Manifest.permission.VIBRATE)) {
                if (v.hasVibrator()) {
                    v.cancel();
                }
            }
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();
        } else {
            isScreenoff = false;
        }

        partialWakeLock.acquire();


    }

    /**
     * The isHeld checks keep release from being called on a lock that is not held, such as on the
     * first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (fullWakeLock.isHeld()) fullWakeLock.release();
        if (partialWakeLock.isHeld()) partialWakeLock.release();
    }

    /**
     * Turns the screen on, disables the lock screen, then rings and vibrates according to the
     * ringer mode: vibrate mode only vibrates, silent does nothing, normal rings and vibrates.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();


        // Sixty entries of 1500 ms alternate wait and vibrate, starting with a wait, and repeat
        // index 1 loops the pattern from its second entry until cancelled.
        long[] pattern = new long[60];

        for (int i = 0; i < pattern.length; ++i) {
            pattern[i] = 1500;
        }

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    // An unset vibratemode counts as "ON"; any other stored value turns vibration
                    // off.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case AudioManager.RINGER_MODE_SILENT:

                //Do nothing
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (mp != null) {
                    mp.start();
                }
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * super is not called, so Back silences the ringing, vibration and countdown but leaves the
     * screen open.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if (checkPermission(Manifest.permission.VIBRATE)) {
            if (v.hasVibrator()) {
                v.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks nothing running, as onPause does.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
        // The closed screen gives back what it took: its timer, the wake lock of the last pause,
        // the lock screen, the normal audio routing and both players.
        customHandler.removeCallbacks(updateTimerThread);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // The keyguard lock was taken in wakeDevice, which onCreate always calls, so kl is set
        // here.
        kl.reenableKeyguard();
        amAudioManager.setSpeakerphoneOn(false);
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (mp != null) {
            mp.release();
        }
        if (mp1 != null) {
            mp1.release();
        }
    }

    /**
     * Checks the permission for the calling process or this app itself.
     */
    private boolean checkPermission(String permission) {
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Turns speakerphone on, then stops and releases the answered-call player only while it is
     * playing.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1 != null) {
                if (mp1.isPlaying()) {
                    mp1.stop();
                    mp1.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the ringing player only while it is playing; a player that is not playing
     * is left for onDestroy to release.
     */
    private void stopMusic() {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
