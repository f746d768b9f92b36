/*
 * Shows a simulated incoming-call screen whose caller name and number come from the intent extras
 * "myfakenumber" and "myfakename" and whose settings come from the "fakecall" shared preferences.
 * onCreate prepares a looping ringtone player and a looping in-call player, wakes the device,
 * starts ringing or vibrating by ringer mode, writes a call-log entry and starts a 50-second
 * countdown that ends in a missed-call notification. Answering cancels the countdown, swaps the
 * layouts, plays the in-call audio and runs a mm:ss timer that closes the screen after
 * callduration seconds. Reject, end and back stop the sound, and onPause and onDestroy give back
 * players, wake locks, keyguard and audio mode.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.Manifest;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SamsungS6Activity extends AppCompatActivity {
    Vibrator vibrator;
    /**
     * Plays while ringing, looped. It is started in wakeDevice only in normal ringer mode and is
     * stopped by stopMusic.
     */
    private MediaPlayer ringtonePlayer;
    RelativeLayout AnswerParentLayout, CallParentLayout;
    /**
     * Set true on each countdown tick and false when it finishes. Answer and onPause use it to
     * decide whether the countdown needs cancelling.
     */
    Boolean isRunning = false;
    LinearLayout SpeakerLayout;
    TextView chosenfakename, chosenfakenumber, rejectcall, chosenfakenumber1, answercall;
    TextView chosenfakename1;
    ImageView imageView, imageView1, EndCallLayout, speakerimage;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock lock;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file; the strings below are keys read from or written to it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    TextView timer;
    /**
     * Uptime in milliseconds when the call was answered; updateTimerThread measures the elapsed
     * talk time from it.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    AudioManager amAudioManager;
    private String networkCarrier;
    /**
     * Plays the in-call audio after answering, looped. stopMusic1 stops it.
     */
    private MediaPlayer callPlayer;
    /**
     * True when the screen was off as the wake locks were made. The next onPause then skips
     * stopping the call and only clears this flag.
     */
    Boolean isScreenoff = false;
    /**
     * Seconds an answered call lasts before the screen closes, read from the talktime key.
     */
    int callduration = 15;

    /**
     * Runs 50 seconds with 1-second ticks. If nothing cancels it first (answer, reject, back or a
     * pause while the screen was on), onFinish closes the screen and posts the missed-call
     * notification.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_s6);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both players are built only with READ_EXTERNAL_STORAGE. Without it they stay null and
        // every later use checks for null.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank stored URI means no chosen sound, so the default ringtone is used.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    ringtonePlayer = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    ringtonePlayer.setDataSource(getApplicationContext(), myUri1);
                    ringtonePlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    ringtonePlayer.release();
                    ringtonePlayer = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            } else {
                ringtonePlayer = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }
            if (ringtonePlayer != null) {
                ringtonePlayer.setLooping(true);
            }

            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    callPlayer = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    callPlayer.setDataSource(getApplicationContext(), myUri1);
                    callPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    callPlayer.release();
                    callPlayer = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            } else {
                callPlayer = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }
            if (callPlayer != null) {
                // The in-call player is only prepared here; it starts when the call is answered.
                callPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                callPlayer.setLooping(true);
            }
        }


        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // createWakeLocks must run first because wakeDevice acquires fullWakeLock, which it
        // creates.
        createWakeLocks();
        wakeDevice();

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView = (ImageView) findViewById(R.id.imageView);
        EndCallLayout = (ImageView) findViewById(R.id.EndCallLayout);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        timer = (TextView) findViewById(R.id.timer);
        chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
        chosenfakename = (TextView) findViewById(R.id.chosenfakename);
        chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
        rejectcall = (TextView) findViewById(R.id.rejectcall);
        answercall = (TextView) findViewById(R.id.answercall);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        CallParentLayout = (RelativeLayout) findViewById(R.id.CallParentLayout);
        try {
            // getInt returns 15 when the key is absent, as the field default. The value 15 is
            // also used if the read throws, for example when the key holds a non-int value.
            callduration = sharedpreferences.getInt(talktime, 15);

        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // Both caller pictures use the stored image URI. If it is blank or cannot be set, they are
        // hidden instead.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                imageView.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                imageView.setVisibility(View.INVISIBLE);
                imageView1.setVisibility(View.INVISIBLE);
            }
        } else {
            imageView.setVisibility(View.INVISIBLE);
            imageView1.setVisibility(View.INVISIBLE);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = telephonyManager.getNetworkOperatorName();
        TextView titleBar = (TextView) findViewById(R.id.textView1);
        if (networkCarrier != null) {
            titleBar.setText("Incoming call");
        } else {
            titleBar.setText("Incoming call");
        }

        // Either value is null when the intent has no extras.
        String callNumber = getContactNumber();
        String callName = getContactName();
        // The call-log entry is written as the screen opens, before it is answered or rejected.
        insertPlaceholderCall(getContentResolver(), getContactNumber());

        countDownTimer.start();

        chosenfakename1.setText(callName);
        chosenfakename.setText(callName);
        chosenfakenumber.setText(callNumber);
        chosenfakenumber1.setText(callNumber);
        // Ends an answered call: stops the in-call audio and closes the screen; onDestroy restores
        // the audio mode.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopMusic1();
                finish();
            }
        });

        // Toggles speakerphone and shows the matching icon, using the current speakerphone state
        // as the source of truth.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setImageResource(R.drawable.s6_speak);
                } else {
                    amAudioManager.setSpeakerphoneOn(true);
                    speakerimage.setImageResource(R.drawable.s6_speak_on);
                }
            }
        });
        // ACTION_DOWN returns true so the view keeps getting the gesture; the answer happens on
        // ACTION_UP.
        answercall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Cancelling the countdown keeps onFinish from posting a missed-call
                        // notification for an answered call.
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (vibrator.hasVibrator()) {
                                vibrator.cancel();
                            }
                        }
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        // Speakerphone off sends the in-call audio to the earpiece until the user
                        // toggles it.
                        amAudioManager.setSpeakerphoneOn(false);
                        if (callPlayer != null)
                            callPlayer.start();
                        CallParentLayout.setVisibility(View.GONE);
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);
                        countDownTimer.cancel();
                        startTime = SystemClock.uptimeMillis();
                        // Starts the talk timer on the main thread right away; it reposts itself
                        // from then on.
                        customHandler.postDelayed(updateTimerThread, 0);

                        return true;
                }
                return false;
            }
        });
        // Reject stops ringing and vibration and cancels the countdown so no missed-call
        // notification follows; finish only schedules closing, so the later steps still run.
        rejectcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusic();
                finish();

                if (checkPermission(Manifest.permission.VIBRATE)) {
                    if (vibrator.hasVibrator()) {
                        vibrator.cancel();
                    }
                }
                countDownTimer.cancel();
            }
        });
    }

    /**
     * Returns the "myfakenumber" extra, or null when the intent has no extras or lacks the key.
     */
    private String getContactNumber() {
        //This is the number that called / being called
        String contact = null;
        Intent myintent = getIntent();
        Bundle extras = myintent.getExtras();
        if (extras != null) {
            contact = extras.getString("myfakenumber");
        }
        return contact;
    }

    /**
     * Returns the "myfakename" extra, or null when the intent has no extras or lacks the key.
     */
    private String getContactName() {
        //This is the name that called / being called
        String contactname = null;
        Intent myintent = getIntent();
        Bundle extras = myintent.getExtras();
        if (extras != null) {
            contactname = extras.getString("myfakename");
        }
        return contactname;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        // Tapping the notification opens a view of the call log, matched by its content type.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);

        // The request code comes from the current time, truncated to int.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
        Notification.Builder mBuilder = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each new missed-call notification replaces the previous one.
        mNotifyMgr.notify(0, mBuilder.build());
    }

    //Stops the MediaPlayer instance if it's playing
    private void stopMusic1() {
        // Speakerphone is turned on before stopping. The player is stopped and released only while
        // playing, so an unstarted callPlayer is left for onDestroy.
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (callPlayer != null) {
                if (callPlayer.isPlaying()) {
                    callPlayer.stop();
                    callPlayer.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This adds an incoming, zero-length entry dated now to the device call log. Without
     * WRITE_CALL_LOG it returns without writing anything.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        // NEW set to 1 marks the entry as unseen; the cached name and label are empty and the
        // cached number type is 0.
        ContentValues values = new ContentValues();

        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        // The values are built first, but nothing is inserted unless WRITE_CALL_LOG is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Records whether the screen was off, then creates a full lock with ACQUIRE_CAUSES_WAKEUP,
     * which turns the screen on when acquired, and a partial lock that onPause acquires to keep
     * the CPU running.
     */
    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        Log.e("Hello", "isScreenoff: " + isScreenoff);
        fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause() {
        // With the screen on at creation, any pause ends the call: countdown, both players and
        // vibration stop and currentrunnning is set to 0. With it off, the first pause only resets
        // the flag.
        super.onPause();
        if (!isScreenoff) {
            if (isRunning) {
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();
            if (checkPermission(Manifest.permission.VIBRATE)) {
                if (vibrator.hasVibrator()) {
                    vibrator.cancel();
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

    @Override
    protected void onResume() {
        super.onResume();

        // Once the screen is showing, neither lock is needed; this releases the full lock from
        // wakeDevice and the partial lock from onPause.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }

        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    public void wakeDevice() {
        // Wakes the screen and drops the keyguard. The keyguard lock is kept in a field so
        // onDestroy can re-enable it.
        fullWakeLock.acquire();

        KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        lock = manager.newKeyguardLock("TAG");
        lock.disableKeyguard();

        // Vibration patterns alternate off and on durations starting with an off delay, so 60
        // entries of 1500 ms give 1.5 s pauses and 1.5 s pulses.
        long[] pattern = new long[60];

        for (int i = 0; i < 60; i++) {
            pattern[i] = 1500;
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode only vibrates and normal mode rings and vibrates. In silent mode neither the
        // ringtone nor vibration starts.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    // vibratemode defaults to "ON"; any other stored value, ignoring case, turns
                    // vibration off. The repeat index 1 loops the pattern until vibrator.cancel.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            vibrator.vibrate(pattern, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (ringtonePlayer != null)
                    ringtonePlayer.start();
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            vibrator.vibrate(pattern, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }

    }

    @Override
    public void onBackPressed() {
        // Stops ringing, countdown and vibration but does not call super, so back leaves the
        // screen open.
        stopMusic();
        countDownTimer.cancel();
        if (checkPermission(Manifest.permission.VIBRATE)) {
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        }
    }


    //Checks for required permissions
    private boolean checkPermission(String permission) {
        // Used before loading audio, vibrating and cancelling vibration; true only when the
        // permission is granted.
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // currentrunnning is reset here as well as in onPause, so it reads 0 however the screen
        // closes.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
        // The closed screen gives back what it took: its timer, the wake lock of the last pause,
        // the lock screen, the normal audio routing and both players.
        customHandler.removeCallbacks(updateTimerThread);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        lock.reenableKeyguard();
        amAudioManager.setSpeakerphoneOn(false);
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
        }
        if (callPlayer != null) {
            callPlayer.release();
        }
    }

    //Resets the SharedPreferences values for image and audio selection
    private void ResetImageUri() {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(imageuri, "");
        editor.putString(audiouri, "");
        editor.commit();
    }

    //Stops the MediaPlayer instance if it's playing
    private void stopMusic() {
        // Stops and releases only while playing; onDestroy releases ringtonePlayer again.
        try {
            if (ringtonePlayer != null) {
                if (ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts itself with zero delay, so it runs again each pass of the main looper until
     * onDestroy removes it. Example: 75,000 ms elapsed gives secs 75, mins 1, secs 15, shown as
     * "01:15"; with callduration 15 the screen closes at "00:15".
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
            // callduration is compared with the total elapsed seconds, so a talk time of 60 or
            // more matches too.
            if (mins * 60 + secs == callduration) {
                finish();
            }
            customHandler.postDelayed(this, 0);
        }

    };
}
