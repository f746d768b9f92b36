/*
 * Shows a simulated incoming-call screen that rings and vibrates according to the device ringer
 * mode and saved settings, wakes the device and dismisses the keyguard. The caller name and number
 * come from the launching intent's extras. The picture, ringtone, caller audio, talk time and
 * vibrate setting come from the "fakecall" shared preferences. A 50-second countdown acts as the
 * ring timeout: if nothing is pressed, the screen closes and posts a missed-call notification.
 * Answering cancels that countdown, stops the ringing, plays the caller audio and starts an mm:ss
 * timer that closes the screen at the configured talk time. Lifecycle callbacks stop the sounds,
 * drop wake locks, restore audio mode and keyguard, and write currentrunnning as 0.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HtcActivity extends AppCompatActivity {
       TextView nameTV;
    TextView numberTV;
    ImageView photoIV;
    Button wait_answer;
    Button wait_endcall,people,board,end_call;
    TextView incoming_call_text,timer;
    ImageView SpeakerLayout;
    RelativeLayout mute_layout;

    private MediaPlayer mp ,mp1;
    private AudioManager amAudioManager;
    Vibrator v;
    /**
     * startTime is set when the call is answered and is the zero point of the on-screen timer.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();

    long timeInMilliseconds = 0L;
    /**
     * timeSwapBuff is never reassigned in this class, so updatedTime equals the milliseconds since
     * answering.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Becomes true on the countdown's first tick and false when it finishes; the handlers use it
     * to decide whether a cancel is needed.
     */
    Boolean isRunning = false;
    SharedPreferences sharedpreferences;
    /**
     * Name of the private preferences file; the strings below are keys read from or written to it.
     */
    public String mypreference = "fakecall";
    public String imageuri="imageuri";
    public String audiouri="audiouri";
    public String calleruri="calleruri";
    public String currentrunnning="currentrunnning";
    public String talktime="talktime";
    public String vibratemode="vibratemode";

    /**
     * True when the screen was off at launch; it lets onPause skip its teardown once, for the
     * pause that happens while the device wakes.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in whole seconds after answering; 15 unless the talktime preference holds another
     * int.
     */
    int callduration=15;

    android.os.PowerManager.WakeLock fullWakeLock;
    android.os.PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Runs 50000 ms with 1000 ms ticks, so an unanswered call rings for at most 50 seconds.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            isRunning=true;
        }

        @Override
        public void onFinish() {
            // finish() only schedules the close, so the missed-call notification is still posted
            // after it.
            finish();
            generateNotification();
            isRunning=false;
        }
    };

    //Runs without a timer by reposting this handler at the end of the runnable
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Example: 75400 ms since answering gives secs 75, then mins 1 and secs 15, shown as
            // "01:15".
            timeInMilliseconds = (SystemClock.uptimeMillis() - startTime);
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // Compares the whole elapsed seconds with callduration. With callduration 75, the
            // screen closes when the display reads 01:15.
            if (mins * 60 + secs==callduration)
            {
                finish();
            }
            // With zero delay the runnable is queued again on every pass of the main looper, not
            // once a second. It keeps running after finish() until onDestroy removes it.
            customHandler.postDelayed(this, 0);
        }

    };

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htc);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // All audio setup depends on READ_EXTERNAL_STORAGE. Without it, mp and mp1 stay null
            // and the call makes no sound; the null checks later cope with that.
            if (checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Uri notification =      RingtoneManager. getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // A blank or missing audiouri uses the device's default ringtone instead of a
                // chosen file.
                if(!sharedpreferences.getString(audiouri,"").trim().equalsIgnoreCase(""))
                {
                    try {
                        mp = new MediaPlayer();
                        Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri,"")); // initialize Uri here
                        Log.e("Hello", "myUri1: " + myUri1);
                        // The stream type is set before prepare(), while the player is still
                        // unprepared.
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setDataSource(getApplicationContext(), myUri1);
                        mp.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Releases the partly set-up player, then falls back to the default
                        // ringtone. MediaPlayer.create returns null when it cannot play the
                        // source, hence the null checks that follow.
                        mp.release();
                        mp = MediaPlayer.create(getApplicationContext(), notification);
                    }

                }
                else
                {
                    mp = MediaPlayer.create(getApplicationContext(), notification);
                }
                if (mp != null) {
                    mp.setLooping(true);
                }
                // Audio is put in communication mode already while ringing; onDestroy restores
                // MODE_NORMAL.
                amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


            // mp1 holds the audio heard after answering, with the same fallback to the default
            // ringtone as mp.
            if(!sharedpreferences.getString(calleruri,"").trim().equalsIgnoreCase(""))
            {
                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri,"")); // initialize Uri here
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp1.setDataSource(getApplicationContext(), myUri1);
                    mp1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp1.release();
                    mp1 = MediaPlayer.create(getApplicationContext(), notification);
                }

            }
            else
            {
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            }
            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }
            }


        v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);


        // The wake locks must exist before wakeDevice, which acquires the full one.
        createWakeLocks();
        wakeDevice();

        photoIV = (ImageView)findViewById(R.id.photoIV);
        nameTV = (TextView)findViewById(R.id.nameTV);
        numberTV = (TextView)findViewById(R.id.numberTV);

        incoming_call_text = (TextView)findViewById(R.id.incoming_call_text);
        timer = (TextView)findViewById(R.id.timer);
        mute_layout=(RelativeLayout)findViewById(R.id.mute_layout);
        SpeakerLayout=(ImageView) findViewById(R.id.SpeakerLayout);
        wait_answer = (Button)findViewById(R.id.wait_answer);
        wait_endcall = (Button)findViewById(R.id.wait_endcall);
        board = (Button)findViewById(R.id.board);
        people = (Button)findViewById(R.id.people);
        end_call = (Button)findViewById(R.id.end_call);


        // A stored image URI that fails to load falls back to the default caller picture.
        if(!sharedpreferences.getString(imageuri,"").trim().equalsIgnoreCase(""))
        {
            try {
                photoIV.setImageURI( Uri.parse(sharedpreferences.getString(imageuri,"").trim()));}catch (Exception e)
            {
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.phone_default_300_htc);
            }
        }
        else
        {
            photoIV.setBackgroundResource(R.drawable.phone_default_300_htc);

        }
        String callNumber=getContactNumber();
        String callName= getContactName();

        // The call log entry is written at launch, whether or not the call is answered. It is
        // typed as incoming with duration 0, and skipped without WRITE_CALL_LOG.
        insertPlaceholderCall(getContentResolver(), getContactNumber());

          // Starts the ring timeout only after the call log entry is written.
          countDownTimer.start();

        try {
            // An unset talktime gives 15. Reading a value stored under that key with another type
            // throws, and the catch restores 15.
            callduration=sharedpreferences.getInt(talktime,15);
        }catch (Exception e)
        {
            e.printStackTrace();
            callduration=15;
        }

          nameTV.setText(callName);
        numberTV.setText(callNumber);
        end_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                  finish();

            }
        });


        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(amAudioManager.isSpeakerphoneOn())
                {
                    SpeakerLayout. setImageResource( R.drawable.speaker_on_disable_htc);
                    SpeakerLayout. setBackgroundResource(R.drawable.htc_waitcall_but_backg);
                    amAudioManager.setSpeakerphoneOn(false);
                }
                else
                {
                    SpeakerLayout. setImageResource( R.drawable.speaker_on_on);
                    SpeakerLayout.setBackgroundResource(R.drawable.htc_recive_call_but_backg_on);
                    amAudioManager.setSpeakerphoneOn(true);

                }
            }
        });

        // ACTION_DOWN returns true so the view keeps receiving the gesture; the answer happens on
        // ACTION_UP, when the finger lifts.
        wait_answer.setOnTouchListener(new View.OnTouchListener() {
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
                        if(checkPermission(android.Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        // Speaker off means the caller audio plays through the earpiece path of
                        // communication mode, until the speaker button toggles it.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1!=null) {
                            mp1.start();
                        }
                        countDownTimer.cancel();

                        // Swaps the ringing controls for the in-call controls and replaces the
                        // "incoming call" text with the timer.
                        wait_answer.setVisibility(View.GONE);
                        wait_endcall.setVisibility(View.GONE);
                        board.setVisibility(View.VISIBLE);
                        mute_layout.setVisibility(View.VISIBLE);
                        people.setVisibility(View.VISIBLE);
                        end_call.setVisibility(View.VISIBLE);

                        incoming_call_text.setVisibility(View.GONE);
                        timer.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);


                        return true;
                }
                return false;
            }
        });


        wait_endcall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                                // Declining cancels the countdown, so no missed-call notification
                                // follows, and closes the screen.
                                stopMusic();
                                countDownTimer.cancel();
                                finish();

                        if(checkPermission(android.Manifest.permission.VIBRATE)) {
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
     * Turns the speaker back on, then stops and releases mp1 only if it is playing. A player that
     * is not playing is left for onDestroy to release.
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

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }


    /**
     * Returns the "myfakenumber" extra, or null when the intent has no extras or lacks that key.
     */
    private String getContactNumber() {
        String contact = null;
        Intent myIntent = this.getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {

            contact=   mIntent.getString("myfakenumber");
        }

        return contact;
    }

    /**
     * Checks against this process or its caller, and is true only for PERMISSION_GRANTED.
     */
    private boolean checkPermission(String permission) {
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    private String getContactName() {
        String contactName = null;
        Intent myIntent = this.getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {

            contactName=   mIntent.getString("myfakename");

        }

        return contactName;
    }
    /**
     * The notification opens the system call log. The request code comes from the current time so
     * each PendingIntent is distinct. Notification id 0 means a later missed call replaces an
     * earlier one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {


        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
        Notification.Builder  n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName()+ " " +getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED,1500,1500);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, n.build());
    }

    /**
     * Writes an incoming entry with zero duration, marked new (unseen) and with empty cached name
     * and label fields. The insert happens only when WRITE_CALL_LOG is granted; the log line is
     * written either way.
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
     * Records whether the screen was off, then creates but does not acquire the locks.
     * ACQUIRE_CAUSES_WAKEUP makes the full lock turn the screen on when acquired.
     */
    protected void createWakeLocks(){
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(!powerManager.isScreenOn())
        {
            isScreenoff=true;
        }
        fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK| PowerManager.ACQUIRE_CAUSES_WAKEUP , "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");

    }
    /**
     * When the screen was on at launch, any pause ends the call: the countdown, both sounds and
     * vibration stop and currentrunnning is stored as 0. When it was off, only the flag is
     * cleared, so just that first pause is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(!isScreenoff) {
            if (isRunning) {
                countDownTimer.cancel();
            }

            stopMusic();
            stopMusic1();
            if(checkPermission(android.Manifest.permission.VIBRATE)) {
                if (v.hasVibrator()) {
                    v.cancel();
                }
            }

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();

        }
        else
        {
            isScreenoff=false;
        }
        // The partial lock keeps the CPU running while the screen is paused; onResume releases it.
        partialWakeLock.acquire();

    }
    /**
     * Once the screen is visible, both locks are released and the FLAG_KEEP_SCREEN_ON set in
     * onCreate keeps the display on.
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
    public void wakeDevice() {
        // Acquiring the full lock wakes the screen; the keyguard is disabled so the call shows
        // over the lock screen until onDestroy re-enables it.
        fullWakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();


        // Sixty 1500 ms entries. The first is the initial delay, then on and off alternate every
        // 1.5 seconds.
        long[] pattern = new long[60];

        int i;
        for(i = 0; i < 60; i++){
            pattern[i] = 1500;
        }
        AudioManager am;
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Silent mode neither rings nor vibrates. Vibrate mode only vibrates. Normal mode rings
        // with mp and also vibrates. Vibration in both modes needs the vibratemode preference,
        // "ON" by default, and the VIBRATE permission.
        switch(am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {


                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(android.Manifest.permission.VIBRATE)) {
                            // Repeat index 1 loops from the first vibration segment, not from the
                            // initial delay.
                            v.vibrate(pattern, 1);                                             //Repeats the pattern until cancelled.
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (mp != null) {
                    mp.start();
                  }
          try {

                if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                    if (checkPermission(android.Manifest.permission.VIBRATE)) {
                        v.vibrate(pattern, 1);//Repeats the pattern until cancelled.
                    }
                }
    } catch (Exception e) {
        e.printStackTrace();
    }
                break;
        }
    }
    /**
     * super is not called, so Back does not close the screen. It only silences the ringtone and
     * vibration and stops the ring timeout.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if(checkPermission(android.Manifest.permission.VIBRATE)) {
            if (v.hasVibrator()) {
                v.cancel();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears currentrunnning even when onPause already did, covering the path where its
        // teardown was skipped.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
        // The closed screen gives back what it took: its timer, the wake lock of the last pause,
        // the lock screen, the normal audio routing and both players.
        customHandler.removeCallbacks(updateTimerThread);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        keyguardLock.reenableKeyguard();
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
     * Stops and releases mp only while it is playing. A second call after release makes isPlaying
     * throw IllegalStateException, which the catch absorbs.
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
