/*
 * Shows a full-screen imitation of an incoming phone call on this device, then an imitation of the
 * call in progress. When READ_EXTERNAL_STORAGE is granted, onCreate prepares two looping players,
 * one for ringing and one for the voice heard after answering. It adds a call-log entry, wakes the
 * screen and rings or vibrates by ringer mode, then starts a 50-second countdown that ends in a
 * missed-call notification. Lifting a finger on answer swaps to the in-call layout and runs
 * updateTimerThread until the stored talk time is reached; reject closes at once. Wake locks, the
 * keyguard lock, audio mode and both players are taken during creation and given back in onPause,
 * onResume and onDestroy.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Android22Activity extends AppCompatActivity {
	TextView timer;
	RelativeLayout AnswerParentLayout;
	LinearLayout EndCallLayout, SpeakerLayout;
	TextView chosenfakename, chosenfakenumber, chosenfakename1,
			chosenfakenumber1, indication, answercall, rejectcall;
	ImageView callimageview,callimageview1;
	SharedPreferences sharedpreferences;
	Vibrator v;
	private AudioManager amAudioManager;
	private MediaPlayer mp, mp1;
	/**
	 * Uptime in milliseconds when the call was answered; updateTimerThread subtracts it from the
	 * current uptime to get the talk time shown.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	ImageView speakerimage;
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardLock kl;
	/**
	 * Set true on each countdown tick and false when the countdown finishes; the answer and pause
	 * paths check it before cancelling.
	 */
	Boolean isRunning = false;
	/**
	 * Name of the preference file; the fields below are the keys read in onCreate and wakeDevice,
	 * and currentrunnning is written as 0 on pause and destroy.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri = "calleruri";
	public String talktime = "talktime";
	public String currentrunnning = "currentrunnning";
	public String vibratemode = "vibratemode";
	/**
	 * Seconds of talk after answering before the screen closes itself; 15 unless talktime holds
	 * another int.
	 */
	int callduration = 15;

	/**
	 * Set by createWakeLocks when the screen was off at launch, so the first onPause passes
	 * without stopping the ring; that pause clears it, so later pauses stop everything.
	 */
	Boolean isScreenoff = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android22);
		// Keeps the screen lit for the whole ringing and talking time.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

		amAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// Without this permission neither player is built, so mp and mp1 stay null and every later
		// use is skipped by its null check.
		if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// A blank audiouri selects the default ringtone; MediaPlayer.create returns null when
			// it cannot play that, which the check after this block handles.
			if (sharedpreferences.getString(audiouri, "").trim()
					.equalsIgnoreCase("")) {
				mp = MediaPlayer.create(getApplicationContext(), notification);
			} else {
				try {
					mp = new MediaPlayer();
					Uri myUri1 = Uri.parse(sharedpreferences.getString(
							audiouri, ""));
					Log.e("Hello", "myUri1: " + myUri1);
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(getApplicationContext(), myUri1);
					mp.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp.release();
					mp = MediaPlayer.create(getApplicationContext(),
							notification);
				}
			}
			if (mp != null) {
                mp.setLooping(true);
            }
			// Communication mode is set while ringing; onDestroy puts the mode back to normal.
			amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			// mp1 is the audio heard after answering, chosen from calleruri with the same blank
			// and failure fallbacks as the ringtone.
			if (sharedpreferences.getString(calleruri, "").trim()
					.equalsIgnoreCase("")) {
				mp1 = MediaPlayer.create(getApplicationContext(), notification);
			} else {
				try {
					mp1 = new MediaPlayer();
					Uri myUri1 = Uri.parse(sharedpreferences.getString(
							calleruri, ""));
					Log.e("Hello", "myUri1: " + myUri1);
					mp1.setDataSource(getApplicationContext(), myUri1);
					mp1.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp1.release();
					mp1 = MediaPlayer.create(getApplicationContext(),
							notification);
				}
			}
			if (mp1 != null) {
				mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp1.setLooping(true);
			}
		}
		// Name and number come from the extras myfakename and myfakenumber; either is null when
		// the intent carries no extras, and is shown as it is.
		String callNumber = getContactNumber();
		String callName = getContactName();

		// The entry is written only if WRITE_CALL_LOG is granted. It is logged as an incoming call
		// with 0 duration.
		insertPlaceholderCall(getContentResolver(), getContactNumber());
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// The wake locks must exist before wakeDevice acquires the full one, and v must be
		// assigned before wakeDevice vibrates.
		createWakeLocks();
		wakeDevice();

		EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
		AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
		chosenfakename = (TextView) findViewById(R.id.chosenfakename);
		chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
		chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
		chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
		indication = (TextView) findViewById(R.id.indication);
		answercall = (TextView) findViewById(R.id.answercall);
		rejectcall = (TextView) findViewById(R.id.rejectcall);
		timer = (TextView) findViewById(R.id.timer);
		SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
		callimageview = (ImageView) findViewById(R.id.callimageview);
		callimageview1 = (ImageView) findViewById(R.id.callimageview1);
		speakerimage = (ImageView) findViewById(R.id.speakerimage);
		
		// An unset talktime gives the default 15. getInt throws if talktime was stored as another
		// type, and then 15 is used too.
		try {
			callduration = sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}

		// With no stored picture, callimageview gets the frame animation and starts it, and the
		// answered screen shows the unknown-caller picture.
		if (sharedpreferences.getString(imageuri, "").trim()
				.equalsIgnoreCase("")) {
			callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
			callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) callimageview
					.getBackground();
			frameAnimation.start();
		} else {
			try {
				callimageview.setImageURI(Uri.parse(sharedpreferences.getString(
						imageuri, "").trim()));
				callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(
						imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
				callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
				AnimationDrawable frameAnimation = (AnimationDrawable) callimageview
						.getBackground();
				frameAnimation.start();
			}

		}
		// If the user neither answers nor rejects within 50 seconds, onFinish closes the screen
		// and posts the missed-call notification.
		countDownTimer.start();

		chosenfakename.setText(callName);
		chosenfakename1.setText(callName);
		chosenfakenumber.setText(callNumber);
		chosenfakenumber1.setText(callNumber);
		// Hanging up switches the speakerphone on and stops the in-call audio before finishing;
		// onDestroy then releases both players.
		EndCallLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopMusic1();
				finish();

			}
		});
		// Toggles the speakerphone and swaps the icon so it matches the new state.
		SpeakerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage
							.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
				} else {

					speakerimage
							.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
					amAudioManager.setSpeakerphoneOn(true);
				}

			}
		});
		// ACTION_DOWN only shows a hint; the call is answered on ACTION_UP wherever the finger
		// lifts, and moves return false.
		answercall.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					indication.setVisibility(View.VISIBLE);
					indication.setText("Drag right to answer");
					indication.setTextColor(Color.parseColor("#83c60e"));
					return true;

				case MotionEvent.ACTION_UP:
					if (isRunning) {
						countDownTimer.cancel();
					}
					// Ringing and vibration stop first, then audio is routed to the earpiece
					// before the call voice starts, so mp1 is not heard on the speaker.
					stopMusic();
					if (v.hasVibrator()) {
						v.cancel();
					}
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);
					if (mp1 != null) {
						mp1.start();
					}
					countDownTimer.cancel();
					AnswerParentLayout
							.setVisibility(RelativeLayout.VISIBLE);
					// The answer time is recorded before the first post; a delay of 0 makes the
					// first tick run at once and show 00:00.
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);

					return true;
				}
				return false;
			}
		});
		// Rejecting cancels the countdown before finishing, so no missed-call notification is
		// posted.
		rejectcall.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					indication.setVisibility(View.VISIBLE);
					indication.setText("Drag left to decline");
					indication.setTextColor(Color.parseColor("#db3030"));
					return true;

				case MotionEvent.ACTION_UP:
					stopMusic();
					countDownTimer.cancel();
					finish();
					if (v.hasVibrator()) {
						v.cancel();
					}

					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Switches the speakerphone on, then stops and releases mp1 only if it is playing; a player
	 * that is not playing is left for onDestroy.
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
	 * Runs for 50,000 ms with a tick each 1,000 ms; the ticks only mark the timer as running.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			isRunning = true;
		}

		@Override
		public void onFinish() {
			finish();
			generateNotification();
			isRunning = false;

		}
	};
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			// Example: 130,500 ms since answering gives secs 130, so mins 2 and secs 10, and the
			// label reads 02:10.
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			timer.setText(String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));

			// The whole elapsed seconds are compared, so callduration 75 closes the screen when
			// the display reads 01:15.
			if (mins * 60 + secs == callduration) {
				finish();
			}
			// Reposts itself with no delay, so the label refreshes as often as the main thread's
			// queue allows, until onDestroy removes the callback.
			customHandler.postDelayed(this, 0);
		}

	};

	/**
	 * Read from the launching intent each time it is called; null when there are no extras or no
	 * such key.
	 */
	private String getContactNumber() {
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();

		String contact = null;
		if (mIntent != null) {
			contact = mIntent.getString("myfakenumber");

		}
		return contact;
	}

	private String getContactName() {
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();

		String contactName = null;
		if (mIntent != null) {
			contactName = mIntent.getString("myfakename");
		}
		return contactName;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {
		// Tapping the notification opens a view of the call log; the request code is the current
		// time cut to an int, so successive notifications usually get distinct pending intents.
		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);

		PendingIntent pIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), showCallLog, 0);

		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")
				.setContentText(getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent).setAutoCancel(true)
				.setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Id 0 is fixed, so a new missed call replaces any earlier notification from this screen.
		notificationManager.notify(0, n.build());

	}

	/**
	 * Builds a call-log row for the given number at the current time, marked as new so it counts
	 * as unseen; a null number is stored as null.
	 */
	public void insertPlaceholderCall(ContentResolver contentResolver,
			String number) {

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
		// Without WRITE_CALL_LOG nothing is inserted and no error is raised.
		if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	/** A method containing the logic to create the two types of WakeLocks */
	protected void createWakeLocks() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen state is read before any lock is taken, because acquiring the full lock turns
		// the screen on.
		if (!powerManager.isScreenOn()) {
			isScreenoff = true;
		}
		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock in wakeDevice turn the screen on; the
		// partial lock keeps the CPU running while paused.
		fullWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
		partialWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unless the screen-off flag is set, any pause is treated as leaving: countdown, both
		// players and vibration are stopped and currentrunnning is reset.
		if (!isScreenoff) {

			if (isRunning) {
				countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if (v.hasVibrator()) {
				v.cancel();
			}
			Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();
		} else {
			isScreenoff = false;
		}
		// Taken on every pause and given back by onResume or onDestroy.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The full lock from wakeDevice is only needed to turn the screen on, so it is dropped at
		// the first resume; FLAG_KEEP_SCREEN_ON keeps the screen lit after that.
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}

		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	/** A method containing the logic to wake the device */
	public void wakeDevice() {
		fullWakeLock.acquire(); // lock device on
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Lets the screen show over the lock screen; onDestroy re-enables the keyguard.
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();

		// Sixty entries of 1500 ms alternate 1.5 s off and 1.5 s on; repeating from index 1 keeps
		// the vibration cycling until cancelled.
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Silent mode gives neither sound nor vibration; vibrate mode gives only vibration; normal
		// mode gives both. Vibration needs vibratemode to be ON, its default, and the VIBRATE
		// permission.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")
						&& checkPermission(Manifest.permission.VIBRATE)) {
					v.vibrate(pattern, 1);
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
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")
						&& checkPermission(Manifest.permission.VIBRATE)) {
					v.vibrate(pattern, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Back stops ringing, vibration and the countdown but does not finish, so the screen stays up
	 * with no missed-call notification.
	 */
	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if (checkPermission(Manifest.permission.VIBRATE)
				&& v.hasVibrator()) {
			v.cancel();
		}

	}

	private boolean checkPermission(String permission) {
		int res = this.checkCallingOrSelfPermission(permission);
		return res == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// currentrunnning is reset here too, covering a finish that did not pass through the
		// stopping branch of onPause.
		Editor editor = sharedpreferences.edit();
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
	 * Stops and releases the ringtone player only if it is playing; otherwise onDestroy releases
	 * it.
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
