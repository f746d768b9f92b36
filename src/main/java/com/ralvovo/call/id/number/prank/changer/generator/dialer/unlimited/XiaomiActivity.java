/*
 * Simulates an incoming phone call on a full screen. On create it reads the caller name and number
 * from the launching intent and its settings from the "fakecall" preferences. It then prepares a
 * looping ringtone player and a second looping player for the answered call, wakes the screen,
 * disables the keyguard, rings or vibrates according to the ringer mode, and writes an incoming
 * entry into the call log. A 50-second countdown ends in a missed-call notification unless answer,
 * reject or back cancels it. Answering swaps in the in-call layout and starts a handler loop that
 * shows an mm:ss timer and closes the screen at the configured talk time.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * All call state lives in fields shared by the lifecycle methods, the touch listeners, the
 * countdown and the timer runnable. The players, wake locks and keyguard lock created during
 * onCreate are given back in onPause, onResume or onDestroy.
 */
public class XiaomiActivity extends AppCompatActivity {
    RelativeLayout AnswerLayout;
    /**
     * Uptime in milliseconds at the moment the call is answered. The timer measures from here, so
     * time the device spends in deep sleep is not counted.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    ImageView backg;
    /**
     * Set true by the countdown's ticks and false when it finishes. Answer and pause check it
     * before cancelling the countdown.
     */
    Boolean isRunning = false;

    TextView nameTV, numberTV;
    ImageView photoIV,SpeakerLayout;

