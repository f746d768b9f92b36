/*
 * Shows a simulated incoming-call screen that rings and vibrates according to stored preferences.
 * When the answer control is released, it plays a recorded voice and runs a call timer; when the
 * reject control is released, the screen closes. onCreate reads the "fakecall" preferences, wakes
 * the device through createWakeLocks and wakeDevice, writes an incoming entry to the call log, and
 * starts a countdown. If nobody answers, the countdown closes the screen and posts a missed-call
 * notification. The caller name and number are read again from the launching intent's extras on
 * every getContactName and getContactNumber call. The lifecycle methods share the two players, the
 * vibrator, the wake locks and the keyguard lock, which onPause silences and onDestroy gives back.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SamsungS3Activity extends AppCompatActivity {
    TextView textView1;
    TextView timer;
    /**
     * Uptime in milliseconds at which the answer control was released; the timer runnable
     * subtracts it from the current uptime to get the elapsed call time.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    LinearLayout EndCallLayout, SpeakerLayout, ParentLayout, Linearlayout;
    RelativeLayout ImageLayout,CallParentLayout,AnswerParentLayout, ImageLayout1,ImageLayout2, ImageLayout3,CallLayout, AnswerLayout;
    ImageView imageView2,imageView1;
    TextView answerCall, rejectCall;
    ImageView gs3_red_0,gs3_blue_0,speakerimage,callimageview,RingingImageview;
    private AudioManager amAudioManager;
    /**
     * mp is the ringtone player and mp1 the voice played after answering. Each stays null without
     * storage read permission, and each may also be null if the default-ringtone fallback fails to
     * load.
     */
    private MediaPlayer mp,mp1;
    Vibrator v;
    private String networkCarrier;
    /**
     * Set true on every countdown tick and false when the countdown finishes; the answer handler
     * and onPause check it before cancelling.
     */
    Boolean isRunning = false;
    /**
     * True when the screen was off as the wake locks were created; the next onPause clears it
     * instead of stopping sound and vibration.
     */
    Boolean isScreenoff = false;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preference file, followed by the keys read from it; currentrunnning is only ever
     * written, as 0, on pause and destroy.
     */
    public String mypreference = "fakecall";
    public String imageuri="imageuri";
    public String audiouri="audiouri";
    public String calleruri="calleruri";
    public String currentrunnning="currentrunnning";
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    PowerManager.WakeLock fullWakeLock;
    public String talktime="talktime";
    public String vibratemode="vibratemode";
    /**
     * Talk time in seconds after answering, read from the talktime preference; the running timer
     * closes the screen when the elapsed whole seconds equal it.
     */
    int callduration=15;
    /**
     * Runs for 50000 ms with 1000 ms ticks. Unless the answer, reject, back or pause path cancels
     * it, onFinish closes the screen after about 50 seconds and posts the missed-call
     * notification.
     */
    CountDownTimer countDownTimer= new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
            isRunning = true;
        }

        public void onFinish() {
            finish();
            generateNotification();
            isRunning = false;
        }
    };

    /**
     * Elapsed time since answering, shown as mm:ss. For 75000 ms elapsed, secs becomes 75, mins 1
     * and secs 15, so the text reads "01:15". The runnable keeps re-posting itself until onDestroy
     * removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText(""+String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The whole elapsed seconds are compared, so a callduration of a minute or more
            // matches too.
            if (mins * 60 + secs==callduration){
                finish();
            }
            // Re-posting with zero delay queues the runnable again at once, so the text is
            // refreshed as often as the main thread allows rather than once a second.
            customHandler.postDelayed(this, 0);
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsungs3);
        // Keeps the screen lit while this activity is visible, even after onResume releases the
        // full wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        amAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // All sound setup depends on storage read permission. Without it, mp and mp1 stay null,
        // and every later use of them checks for null first.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank or whitespace-only stored URI skips the custom file and goes straight to the
            // default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello","myUri1: "+myUri1);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure while loading the custom sound, the half-built player is
                    // released and replaced by one for the default ringtone.
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), notification);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }
            if(mp!=null){
                // Looping keeps the ring going until stopMusic, the answer path or onDestroy stops
                // it.
                mp.setLooping(true);
            }
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    Log.e("Hello","myUri1: "+myUri1);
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
                // The voice is looped on the music stream, so a short recording repeats for the
                // whole talk time.
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }
        }
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // A missing key yields 15. A value stored under a different type makes getInt throw,
            // which falls back to 15.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // createWakeLocks has to run first, because wakeDevice acquires the full wake lock it
        // creates. wakeDevice also needs the vibrator and preferences set above.
        createWakeLocks();
        wakeDevice();
        TextView fakeName = (TextView) findViewById(R.id.chosenfakename);
        TextView fakeNumber = (TextView) findViewById(R.id.chosenfakenumber);
        TextView fakeName1 = (TextView) findViewById(R.id.chosenfakename1);
        TextView fakeNumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        timer = (TextView) findViewById(R.id.timer);
        textView1=(TextView) findViewById(R.id.textView1);
        EndCallLayout=(LinearLayout)findViewById(R.id.EndCallLayout);
        SpeakerLayout=(LinearLayout)findViewById(R.id.SpeakerLayout);
        ParentLayout=(LinearLayout)findViewById(R.id.ParentLayout);
        Linearlayout=(LinearLayout)findViewById(R.id.Linearlayout);
        ImageLayout2=(RelativeLayout) findViewById(R.id.ImageLayout2);
        ImageLayout3=(RelativeLayout) findViewById(R.id.ImageLayout3);
        AnswerLayout=(RelativeLayout) findViewById(R.id.AnswerLayout);
        CallLayout=(RelativeLayout) findViewById(R.id.CallLayout);
        ImageLayout1=(RelativeLayout) findViewById(R.id.ImageLayout1);
        ImageLayout=(RelativeLayout) findViewById(R.id.ImageLayout);
        CallParentLayout=(RelativeLayout) findViewById(R.id.CallParentLayout);
        AnswerParentLayout=(RelativeLayout) findViewById(R.id.AnswerParentLayout);
        answerCall=(TextView) findViewById(R.id.answercall);
        rejectCall=(TextView) findViewById(R.id.rejectcall);
        imageView2=(ImageView) findViewById(R.id.imageView2);
        imageView1=(ImageView) findViewById(R.id.imageView1);
        callimageview=(ImageView) findViewById(R.id.callimageview);
        RingingImageview=(ImageView) findViewById(R.id.RingingImageview);
        gs3_red_0=(ImageView) findViewById(R.id.gs3_red_0);
        gs3_blue_0=(ImageView) findViewById(R.id.gs3_blue_0);
        speakerimage=(ImageView) findViewById(R.id.speakerimage);
        // The frame animations on the reject and answer controls start as soon as the screen is
        // built.
        gs3_red_0.setBackgroundResource(R.drawable.samsungs3_reject_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) gs3_red_0.getBackground();
        frameAnimation.start();
        gs3_blue_0.setBackgroundResource(R.drawable.samsungs3_answer_animation);
        AnimationDrawable frameAnimation1 = (AnimationDrawable) gs3_blue_0.getBackground();
        frameAnimation1.start();
        // When a picture URI is stored, the picture containers are shown and the image is set in
        // both views. If setting it throws, the other pair of containers is shown instead. With no
        // stored URI, the visibility from the layout file is kept.
        if(!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try{
                ImageLayout.setVisibility(View.VISIBLE);
                ImageLayout1.setVisibility(View.GONE);
                ImageLayout2.setVisibility(View.VISIBLE);
                ImageLayout3.setVisibility(View.GONE);
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                imageView2.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            }catch (Exception e){
                e.printStackTrace();
                ImageLayout.setVisibility(View.GONE);
                ImageLayout1.setVisibility(View.VISIBLE);
                ImageLayout2.setVisibility(View.GONE);
                ImageLayout3.setVisibility(View.VISIBLE);
            }
        }
        callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
        AnimationDrawable frameAnimation2 = (AnimationDrawable) callimageview.getBackground();
        frameAnimation2.start();
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier=tm.getNetworkOperatorName();
        final String callNumber = getContactNumber();
        String callName = getContactName();
        // The call-log entry is written as soon as the screen opens, whether the call is later
        // answered, rejected or left to time out.
        insertPlaceholderCall(getContentResolver(),getContactNumber());
        // Starts the timeout that leads to the missed-call notification unless a handler cancels
        // it first.
        countDownTimer.start();
        fakeName.setText(callName);
        fakeNumber.setText(callNumber);
        fakeName1.setText(callName);
        fakeNumber1.setText(callNumber);
        // stopMusic1 turns the speakerphone on before the screen finishes; onDestroy then turns it
        // off again and restores normal audio mode.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the speakerphone state and swaps the button background to match the new
                // state.
                if(amAudioManager.isSpeakerphoneOn()){
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                }
                else{
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        // Returning true for ACTION_DOWN is what lets this listener go on to receive the matching
        // ACTION_UP. The press only changes the background; the release answers the call.
        answerCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
                        break;
                    // Answering stops the ring and vibration and routes audio to the earpiece in
                    // communication mode. It then starts the voice, swaps the ringing panel for
                    // the in-call panel and starts the timer from this moment.
                    case MotionEvent.ACTION_UP:
                        handled = true;
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null) {
                            mp1.start();
                        }
                        // The countdown is cancelled here regardless of isRunning, which covers a
                        // release before any tick has set the flag.
                        countDownTimer.cancel();
                        CallParentLayout.setVisibility(View.GONE);
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        break;
                }
                return handled;
            }
        });
        // The press turns the bar red. The release silences the call, cancels the countdown so no
        // missed-call notification appears, and closes the screen.
        rejectCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        Linearlayout.setBackgroundColor(Color.parseColor("#b82000"));
                        break;
                    case MotionEvent.ACTION_UP:
                        handled = true;
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        // finish only schedules the close, so the vibration cancel below still
                        // runs in this same handler call.
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        break;
                }
                return handled;
            }
        });
    }

    /**
     * Turns the speakerphone on, then stops and releases the voice player only while it is
     * playing. A player that was prepared but never started is left for onDestroy to release.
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

    /**
     * Returns the "myfakename" extra, or null when the intent has no extras or lacks that key.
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
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The request code is the current time cut to an int, so each call builds its own
        // PendingIntent. Tapping the notification opens the call-log list.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 means a later missed-call notification from this class replaces an
        // earlier one that is still shown.
        notificationManager.notify(0, n.build());
    }
    /**
     * Builds an incoming-type entry with zero duration, stamped with the current time.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        ContentValues values = new ContentValues();

        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        // NEW set to 1 marks the entry as not yet seen.
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

        Log.e("Hello","Inserting call log placeholder for " + number);

        // The values are built and logged before the check. Without WRITE_CALL_LOG the method
        // returns without inserting anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
    /**
     * Records whether the screen was off at creation and creates two wake locks without acquiring
     * them. The full lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when wakeDevice acquires
     * it, and the partial lock keeps the CPU running after a pause.
     */
    protected void createWakeLocks() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(!pm.isScreenOn()){
            isScreenoff = true;
        }
        fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }
    @Override
    protected void onPause() {
        super.onPause();
        // When the screen was off at creation, the first pause is treated as part of waking up:
        // sound and vibration keep going and only the flag is cleared. Later pauses silence
        // everything.
        if (!isScreenoff) {
            if(isRunning){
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
        // The partial wake lock is acquired on every pause and released in onResume or onDestroy
        // while it is held.
        partialWakeLock.acquire();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Releasing the full lock here means it only lasts until the activity first resumes; after
        // that, the window flag set in onCreate keeps the screen on.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }

        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /**
     * Acquires the full wake lock, disables the keyguard and starts ringing according to the
     * ringer mode. The keyguard stays disabled until onDestroy re-enables it.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        // The 60 entries of 1500 ms form a delay followed by alternating on and off spans.
        // Repeating from index 1 loops those spans, so the phone vibrates for 1.5 s and pauses for
        // 1.5 s until cancel is called.
        final long[] pattern = new long[60];
        for(int i=0; i<60; ++i) {
            pattern[i] = 1500;
        }
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In vibrate mode, the phone only vibrates, and only when the vibratemode preference is
        // "ON", which is also the default when the key is missing. Silent mode gives neither sound
        // nor vibration. Normal mode plays the ringtone and vibrates under the same preference
        // rule.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:

                try {
                    if(sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON")){
                        if(checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if(mp!=null) {
                    mp.start();
                }
                try {
                    if(sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON")){
                        if(checkPermission(Manifest.permission.VIBRATE)){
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
     * Checks whether the permission is held by this app or its caller and returns true only when
     * it has been granted.
     */
    private boolean checkPermission(String permissionName) {
        int res = this.checkCallingOrSelfPermission(permissionName);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * super is not called, so back does not close the screen. It silences the ring, stops the
     * vibration and cancels the countdown, so no missed-call notification follows.
     */
    @Override
    public void onBackPressed()
    {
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
        // currentrunnning is reset to 0 on destroy as well as on pause.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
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
     * Stops and releases the ringtone player only while it is playing; otherwise onDestroy
     * releases it.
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
