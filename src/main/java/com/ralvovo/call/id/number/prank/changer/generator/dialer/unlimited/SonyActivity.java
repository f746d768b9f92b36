/*
 * Shows a full-screen simulated incoming call for a name and number passed as intent extras,
 * ringing and vibrating according to the device ringer mode and the "fakecall" preferences.
 * onCreate prepares two looping players, one for ringing and one played after answering, then
 * wakes the device, writes an incoming entry into the call log and starts a 50-second countdown.
 * Answering stops the ringing, starts the second player and a talk timer that closes the screen
 * after callduration seconds. Declining closes the screen at once, while an unanswered countdown
 * closes it and posts a missed-call notification. The lifecycle methods share the wake locks, the
 * keyguard lock, the audio mode and the currentrunnning flag.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SonyActivity extends AppCompatActivity {
    TextView nameTV, incomingTV, numberTV, timer;
    ImageView photoIV, sony_speaker_off, sony_answer, sony_decline;
    /**
     * fullWakeLock is taken in wakeDevice during onCreate and dropped in onResume; partialWakeLock
     * is taken on each pause and dropped in onResume or onDestroy.
     */
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    private MediaPlayer mp, mp1;
    Vibrator v;
    RelativeLayout sony_answer_layout, sony_handle;
    LinearLayout sony_endcall_layout,sony_endcall;
    LinearLayout SpeakerLayout;
    /**
     * startTime is the uptime at which the call was answered. timeSwapBuff is never changed here
     * and stays 0, so updatedTime equals the elapsed time since answering.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
     /**
      * Set true on each countdown tick and false when the countdown finishes; answering checks it
      * before cancelling.
      */
     Boolean isRunning = false;
    /**
     * mypreference names the preferences file, and the other strings are keys read from it;
     * currentrunnning is only ever written, and always as 0.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * True when the screen was off as the activity was created; the first onPause then skips
     * stopping the sound and clears it.
     */
    Boolean isScreenoff=false;
    /**
     * Seconds of simulated talk after answering before the screen closes; read from talktime.
     */
    int callduration=15;
    SharedPreferences sharedpreferences;
    private AudioManager amAudioManager;

    /**
     * 50000 ms with 1000 ms ticks. Unless it is cancelled by answering, declining, back or a pause
     * with the screen on, it closes the screen and reports a missed call.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            isRunning=true;
        }
        @Override
        public void onFinish() {
            // finish only schedules the close, so the notification is still posted in this same
            // call.
            finish();
            generateNotification();
            isRunning=false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sony);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);



        // All audio setup needs READ_EXTERNAL_STORAGE. Without it, mp and mp1 stay null, and each
        // later use of the players checks for null.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // A non-blank audiouri is tried as the ringing source. If parsing, setting or
            // preparing fails, the player is released and replaced with the default ringtone,
            // which MediaPlayer.create returns as null if it cannot load.
            if(!sharedpreferences.getString(audiouri,"").trim().equalsIgnoreCase("")){
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri,""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), notification);
                }
            } else{
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }
            if (mp != null) {
                mp.setLooping(true);
            }

            // Audio is put in communication mode before ringing starts.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


            // The answered-call audio comes from calleruri and falls back to the default ringtone
            // in the same way.
            if(!sharedpreferences.getString(calleruri,"").trim().equalsIgnoreCase("")){
                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri,""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp1.setDataSource(getApplicationContext(), myUri1);
                    mp1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp1.release();
                    mp1 = MediaPlayer.create(getApplicationContext(), notification);
                }
            } else{
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            }
            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mp1.setLooping(true);
            }

        }
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        try {
            // getInt returns 15 when talktime was never stored. The catch only triggers if the key
            // holds another type, which falls back to 15.
            callduration=sharedpreferences.getInt(talktime ,15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration=15;
        }

        // createWakeLocks must run before wakeDevice, which acquires fullWakeLock; wakeDevice also
        // relies on v and sharedpreferences being set above.
        createWakeLocks();
        wakeDevice();
        nameTV = findViewById(R.id.nameTV);
        numberTV = findViewById(R.id.numberTV);
        incomingTV = findViewById(R.id.incomingTV);
        timer = findViewById(R.id.timer);
        SpeakerLayout =findViewById(R.id.SpeakerLayout);

        photoIV = findViewById(R.id.photoIV);
        sony_speaker_off = findViewById(R.id.sony_speaker_off);

        sony_answer = findViewById(R.id.sony_answer);
        sony_decline = findViewById(R.id.sony_decline);

        sony_answer_layout = findViewById(R.id.sony_answer_layout);
        sony_handle = findViewById(R.id.sony_handle);
        sony_endcall = findViewById(R.id.sony_endcall);
        sony_endcall_layout = findViewById(R.id.sony_endcall_layout);

        // A blank imageuri keeps the layout's own photo; a failure to load the URI shows the
        // unknown-caller picture as the background.
        if(!sharedpreferences.getString(imageuri,"").trim().equalsIgnoreCase("")){
            try {
                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri,"").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.picture_unknown_44);
            }
        }

        // Both values may be null when the intent has no extras.
        String callNumber = getContactNumber();
        String callName = getContactName();
        // A new call-log entry is written each time this screen is created.
        insertPlaceholderCall(getContentResolver(),getContactNumber());
        countDownTimer.start();
        nameTV.setText(callName);
        numberTV.setText(callNumber);


        // End call stops the talk audio, which also turns the speaker on, then closes; onDestroy
        // turns the speaker off again.
        sony_endcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        // The icon and the speaker state are flipped together from the current speakerphone state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    sony_speaker_off.setBackgroundResource(R.drawable.sony_off);
                    amAudioManager.setSpeakerphoneOn(false);
                } else {
                    sony_speaker_off.setBackgroundResource(R.drawable.sony_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });


        // ACTION_DOWN returns true so that this view goes on to receive ACTION_UP; answering
        // happens on release. The countdown is cancelled first, so no missed-call notification
        // follows.
        sony_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(isRunning){
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        if(checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
                            v.cancel();
                        }
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if(mp1!=null)
                            mp1.start();
                        countDownTimer.cancel();
                        sony_answer_layout.setVisibility(View.GONE);
                        sony_handle.setVisibility(View.GONE);
                        incomingTV.setVisibility(View.GONE);
                        sony_endcall_layout.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);
                        // The timer runnable measures from this moment, and posting it with no
                        // delay shows 00:00 at once.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                return false;
            }
        });

        // Pressing only relabels the call state to "End Call". Releasing stops the ringing,
        // cancels the countdown, so no missed call is reported, and closes the screen.
        sony_decline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        incomingTV.setText("End Call");
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        if(checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
                            v.cancel();
                        }
                        return true;
                }
                return false;
            }
        });
    }
    /**
     * The speaker is switched on before mp1 is checked. mp1 is stopped and released only if it is
     * playing, and the field keeps its reference.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1 != null && mp1.isPlaying()) {
                mp1.stop();
                mp1.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "myfakenumber" extra, or null when the intent carries no extras.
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

    /**
     * Returns the "myfakename" extra, or null when the intent carries no extras.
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
     * Tapping the notification opens a view of the call log. The request code comes from the
     * current time, and the notification id is always 0, so a later missed call replaces an
     * earlier one. A null name or number is shown as the text "null".
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
        Notification n  = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);
    }

    /**
     * Builds an incoming, new, zero-duration entry stamped with the current time and with an empty
     * cached name and label. It is inserted only when WRITE_CALL_LOG is granted; otherwise nothing
     * is written.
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
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }
    /**
     * Records whether the screen was off at creation and only creates the two locks; neither is
     * acquired here.
     */
    protected void createWakeLocks(){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(!pm.isScreenOn())
            isScreenoff=true;
        fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }
    /**
     * With the screen on, a pause silences everything and resets currentrunnning to 0 but leaves
     * the screen open. A pause taken while isScreenoff is set only clears the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(!isScreenoff){
            if(isRunning){
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();
            if(checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
                v.cancel();
            }
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning,0);
            editor.commit();
        } else {
            isScreenoff = false;
        }
        // A partial wake lock is taken on every pause and is released in onResume, or in
        // onDestroy, if it is held.
        partialWakeLock.acquire();
    }
    /**
     * Releasing both locks here means the full wake lock from wakeDevice is held only from
     * onCreate until the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(fullWakeLock.isHeld()){
            fullWakeLock.release();
        }
        if(partialWakeLock.isHeld()){
            partialWakeLock.release();
        }
    }

    /**
     * The full wake lock, with ACQUIRE_CAUSES_WAKEUP, turns the screen on, and kl is kept so that
     * onDestroy can re-enable the lock screen. In vibrate(pattern, 1), even entries wait and odd
     * entries vibrate, and repeating from index 1 gives 1500 ms on and 1500 ms off until cancel.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        // Vibration pattern: 60 steps of 1500 ms each
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500L;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In vibrate mode the device only vibrates, and in normal mode it rings and vibrates. In
        // silent or any other mode it does neither. vibratemode defaults to "ON".
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if (sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON") && checkPermission(Manifest.permission.VIBRATE)) {
                        v.vibrate(pattern, 1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if(mp!=null)
                    mp.start();
                try {
                    if (sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON") && checkPermission(Manifest.permission.VIBRATE)) {
                        v.vibrate(pattern, 1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Uses checkCallingOrSelfPermission, so a permission granted to this app counts.
     */
    private boolean checkPermission(String mypermission) {
        int resultPermission = checkCallingOrSelfPermission(mypermission);
        return resultPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * super is not called, so back silences the ringing, the countdown and the vibration but does
     * not close the screen.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if(checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
            v.cancel();
        }
    }

    /**
     * Reposts itself with no delay until onDestroy removes it. For updatedTime 75300 ms, secs is
     * 75, mins is 1 and secs becomes 15, so the text shows "01:15".
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;


            timer.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs) );
            // The whole elapsed seconds are compared; with callduration 15 it is true at 00:15,
            // and with 75 at 01:15.
            if(mins * 60 + secs==callduration){
                finish();
            }
            customHandler.postDelayed(this, 0);
        }
    };
    /**
     * currentrunnning is reset to 0 whichever way the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning,0);
        editor.commit();
        // The closed screen gives back what it took: its timer, the wake lock of the last pause,
        // the lock screen, the normal audio routing and both players.
        customHandler.removeCallbacks(updateTimerThread);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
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
     * mp is stopped and released only if it is playing; a prepared player that never started is
     * left for onDestroy to release.
     */
    private void stopMusic() {
        try {
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