    ImageView receive,reject,end_call;
    private AudioManager amAudioManager;
    /**
     * Name of the private preferences file that holds every setting read here, keyed by the string
     * fields below.
     */
    public String mypreference = "fakecall";
    Vibrator v;
    TextView timer;
    private MediaPlayer mp,mp1;
    public String imageuri = "imageuri";
    PowerManager.WakeLock fullWakeLock;
    public String audiouri = "audiouri",calleruri = "calleruri";
    /**
     * This key is set to 0 on destroy, and on pause unless the screen was off when the activity
     * was created.
     */
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * True when the screen was off as this activity was created. The first onPause after that only
     * clears the flag and skips its teardown, so later pauses tear down normally.
     */
    Boolean isScreenoff = false;
    SharedPreferences sharedpreferences;
    /**
     * Talk time in seconds after which an answered call closes itself. It is replaced from
     * preferences in onCreate.
     */
    int callduration = 15;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    //rings for 50 seconds, then closes and posts a missed call notification
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        // Ticks every second during the 50 seconds but only marks the countdown as active.
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }
        // Reached only when nobody answered, rejected or pressed back within 50 seconds. The
        // screen closes and the missed-call notification is posted.
        public void onFinish() {
            finish();
            generateNotification();
            isRunning = false;
        }
    };

    /**
     * Runs on the main thread through customHandler. It is first posted when the call is answered
     * and is removed in onDestroy.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Elapsed time since answering. For example, startTime 10000 and uptime 72500 give
            // 62500 ms, shown as "01:02".
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // secs has already been reduced modulo 60 for the display, so the whole elapsed
            // seconds are compared. For example, updatedTime 75000 gives 75 s, shown as
            // "01:15", and matches a callduration of 75.
            if (mins * 60 + secs == callduration)
            {

                // finish only starts teardown. The rescheduling below goes on until onDestroy
                // removes the runnable.
                finish();
            }

            // A zero delay requeues the runnable at once, so the display is recomputed as often as
            // the main looper allows rather than once a second. This lets the equality check above
            // see every whole second.
            customHandler.postDelayed(this, 0);
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaomi);

        // Keeps the display lit for as long as the call screen is shown, apart from any wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        // Both players are built only when external storage can be read. Without that permission
        // mp and mp1 stay null, and every later use of them is guarded by a null check.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // A blank or missing audiouri setting falls back to the system default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    // prepare is synchronous, so a bad or unreadable URI fails here and drops into
                    // the catch.
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The half-built player is released before it is replaced with one for the
                    // default ringtone. MediaPlayer.create returns null if that fails too.
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), notification);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }

            if (mp!=null) {
                mp.setLooping(true);
            }

            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


            // The same fallback to the default ringtone applies to the caller audio that plays
            // after answering.
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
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
            } else {
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            }

            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }

        }

        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // A missing talktime key yields 15. A stored value of another type throws and falls
            // back to 15 too.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // The wake locks must exist before wakeDevice acquires the full one. onPause and onResume
        // also use both without null checks.
        createWakeLocks();
        wakeDevice();

        receive = (ImageView) findViewById(R.id.receive);
        reject = (ImageView) findViewById(R.id.reject);

        photoIV = (ImageView) findViewById(R.id.photoIV);
        end_call = (ImageView) findViewById(R.id.end_call);
        backg = (ImageView) findViewById(R.id.backg);
        SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        timer = (TextView) findViewById(R.id.timer);
        AnswerLayout = (RelativeLayout) findViewById(R.id.AnswerLayout);
        // The caller photo is hidden when no image is stored or when showing the stored URI
        // throws.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(
                        imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setVisibility(View.INVISIBLE);
            }
        } else
            photoIV.setVisibility(View.INVISIBLE);

        // Both values are null when the intent has no extras. TextView then shows empty text.
        String callNumber = getContactNumber();
        String callName  = getContactName();
        // The entry is written as an incoming call with zero duration when the screen opens,
        // before the user answers or rejects.
        insertPlaceholderCall(getContentResolver(), getContactNumber());
        // The countdown runs only while the call rings. Answering, rejecting and back each cancel
        // it.
        countDownTimer.start();
        nameTV.setText(callName);
        numberTV.setText(callNumber);

        // Ending an answered call stops the caller audio and closes the screen. onDestroy then
        // stops the timer runnable.
        end_call.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               stopMusic1();
                                               finish();
                                           }
                                       }
        );

        // Toggles speaker output for the caller audio that plays during the answered call.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (amAudioManager.isSpeakerphoneOn())
                                               {
                                                   amAudioManager.setSpeakerphoneOn(false);
                                               }
                                               else {
                                                   amAudioManager.setSpeakerphoneOn(true);
                                               }
                                           }
                                       }
        );

        // Returning true on ACTION_DOWN keeps this view receiving the gesture, so ACTION_UP
        // arrives. Any other action returns false.
        receive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        if(isRunning)
                            countDownTimer.cancel();

                       stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator())
                            v.cancel();
                        // Routes audio to the earpiece in communication mode before the caller
                        // audio starts, as in a real answered call.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1!=null)
                            mp1.start();
                        countDownTimer.cancel();
                        receive.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        backg.setBackgroundResource(R.drawable.xiaomi_bg);
                        AnswerLayout.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);


                        // Timer zero point. Together with the immediate post below, the display
                        // starts at "00:00".
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                        return true;
                    }
                }
                return false;
            }
        });

        // Rejecting cancels the countdown before it can post the missed-call notification, then
        // closes the screen.
        reject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator())
                            v.cancel();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Checks the app's own grant and returns true only for PERMISSION_GRANTED.
     */
    private boolean checkPermission(String strPermission){
        int result = this.checkCallingOrSelfPermission(strPermission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns the speaker back on and stops the caller audio. As in stopMusic, a player that is not
     * playing is left for onDestroy.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1!=null) {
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
     * Reads the myfakenumber extra from the launching intent. The result is null when there are no
     * extras or the key is absent.
     */
    private String getContactNumber()
    {
        String contact = null;
        Intent myIntent = getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {
            contact = mIntent.getString("myfakenumber");
        }
       return contact;
    }
    /**
     * Reads the myfakename extra the same way, so it is also null when the extra is missing.
     */
    private String getContactName()
    {
        String contactName = null;
        Intent myIntent = getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {
            contactName = mIntent.getString("myfakename");
        }
        return contactName;
    }
    /**
     * Posts a missed-call notification whose tap opens the call log view. The request code is the
     * current time truncated to int, so each pending intent differs. The fixed notification id 0
     * makes a new missed call replace the previous notification.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void generateNotification(){
        Intent intent1 = new Intent();
        intent1.setAction(Intent.ACTION_VIEW);
        intent1.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent1, 0);
        Notification.Builder n  = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName()+" "+getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);


        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, n.build());
    }

    /**
     * Adds a new, unread incoming call of zero length for the given number to the system call log,
     * stamped with the current time. Without WRITE_CALL_LOG permission the insert is skipped
     * silently.
     */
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
     * Records whether the screen was off before this screen woke it. It then creates, without
     * acquiring, two wake locks: a full one that also turns the screen on, and a partial one that
     * keeps the CPU running.
     */
    protected void createWakeLocks(){
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(!powerManager.isScreenOn())
        {
            isScreenoff = true;
        }
        fullWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * Leaving a call that was started with the screen on stops the ringing, the vibration and the
     * caller audio, and cancels the countdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(!isScreenoff){
            if (isRunning)
                countDownTimer.cancel();
            stopMusic();
            stopMusic1();
            if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator())
                v.cancel();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();
        }
        else
        {
            isScreenoff = false;
        }
        // The partial lock is taken on every pause, so the CPU keeps running timers while the
        // activity is in the background. onResume or onDestroy releases it.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full lock from wakeDevice is released on the first resume, once the screen is on.
        // FLAG_KEEP_SCREEN_ON keeps it lit from then on.
        if(fullWakeLock.isHeld())
        {
            fullWakeLock.release();
        }
        if(partialWakeLock.isHeld())
        {
            partialWakeLock.release();
        }
    }

    /**
     * Turns the screen on and dismisses the keyguard until onDestroy re-enables it. It then rings
     * as the ringer mode allows: nothing in silent mode, vibration only in vibrate mode, and
     * ringtone plus vibration in normal mode.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();

        // Sixty equal 1500 ms entries alternate off and on periods. Repeat index 1 loops from the
        // second entry, so the device vibrates 1.5 s on, 1.5 s off until cancelled.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    // Vibration is on unless the vibratemode setting holds something other than
                    // ON, with case ignored.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
                        if (checkPermission(Manifest.permission.VIBRATE))
                            v.vibrate(pattern, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (mp!=null)
                    mp.start();
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
                        if (checkPermission(Manifest.permission.VIBRATE))
                            v.vibrate(pattern, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Back silences the ringtone and cancels the countdown. It does not call super, so the screen
     * stays open and no missed-call notification follows.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator())
            v.cancel();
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
        // kl is set by wakeDevice during onCreate, so it is not null here.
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
     * Silences the ringtone player. Exceptions from a player in an invalid state are printed and
     * ignored.
     */
    private void stopMusic()
    {
        try {
            if (mp!=null) {
                // The player is stopped and released only while it is playing. A prepared but idle
                // player stays allocated until onDestroy.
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
