/*
 * Shows a simulated incoming call screen that rings, vibrates, wakes the device and dismisses the
 * lock screen, then lets the user answer or reject it, or lets it time out. onCreate reads the
 * settings from the "fakecall" preferences, prepares two looping media players, creates and takes
 * wake locks, writes a call-log row and starts a 50 second countdown. Answering silences the ring,
 * plays the caller audio and starts a runnable that shows an mm:ss timer until the saved talk time
 * is reached. If the countdown runs out, the screen closes and posts a missed call notification.
 * onPause, onDestroy and the two stop methods give back the players, locks and audio mode that
 * onCreate and wakeDevice set up.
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

public class Note4Activity extends AppCompatActivity  {

    RelativeLayout ImageLayout, AnswerLayout,RejectMessageLayout, ImageLayout1,CallLayout;
    LinearLayout  ParentLayout;
    ImageView imageView2, imageView, imageView1, speakerimage,RingingImageview;
    TextView answerCall, rejectCall, timer, textView1;
    Vibrator v;
    LinearLayout EndCallLayout,SpeakerLayout;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    private String networkCarrier;
    /**
     * mp is the ringtone played while ringing and mp1 the caller audio played after answering.
     * Both stay null unless READ_EXTERNAL_STORAGE was granted in onCreate, and every use checks
     * for null.
     */
    private MediaPlayer mp,mp1;
    SharedPreferences sharedpreferences;

    private AudioManager amAudioManager;
    /**
     * startTime is set when the call is answered. timeSwapBuff is only read, so updatedTime always
     * equals timeInMilliseconds.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Set on every tick and cleared on finish, so only a countdown that has ticked is cancelled on
     * answer or pause.
     */
    Boolean isRunning = false;
    /**
     * mypreference names the preference file, and the strings below are used as its keys.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";

    /**
     * True when the screen was off as the activity was created. The first onPause then stops
     * nothing, because that pause comes from the screen turning on rather than from the user
     * leaving.
     */
    Boolean isScreenoff = false;

    /**
     * Seconds of talk after answering before the screen closes.
     */
    int callduration = 15;


    /**
     * 50000 ms in 1000 ms steps: an unanswered call rings for 50 seconds. After one second the log
     * shows 49 seconds remaining.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
            isRunning = true;

        }

        @Override
        public void onFinish() {
            // finish only asks for the activity to close, so the notification below is still
            // posted from this method.
            Note4Activity.this.finish();
            generateNotification();
            isRunning = false;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_note4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without this permission neither player is created, and the ring and caller audio are
        // skipped.
        if(checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

            // The default ringtone is the fallback for both players when no URI is saved or the
            // saved one fails to load.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    // The stream type is set before setDataSource and prepare, while the player
                    // can still accept it.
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
            // Communication mode stays on while ringing and is switched back to MODE_NORMAL in
            // onDestroy.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // calleruri holds the audio heard once the call is answered. A blank value gives the
            // default ringtone instead.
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
        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        try {
            // getInt throws if talktime was stored under another type. In that case 15 seconds is
            // used. A missing key gives 15 as well.
            callduration = sharedpreferences.getInt(talktime, 15);
        }catch(Exception e){
            e.printStackTrace();
            callduration = 15;
        }
        // createWakeLocks has to come first, since wakeDevice acquires fullWakeLock. wakeDevice
        // also relies on mp, v and sharedpreferences set above.
        createWakeLocks();
        wakeDevice();

        TextView fakeName = (TextView) findViewById(R.id.chosenfakename);
        TextView fakeNumber = (TextView) findViewById(R.id.chosenfakenumber);
        timer = (TextView) findViewById(R.id.timer);
        textView1 = (TextView) findViewById(R.id.textView1);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
        RejectMessageLayout = (RelativeLayout) findViewById(R.id.RejectMessageLayout);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        AnswerLayout = (RelativeLayout) findViewById(R.id.AnswerLayout);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
        ImageLayout1 = (RelativeLayout) findViewById(R.id.ImageLayout1);
        ImageLayout = (RelativeLayout) findViewById(R.id.ImageLayout);
        answerCall = (TextView) findViewById(R.id.answercall);
        rejectCall = (TextView) findViewById(R.id.rejectcall);
        imageView2 = (ImageView)findViewById(R.id.imageView2);
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        RingingImageview = (ImageView) findViewById(R.id.RingingImageview);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);

        // With a saved image, ImageLayout shows it and ImageLayout1 is hidden. If loading throws,
        // the layouts are switched back. Without a saved image both keep the visibility they have
        // in the layout.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                ImageLayout.setVisibility(View.VISIBLE);
                ImageLayout1.setVisibility(View.GONE);
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            }catch(Exception e){
                e.printStackTrace();
                ImageLayout.setVisibility(View.GONE);
                ImageLayout1.setVisibility(View.VISIBLE);
            }
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = tm.getNetworkOperatorName();
        // Both come from the starting intent's extras and are null when absent. A null text is
        // shown as empty.
        String callNumber = getContactNumber();
        String callName = getContactName();
        // Logs the fake call as an incoming call of zero length. The number is null when the
        // starting intent carried no myfakenumber extra.
        insertPlaceholderCall(getContentResolver(), getContactNumber());
        // The 50 second unanswered window starts here.
        countDownTimer.start();

        // Each background must be an AnimationDrawable, or the cast throws. Each animation is
        // started at once.
        imageView.setBackgroundResource(R.drawable.samsungs4_answer);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();

        imageView2.setBackgroundResource(R.drawable.samsungs4_reject);
        AnimationDrawable frameAnimation1 = (AnimationDrawable) imageView2.getBackground();
        frameAnimation1.start();

        RingingImageview.setBackgroundResource(R.drawable.call_dialing_animation);
        AnimationDrawable frameAnimation2 = (AnimationDrawable) RingingImageview.getBackground();
        frameAnimation2.start();

        fakeName.setText(callName);
        fakeNumber.setText(callNumber);

        // Ending a call stops only the caller audio here. onDestroy then resets the speaker and
        // audio mode.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               stopMusic1();
                Note4Activity.this.finish();

            }
        });

        // Toggles the speaker and swaps the icon to match the new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setImageResource(R.drawable.note_spearker);
                } else {
                    amAudioManager.setSpeakerphoneOn(true);
                    speakerimage.setImageResource(R.drawable.s6_speak_on);
                }
            }
        });

        // Answering is split over one touch: pressing changes the background and hides both arrow
        // images, and lifting answers the call. Returning true on ACTION_DOWN is what makes the
        // ACTION_UP arrive. Other actions return false.
        answerCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:

                        if (isRunning) {
                            countDownTimer.cancel();
                        }

                        stopMusic();
                        if (checkPermission(android.Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }

                        }
                        // After answering, the caller audio is routed for a call with the speaker
                        // off.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null) {
                            mp1.start();
                        }
                        RejectMessageLayout.setVisibility(View.GONE);
                        CallLayout.setVisibility(View.GONE);
                        AnswerLayout.setVisibility(View.VISIBLE);
                        textView1.setVisibility(View.GONE);
                        RingingImageview.setVisibility(View.GONE);
                        timer.setVisibility(View.VISIBLE);
                        // startTime is captured before the runnable is posted, so the timer starts
                        // at 00:00.
                        startTime = SystemClock.uptimeMillis();
                       customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        ParentLayout.setBackgroundResource(R.drawable.s5_jog_tab_left_bg_press);
                        imageView.setVisibility(View.GONE);
                        imageView2.setVisibility(View.GONE);
                        return true;
                }
                return false;
            }
        });

        // Cancelling the countdown stops its onFinish from posting a missed call notification
        // after a reject.
        rejectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusic();
                Note4Activity.this.finish();
                if (checkPermission(android.Manifest.permission.VIBRATE)) {
                    if (v.hasVibrator()) {
                        v.cancel();
                    }
                }
                countDownTimer.cancel();
            }
        });
    }
    /**
     * Elapsed time since answering is split into minutes and seconds. For 75400 ms, secs is 75,
     * mins is 1 and secs becomes 15, so "01:15" is shown.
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

            // The whole elapsed seconds are compared, so the call ends when they equal
            // callduration: 15 ends at 00:15 and 75 at 01:15.
            if(mins * 60 + secs==callduration){
                Note4Activity.this.finish();
            }


            // Reposts itself with no delay, so it runs over and over on the main thread until
            // onDestroy removes it. That is why every whole second is seen by the check above.
            customHandler.postDelayed(this, 0);
        }

    };
    /**
     * Returns the "myfakenumber" extra, or null when the intent has no extras or no such key.
     */
    private String getContactNumber() {
        String num = null;

        Intent myIntent = getIntent();
        Bundle mIntent = myIntent.getExtras();
        if (mIntent != null) {
            num = mIntent.getString("myfakenumber");
        }
        return num;

    }

    /**
     * Returns the "myfakename" extra, or null in the same cases as getContactNumber.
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
     * The notification opens a call log view when tapped and cancels itself. It flashes red 1.5 s
     * on and 1.5 s off. A missing name or number shows as "null" in the text. With id 0, each new
     * missed call replaces the previous notification. The request code is the current time cut to
     * an int.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);

        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, n.build());
    }

    /**
     * Builds a new, unread incoming row stamped with the current time and empty cached name and
     * label. The row is written only when WRITE_CALL_LOG is granted; otherwise nothing happens and
     * nothing is reported.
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
     * Screen state is read before any lock is taken. The full lock with ACQUIRE_CAUSES_WAKEUP
     * turns the screen on when acquired, and the partial lock keeps the CPU running during a
     * pause.
     */
    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        fullWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }


    /**
     * When the screen was on at creation, any pause stops the countdown, ring, caller audio and
     * vibration and stores currentrunnning as 0. When it was off, only the flag is cleared, so the
     * next pause does the stopping. A partial wake lock is taken on every pause.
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
            if (checkPermission(android.Manifest.permission.VIBRATE)) {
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
     * Releases the full lock taken in wakeDevice once the screen is showing, and any partial lock
     * from the last pause.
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
     * Takes the full wake lock and disables the keyguard, which onDestroy re-enables. The pattern
     * is 60 steps of 1500 ms. Repeating from index 1 makes it cycle 1.5 s on and 1.5 s off until
     * cancel is called.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode gives neither sound nor vibration. Vibrate mode gives vibration only. Normal
        // mode plays the ringtone and also vibrates. Vibration needs vibratemode to be "ON", which
        // is also the default when the key is missing.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:

                try {
                    // getString throws if vibratemode was stored as another type. The exception is
                    // caught, so there is simply no vibration.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(android.Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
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
     * super is not called, so Back does not close the screen. It only silences the ring and
     * vibration and cancels the countdown, and no missed call notification follows.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if (checkPermission(android.Manifest.permission.VIBRATE)) {
            if (v.hasVibrator()) {

                v.cancel();
            }
        }

    }

    /**
     * For this app's own process this reports whether the permission is granted to the app.
     */
    private boolean checkPermission(String permission) {
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * currentrunnning is written as 0 here as well as in onPause, so it is 0 however the screen
     * closes.
     */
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
     * The player is stopped and released only while it is playing. Any exception, such as one from
     * a player already released, is printed and ignored.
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

    /**
     * The speaker is switched on before the caller audio is stopped. The player is handled the
     * same way as in stopMusic.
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
}
