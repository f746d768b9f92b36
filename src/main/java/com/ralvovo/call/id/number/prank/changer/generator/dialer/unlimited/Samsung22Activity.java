/*
 * Shows a simulated incoming call screen that rings, vibrates or stays silent according to the
 * ringer mode, and writes an incoming entry to the call log. The ringtone and the voice clip come
 * from URIs stored in the "fakecall" preferences and fall back to the default ringtone. Answering
 * stops the ring, plays the voice clip and starts an elapsed-time display that closes the screen
 * when it reaches the stored talk time. If nobody answers, a 50-second countdown closes the screen
 * and posts a missed-call notification. Pause and destroy both reset the currentrunnning
 * preference to 0.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Samsung22Activity extends AppCompatActivity {

    RelativeLayout AnswerParentLayout;
    LinearLayout EndCallLayout, SpeakerLayout;
    TextView chosenfakename, chosenfakenumber, chosenfakename1, chosenfakenumber1, answercall, rejectcall, timer;
    ImageView callimageview, callimageview1, speakerimage;
    private AudioManager amAudioManager;
    private MediaPlayer mp, mp1;
    /**
     * Set when the call is answered; the timer runnable measures from it with uptimeMillis, which
     * stops counting while the device is in deep sleep.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L;
    /**
     * Becomes true on the first tick of the countdown and false in onFinish; a cancel leaves it as
     * it was, so it only guards the cancel calls.
     */
    Boolean isRunning = false;
    SharedPreferences sharedpreferences;
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    Vibrator v;
    /**
     * True when the screen was off at creation; it makes onPause skip its teardown once and then
     * clears itself.
     */
    Boolean isScreenoff = false;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock mykeyguardLock;
    /**
     * Talk time in whole seconds; the timer runnable closes the screen when the elapsed seconds
     * equal this value.
     */
    int callduration = 15;


    /**
     * 50000 ms total with a tick every 1000 ms, so an unanswered call lasts about 50 seconds.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        @Override
        public void onFinish() {
            // finish only schedules the close, so the activity is still a usable context for
            // building the notification on the next line.
            finish();
            generateNotification();
            isRunning = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung22);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // All player set-up sits inside this check; without READ_EXTERNAL_STORAGE both mp and mp1
        // stay null, and every later use checks for null first.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // An unset or whitespace-only audio URI selects the system default ringtone.
            if (sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                // MediaPlayer.create returns null when the sound can't be loaded, so the null
                // check below is needed before setLooping.
                mp = MediaPlayer.create(getApplicationContext(), notification);
            } else {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);

                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), notification);
                }
            }
            if (mp != null) {
                mp.setLooping(true);
            }

            // Communication mode is set before ringing starts, and onDestroy puts the mode back to
            // MODE_NORMAL.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // calleruri holds the clip played after answering; it uses the same fallback to the
            // default ringtone as the ring sound.
            if (sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            } else {
                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp1.setDataSource(getApplicationContext(), myUri1);
                    mp1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp1.release();
                    mp1 = MediaPlayer.create(getApplicationContext(), notification);
                }
            }

            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }
        }
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // getInt returns 15 when talktime was never stored. The value 15 is also used when the key
        // holds another type and the read throws.
        try {
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // Must run before wakeDevice, which acquires fullWakeLock. Running it first also lets it
        // read the screen state before the wake-up turns the screen on.
        createWakeLocks();
        wakeDevice();

        EndCallLayout = findViewById(R.id.EndCallLayout);
        SpeakerLayout = findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = findViewById(R.id.AnswerParentLayout);
        chosenfakename = findViewById(R.id.chosenfakename);
        chosenfakenumber = findViewById(R.id.chosenfakenumber);
        chosenfakename1 = findViewById(R.id.chosenfakename1);
        chosenfakenumber1 = findViewById(R.id.chosenfakenumber1);
        answercall = findViewById(R.id.answercall);
        rejectcall = findViewById(R.id.rejectcall);
        timer = findViewById(R.id.timer);
        callimageview = findViewById(R.id.callimageview);
        callimageview1 = findViewById(R.id.callimageview1);
        speakerimage = findViewById(R.id.speakerimage);

        // The same stored picture goes into both image views; with no picture, or one that fails
        // to load, a placeholder and a looping frame animation are shown instead.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);

                // This cast works only because the background just set is an animation-list
                // drawable.
                AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
                frameAnimation.start();
            }
        } else {
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);

            AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
            frameAnimation.start();
        }

        String callNumber = getContactNumber();
        String callName = getContactName();
        // The number comes from the launching intent and may be null when the extra is absent; the
        // row is written either way.
        insertPlaceholderCall(getContentResolver(), getContactNumber());

        countDownTimer.start();

        chosenfakename.setText(callName);
        chosenfakename1.setText(callName);
        chosenfakenumber.setText(callNumber);
        chosenfakenumber1.setText(callNumber);

        // Ending a call stops the voice clip and closes the screen; onDestroy removes the timer
        // runnable and releases the players.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });

        // Toggles speakerphone routing and swaps the icon to match the new state.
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

        // Returning true on ACTION_DOWN keeps this view receiving the gesture, so the answer runs
        // on ACTION_UP when the finger lifts.
        answercall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        return true;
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
                        // The speaker is turned off, so the voice clip plays through the earpiece
                        // route until the speaker toggle is used.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);

                        if (mp1 != null) {
                            mp1.start();
                        }
                        countDownTimer.cancel();
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        // A zero delay starts the elapsed-time loop at once; the runnable then
                        // keeps reposting itself.
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                return false;
            }
        });

        // Rejecting stops the ring, the countdown and the vibration, and closes without posting a
        // missed-call notification.
        rejectcall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        return true;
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
                }
                return false;
            }
        });
    }

    /**
     * Returns the "myfakenumber" extra, or null when the intent has no extras or lacks that key.
     */
    private String getContactNumber() {
        String contact = null;
        Intent myIntent = getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {
            contact = mIntent.getString("myfakenumber");
        }
        return contact;
    }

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
     * Reposts itself with no delay, so it runs whenever the main thread is free, not once per
     * second. Example: 75400 ms elapsed gives 75 s, so mins 1 and secs 15, shown as "01:15".
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
            // mins*60+secs is just the whole seconds elapsed; because the loop runs many times per
            // second, equality is met during the second that matches callduration, e.g. between
            // 15000 and 15999 ms for 15.
            if (mins * 60 + secs == callduration) {
                finish();
            }
            customHandler.postDelayed(this, 0);
        }

    };

    /**
     * Switches the speaker back on, then stops and releases the voice clip only if it is currently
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);

        // Using the current time as the request code gives each notification its own PendingIntent
        // that opens the call log.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means a new missed call replaces any earlier one still shown.
        notificationManager.notify(0, n.build());
    }

    @SuppressLint("MissingPermission")
    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.e("Hello", "Inserting call log placeholder for " + number);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    /**
     * Reads the screen state before any lock exists. The full lock with ACQUIRE_CAUSES_WAKEUP
     * turns the screen on when acquired, and the partial lock keeps only the CPU running.
     */
    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * If the screen was on at creation, every pause stops ring, voice clip, vibration and
     * countdown and resets currentrunnning. If it was off, the first pause only clears the flag.
     * Each pause then takes the partial wake lock.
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
            if (v.hasVibrator()) {
                v.cancel();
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
     * Releases both locks, so the full lock taken by wakeDevice is held only until the screen
     * first resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /**
     * Turns the screen on, disables the lock screen so the call shows over it, then rings and/or
     * vibrates according to the ringer mode.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mykeyguardLock = myKM.newKeyguardLock("TAG");
        mykeyguardLock.disableKeyguard();

        // Sixty steps of 1500 ms alternate between 1.5 s off and 1.5 s on. A repeat index of 1
        // loops from the second step, so vibration runs until v.cancel is called.
        long[] pattern = new long[60];
        for (int i = 0; i < 60; i++) {
            pattern[i] = 1500;
        }
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (am.getRingerMode()) {

            // Silent mode neither rings nor vibrates.
            case AudioManager.RINGER_MODE_SILENT:

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    // Vibration is on unless the stored setting is something other than "ON"; an
                    // unset value counts as "ON".
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Normal mode starts the looping ringtone and, when enabled, the vibration as well.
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
     * super is not called, so Back does not close the screen; it only silences the ring and
     * vibration and stops the countdown.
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

    /**
     * checkCallingOrSelfPermission covers this app's own grants.
     */
    private boolean checkPermission(String permission) {
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
        // The closed screen gives back what it took: its timer, the wake lock of the last pause,
        // the lock screen, the normal audio routing and both players.
        customHandler.removeCallbacks(updateTimerThread);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        mykeyguardLock.reenableKeyguard();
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
     * Stops and releases the ringtone only while it plays; the catch absorbs errors from a player
     * that was already released.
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
