/*
 * Simulates an incoming phone call on the device. When READ_EXTERNAL_STORAGE is granted, onCreate
 * prepares two looping players: a ringtone, and a tune that plays once the call is answered. It
 * then adds an incoming entry to the call log, wakes the screen, disables the keyguard and rings
 * or vibrates according to the ringer mode. A 50-second countdown finishes the screen and posts a
 * missed-call notification unless answering cancels it. Answering stops the ring, starts the tune
 * and shows an mm:ss timer that finishes the screen at the stored talk time. onPause and onResume
 * trade the wake locks, and onDestroy gives back what is still held and clears the running flag.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Android23Activity extends AppCompatActivity {
	LinearLayout EndCallLayout,SpeakerLayout;
	RelativeLayout AnswerParentLayout;
	/**
	 * Uptime base taken when the call is answered; the timer runnable measures elapsed time from
	 * it.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;

	ImageView callimageview, callimageview1,speakerimage;
	/**
	 * Both wake locks are created in createWakeLocks and must exist before wakeDevice, onPause,
	 * onResume or onDestroy touch them.
	 */
	PowerManager.WakeLock fullWakeLock ;
	PowerManager.WakeLock partialWakeLock ;
	/**
	 * Disabled in wakeDevice and re-enabled in onDestroy.
	 */
	KeyguardManager.KeyguardLock kl;

	/**
	 * Set by the countdown's ticks and cleared when it finishes; several handlers check it before
	 * cancelling the countdown.
	 */
	Boolean isRunning = false;
	TextView chosenfakename, chosenfakenumber,chosenfakename1,chosenfakenumber1,indication,answercall,
			rejectcall,timer ;
	Vibrator v;
	SharedPreferences sharedpreferences;
	/**
	 * Name of the preference file; the strings after it are keys within that file.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri= "calleruri";
	public String talktime = "talktime";
	public String currentrunnning= "currentrunnning";
	public String vibratemode = "vibratemode";
	/**
	 * Talk time in seconds, compared against the whole elapsed seconds of an answered call.
	 */
	int callduration = 15;
    /**
     * True when the screen was off at creation; it makes the next onPause skip its teardown once,
     * then resets.
     */
    Boolean isScreenoff = false;
	private AudioManager amAudioManager;
	/**
	 * mp is the ringtone and mp1 the tune played after answering; either may stay null if
	 * permission is missing or creation fails.
	 */
	private MediaPlayer mp,mp1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android23);

		// Keeps the display lit for as long as the fake call screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

		amAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		//If Permission Granted
		if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			// The default ringtone is the fallback source for both players.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			//Setting Which Music To Play
			if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase(""))
			{
				// On any failure while loading the stored audio, the partly built player is
				// released and replaced by the default ringtone; MediaPlayer.create can return
				// null, which the later null checks allow for.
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
			else {
				mp = MediaPlayer.create(getApplicationContext(), notification);
			}
			//Looping if Required
			if(mp != null)
			{
				mp.setLooping(true);
			}
			// Communication mode is set before ringing starts and again on answer; onDestroy
			// restores normal mode.
			amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			//Which Caller Tune To Play
			if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase(""))
			{
				// Same load-or-fallback pattern as the ringtone, but for the caller tune stored
				// under calleruri.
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
			else {
				mp1 = MediaPlayer.create(getApplicationContext(), notification);
			}
			//Stream And Looping For Caller Tune
			if(mp1 != null)
			{
				mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp1.setLooping(true);
			}
		}

		//Fetching Fake Name|| Fake Number
		final String callNumber = getContactNumber();
		final String callName = getContactName();

		//Enter A Call Log
		insertPlaceholderCall(this.getContentResolver(), getContactNumber());

		//AudioManager -> Vibrating Phone If Under Vibration Mode
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Sixty entries of 1500 ms alternate between waiting and vibrating; a repeat index of 1
		// loops from the second entry, so vibration continues until cancel is called.
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}

		// Must run before wakeDevice, which acquires fullWakeLock straight away.
		createWakeLocks();
		// wakeDevice already rings or vibrates according to the ringer mode, so the switch below
		// starts mp a second time in normal mode.
		wakeDevice();

		EndCallLayout = (LinearLayout)findViewById(R.id.EndCallLayout);
		AnswerParentLayout  = (RelativeLayout)findViewById(R.id.AnswerParentLayout);
		SpeakerLayout  = (LinearLayout)findViewById(R.id.SpeakerLayout);
		chosenfakename = (TextView) findViewById(R.id.chosenfakename);
		chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
		chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
		chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
		indication = (TextView) findViewById(R.id.indication);
		answercall = (TextView) findViewById(R.id.answercall);
		rejectcall = (TextView) findViewById(R.id.rejectcall);
		timer = (TextView) findViewById(R.id.timer);
		callimageview = (ImageView) findViewById(R.id.callimageview);
		callimageview1 = (ImageView) findViewById(R.id.callimageview1);
		speakerimage = (ImageView) findViewById(R.id.speakerimage);

		// An unset talktime gives 15, and so does one stored as another type.
		try {
			callduration = sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}

		//Setting Image Uri If Found Empty -> Place Animation
		if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase(""))
		{
			// The stored picture fills both image views; if loading throws, they fall back to the
			// placeholder and the animated background.
			try {
				callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
				callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
				callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
				// The cast requires that drawable resource to be an animation list.
				AnimationDrawable frameAnimation =(AnimationDrawable) callimageview.getBackground();
				frameAnimation.start();
			}
		}
		else {
			callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
			callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
			AnimationDrawable frameAnimation =(AnimationDrawable) callimageview.getBackground();
			frameAnimation.start();
		}

		// Set timer counter for 50 seconds
		countDownTimer.start();
		// Silent mode only logs, vibrate mode vibrates, and normal mode plays the ringtone.
		switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				Log.e("Hello", "Silent mode");
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				//If Permission Granted for Vibration
				if(checkPermission(Manifest.permission.VIBRATE)
						&& sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
				{
					// In vibrate mode this starts only with the vibratemode preference on.
					v.vibrate(pattern, 1);
				}
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if (mp != null) {
					mp.start();
				}
				break;
		}
		chosenfakename.setText(callName);
		chosenfakename1.setText(callName);
		chosenfakenumber.setText(callNumber);
		chosenfakenumber1.setText(callNumber);

		//End Call
		EndCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the tune; finish then leads to onDestroy, which restores the audio mode
				// and releases both players.
				stopMusic1();
				finish();
			}
		});

		//Speaker On-Off
		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the speakerphone and swaps the icon to match the new state.
				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
				} else {
					speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
					amAudioManager.setSpeakerphoneOn(true);
				}
			}
		});

		//Answer Call
		answercall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				// Only down and up are consumed; any other action returns false and is left to the
				// view.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						indication.setVisibility(View.VISIBLE);
						indication.setText("Drag right to answer");
						indication.setTextColor(Color.parseColor("#83c60e"));
						break;
					// Lifting the finger answers the call, whatever distance was dragged.
					case MotionEvent.ACTION_UP:
						//Stop Missed Call Timer
						if (isRunning) {
							countDownTimer.cancel();
						}

						//Firstly Stop Ringtone And Vibration if any of them Found
						stopMusic();
						if (v.hasVibrator()) {
							v.cancel();
						}
						// The answered call plays the tune through the earpiece route, with the
						// speaker off, until the speaker button is pressed.
						amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						amAudioManager.setSpeakerphoneOn(false);
						//Start The Caller Tune
						if(mp1 != null)
						{
							mp1.start();
						}
						countDownTimer.cancel();
						//Enabling Call Interface Layout
						AnswerParentLayout.setVisibility(View.VISIBLE);
						//Start Time
						startTime = SystemClock.uptimeMillis();
						customHandler.postDelayed(updateTimerThread, 0);
						break;
					default:
						return false;
				}
				return true;
			}
		});

		//Call Rejection
		rejectcall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						indication.setVisibility(View.VISIBLE);
						indication.setText("Drag left to decline");
						indication.setTextColor(Color.parseColor("#db3030"));
						break;
					// Lifting the finger declines the call; finish only schedules closing, so the
					// vibration cancel after it still runs.
					case MotionEvent.ACTION_UP:
						//First Stop Vibration And Ringing Tone
						stopMusic();
						countDownTimer.cancel();
						finish();
						if (v.hasVibrator()) {
							v.cancel();
						}
						break;
					default:
						return false;
				}
				return true;
			}
		});
	}

	//Getting Number
	private String getContactNumber() {

		// Null when the intent has no extras or no value under the key.
		String contact = null;
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();
		if (mIntent != null) {
			contact = mIntent.getString("myfakenumber");
		}
		return contact;
	}

	//Getting Name
	private String getContactName() {

		String contactName = null;
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();
		if (mIntent != null) {
			contactName = mIntent.getString("myfakename");
		}
		return contactName;
	}

	//Generating Notification For User
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {
		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
		// Truncating the current millis to int gives the pending intent a request code that varies
		// from one call to the next.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
		//Creating Notification Object
		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")
				.setContentText(getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent)
				.setAutoCancel(true).setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Id 0 means a new missed-call notification replaces any earlier one posted here.
		notificationManager.notify(0, n.build());
	}

	//Create A Call Log For User
	public void insertPlaceholderCall(ContentResolver contentResolver, String number) {

		// The entry is built regardless, but it is inserted only when WRITE_CALL_LOG is granted;
		// otherwise nothing is written.
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		// Recorded as an incoming call of 0 seconds, dated at the moment of insertion.
		values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
		Log.e("Hello", "Inserting call log placeholder for " + number);
		//Checking Permission
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}
	protected void createWakeLocks(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen state is recorded before wakeDevice turns the screen on.
		if (!pm.isScreenOn())
		{
			isScreenoff = true;
		}
		//Full And Partial Wake Locks
		fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}
	@Override
	protected void onPause() {
		super.onPause();
		//Checking Screen On Of For Fake Screen Answer-On Incoming Fake Call
		if (!isScreenoff) {
			if (isRunning) {
				countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if (v.hasVibrator()) {
				v.cancel();
			}

			//Marking Fake Call As Not Running
			SharedPreferences.Editor editor = sharedpreferences.edit();
			// A value of 0 marks that no fake call is running.
			editor.putInt(currentrunnning, 0);
			editor.commit();
		}
		else {
			isScreenoff = false;
		}

		//Partial Wake Lock
		partialWakeLock.acquire();
	}
	@Override
	protected void onResume() {
		super.onResume();
		//If Full Wakelock Held Release It
		if(fullWakeLock.isHeld()){
			fullWakeLock.release();
		}
		//If Partial Wakelock Held Release It
		if(partialWakeLock.isHeld()){
			partialWakeLock.release();
		}
	}

	//Displaying Screen If Screen is OFF
	public void wakeDevice() {
		fullWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();
		// Same vibration pattern as in onCreate, rebuilt locally.
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// In normal mode the ringtone plays and, if the vibratemode preference is on (its
		// default), the phone also vibrates.
		switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
					{
						if(checkPermission(Manifest.permission.VIBRATE)){
							v.vibrate(pattern, 1);
						}
					}
				}catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if (mp != null) {
					mp.start();
				}
				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
					{
						if(checkPermission(Manifest.permission.VIBRATE)){
							v.vibrate(pattern, 1);
						}
					}
				}catch (Exception e)
				{
					e.printStackTrace();
				}

				break;
		}
	}

	//Back Button Fire
	@Override
	public void onBackPressed() {
		// Stops the ring, the countdown and vibration but does not finish the screen, so the back
		// button silences the call without closing it.
		stopMusic();
		countDownTimer.cancel();
		if(checkPermission(Manifest.permission.VIBRATE)) {
			if (v.hasVibrator()) {
				v.cancel();
			}
		}
	}

	private boolean checkPermission(String permission)
	{
		// Checks the permission against this app's own grant as well as any calling process.
		int res = this.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	//Activity Destroyed
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the running flag even when onPause skipped it for a screen that started off.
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

	//Stopping The Caller Tune
	private void stopMusic1(){
		// Turns the speaker on before stopping the tune; onDestroy turns it off again.
		amAudioManager.setSpeakerphoneOn(true);
		try {
			if (mp1 != null) {
				// Only a player that is playing is stopped and released; the field keeps the
				// released object, and a later isPlaying on it throws, which the catch absorbs.
				if (mp1.isPlaying()) {
					mp1.stop();
					mp1.release();
				}

			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//Stopping The Ringing Tone
	private void stopMusic(){
		try {
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
					mp.release();
				}

			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//Unanswered Call Timeout -> Missed Call Notification
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

		public void onTick(long millisUntilFinished) {
			isRunning = true;
		}

		// finish only schedules closing, so the notification is still posted from this live
		// activity.
		public void onFinish() {
			finish();
			generateNotification();
			isRunning = false;
		}
	};

	//Call Duration Timer
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			// Example: 75,400 ms elapsed gives secs 75, so mins 1 and secs 15; the timer shows
			// "01:15", and with callduration 75 the screen finishes.
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			timer.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));
			// This tests the whole elapsed seconds, so the answered call ends after the stored
			// talk time, even one of a minute or more.
			if (mins * 60 + secs == callduration) {
				finish();
			}
			// Reposts itself with no delay, so the timer text is rebuilt on every pass of the main
			// looper until onDestroy removes it.
			customHandler.postDelayed(this, 0);
		}

	};
}
