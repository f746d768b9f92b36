/*
 * Simulates an incoming phone call screen. onCreate prepares a looping ringtone player and a
 * looping caller-audio player from stored URIs, wakes the screen, and starts ringing or vibration.
 * It also shows the name and number passed as intent extras and, when permitted, writes an
 * incoming entry to the system call log. A 50-second countdown closes the screen and posts a
 * missed-call notification unless the user answers or rejects first. Answering stops the ring,
 * plays the caller audio and runs an elapsed-time display that closes the screen at the stored
 * talk time; the lifecycle methods hand back wake locks, keyguard, audio mode and players.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SamsungS5Activity extends AppCompatActivity {
	/**
	 * Preferences file named by mypreference; read for the ringtone, caller audio and image URIs,
	 * talk time and vibrate setting, and written with currentrunnning set to 0 on pause and
	 * destroy.
	 */
	SharedPreferences sharedpreferences;
	TextView answerCall ,textView1;
	ImageView imageView,RingingImageview ,imageView2 ,imageView1 ,speakerimage;
	RelativeLayout AnswerLayout ,CallLayout ,ImageLayout1 ,ImageLayout,RejectMessageLayout;
	LinearLayout EndCallLayout,SpeakerLayout,ParentLayout;
	
	/** Media player to play sound during the notification. */
	private MediaPlayer mediaPlayer;
	
	private String networkCarrier;
	 
	/**
	 * Uptime in milliseconds at the moment the call is answered; updateTimerThread measures
	 * elapsed call time from it.
	 */
	private long startTime = 0;
  
	private Handler customHandler = new Handler();
	/**
	 * timeSwapBuff is never changed in this class, so updatedTime equals the time since answering.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	TextView timer ;
	/**
	 * Becomes true on the countdown's first tick; answer, pause and back cancel the countdown only
	 * while it is true.
	 */
	Boolean isRunning=false;
 	/**
 	 * Preference file name, followed by the keys read and written in that file.
 	 */
 	public String mypreference= "fakecall";
	public String  imageuri = "imageuri";
	public String  audiouri = "audiouri";
	public String  calleruri = "calleruri";
	public String  currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String  vibratemode = "vibratemode";
	Vibrator vibrator ;
	/**
	 * Set in createWakeLocks when the screen was off at start; the next onPause then skips
	 * stopping sound and vibration and only clears this flag.
	 */
	Boolean isScreenoff = false;
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock kl;
	/**
	 * Talk time in seconds after answering; defaults to 15 and is replaced from the talktime
	 * preference.
	 */
	int callduration = 15;

	private MediaPlayer callerMediaPlayer;
	private AudioManager amAudioManager;
	/**
	 * Rings for up to 50 s, ticking each second; if still running at the end, it closes the screen
	 * and posts a missed-call notification.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
		public void onTick(long millisUntilFinished) {
			Log.e("Hello",  "seconds remaining: " + millisUntilFinished / 1000);
			isRunning = true;
		}
		public void onFinish() {
			finish();
			generateNotification();
			isRunning=false;
		   }
	};
	/**
	 * Recomputes elapsed call time and shows it as mm:ss; for example 9,800 ms gives secs 9, mins
	 * 0, shown as 00:09.
	 */
	private Runnable updateTimerThread = new Runnable() {

		@SuppressLint("DefaultLocale") 
		public void run() {

			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;

			timer.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));

			// This check compares the whole elapsed seconds to callduration. For example, 75 s
			// elapsed, shown as 01:15, matches a callduration of 75.
			if(mins * 60 + secs == callduration){
				finish();
			}

			// Reposts itself with no delay, so it reruns on every pass of the main thread's queue
			// until onDestroy removes it.
			customHandler.postDelayed(this, 0);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samsung_s5);
		// Keeps the display on for as long as the fake call screen is shown.
		this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        
  		amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
          // Both players are prepared only with READ_EXTERNAL_STORAGE granted; otherwise they stay
          // null and every later use checks for null.
          if(checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)){

			/*Code for Play notification on ringing*/
  		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					// A non-blank audiouri selects a custom ringtone; a blank one, or any failure
					// while preparing it, falls back to the default ringtone.
					if(!(sharedpreferences.getString(audiouri, "")).trim().equalsIgnoreCase("")){
					try {
						mediaPlayer = new MediaPlayer();
						Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
						Log.e("Hello", "myUri1: "+myUri1);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			        	mediaPlayer.setDataSource(getApplicationContext(), myUri1);
			        	mediaPlayer.prepare();
					} catch (Exception e1) {
						e1.printStackTrace();
						mediaPlayer.release();
						// MediaPlayer.create returns null when it cannot prepare the URI, which is
						// why looping is set only after a null check.
						mediaPlayer = MediaPlayer.create(getApplicationContext(),notification);
					}
				} else {
					mediaPlayer = MediaPlayer.create(getApplicationContext(),notification);
				}
				if (mediaPlayer != null) {
					mediaPlayer.setLooping(true);
				}
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			// The caller audio follows the same fallback rules but is started only when the call
			// is answered.
			if(!(sharedpreferences.getString(calleruri, "")).trim().equalsIgnoreCase("")){
  				
  				try {
                	callerMediaPlayer = new MediaPlayer();
                	Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                	Log.e("Hello", "myUri1: "+myUri1);
                	callerMediaPlayer.setDataSource(getApplicationContext(), myUri1);
                	callerMediaPlayer.prepare();
                } catch (Exception e) {
                	e.printStackTrace();
                	callerMediaPlayer.release();
                	callerMediaPlayer = MediaPlayer.create(getApplicationContext(),notification);
                }
  			} else {
  				callerMediaPlayer = MediaPlayer.create(getApplicationContext(),notification);
  			}
			if (callerMediaPlayer != null) {
                callerMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                callerMediaPlayer.setLooping(true);
            }
/*Code for caller sound closed*/
          }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // If the talktime key is absent, this yields 15. The catch handles a value stored under
        // another type, such as a String, which getInt rejects with a ClassCastException.
        try {
        	callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}
        // Must run before wakeDevice, which acquires the full wake lock created here.
        createWakeLocks();
    	/* Wake Android Device when it's suspended */
    	wakeDevice();
		TextView fakeName=(TextView)findViewById(R.id.chosenfakename);
		TextView fakeNumber=(TextView)findViewById(R.id.chosenfakenumber);
		timer = (TextView)findViewById(R.id.timer);
		textView1 = (TextView)findViewById(R.id.textView1);
		EndCallLayout =(LinearLayout) findViewById(R.id.EndCallLayout);
		SpeakerLayout =(LinearLayout) findViewById(R.id.SpeakerLayout);
		ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
		AnswerLayout = (RelativeLayout)findViewById(R.id.AnswerLayout);
		CallLayout = (RelativeLayout)findViewById(R.id.CallLayout);
		ImageLayout1=(RelativeLayout)findViewById(R.id.ImageLayout1);
		ImageLayout=(RelativeLayout)findViewById(R.id.ImageLayout);
		RejectMessageLayout = (RelativeLayout) findViewById(R.id.RejectMessageLayout);
		answerCall=(TextView)findViewById(R.id.answercall);
		rejectCall=(TextView)findViewById(R.id.rejectcall);
		imageView2 =(ImageView) findViewById(R.id.imageView2);
		imageView = (ImageView)findViewById(R.id.imageView);
		imageView1=(ImageView)findViewById(R.id.imageView1);
		RingingImageview=(ImageView)findViewById(R.id.RingingImageview);
		speakerimage = (ImageView)findViewById(R.id.speakerimage);
		// A stored image shows ImageLayout with the picture; if setting it throws, the plain
		// ImageLayout1 is shown instead.
		if(!(sharedpreferences.getString(imageuri, "")).trim().equalsIgnoreCase("")){
			try {
				ImageLayout.setVisibility(View.VISIBLE);
				ImageLayout1.setVisibility(View.GONE);
              	imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				ImageLayout.setVisibility(View.GONE);
				ImageLayout1.setVisibility(View.VISIBLE);
			}
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		networkCarrier = tm.getNetworkOperatorName();

		// Name and number come from the "myfakename" and "myfakenumber" extras and are null when
		// the intent has no extras.
		final String callNumber = getContactNumber();
		String callName = getContactName();

		insertPlaceholderCall(getContentResolver(), getContactNumber());
		// Started after the call log entry; answering, rejecting or pressing back cancels it so
		// onFinish posts no missed call.
		countDownTimer.start();


		fakeName.setText(callName);
		fakeNumber.setText(callNumber);
		
		imageView.setBackgroundResource(R.drawable.samsungs4_answer);
		// The cast requires these backgrounds to be animation-list drawables; otherwise a
		// ClassCastException ends onCreate.
		AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		frameAnimation.start();
		
		imageView2.setBackgroundResource(R.drawable.samsungs4_reject);
		AnimationDrawable frameAnimation1 = (AnimationDrawable) imageView2.getBackground();
		frameAnimation1.start();

		RingingImageview.setBackgroundResource(R.drawable.call_dialing_animation);
		AnimationDrawable frameAnimation2 = (AnimationDrawable) RingingImageview.getBackground();
		frameAnimation2.start();
		
		// Ending an answered call stops the caller audio and closes the screen.
		EndCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopMusic1();
				finish();
			}
		});
		// Toggles speakerphone and swaps the speaker icon to match its new state.
		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(amAudioManager.isSpeakerphoneOn()){
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setImageResource(R.drawable.note_spearker);
				} else {
					amAudioManager.setSpeakerphoneOn(true);
					speakerimage.setImageResource(R.drawable.s6_speak_on);
				}
			}
		});
		// ACTION_DOWN shows the pressed background and hides both arrows; returning true there is
		// what lets this listener receive the ACTION_UP that answers the call.
		answerCall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled=false;
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	ParentLayout.setBackgroundResource(R.drawable.s5_jog_tab_left_bg_press);
		        	imageView.setVisibility(View.GONE);
		        	imageView2.setVisibility(View.GONE);
		    		handled=true;
		            break;
		        case MotionEvent.ACTION_UP:
					if(isRunning)
						countDownTimer.cancel();
					stopMusic();
					if(checkPermission(Manifest.permission.VIBRATE)){
						if(vibrator.hasVibrator()){
							vibrator.cancel();
						}
					}

					// Routes audio to the earpiece before the caller audio starts.
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);
		        	if(callerMediaPlayer!=null){
						callerMediaPlayer.start();
					}
		        	RejectMessageLayout.setVisibility(View.GONE);
					CallLayout.setVisibility(View.GONE);
					AnswerLayout.setVisibility(View.VISIBLE);
					textView1.setVisibility(View.GONE);
					RingingImageview.setVisibility(View.GONE);
					timer.setVisibility(View.VISIBLE);
					countDownTimer.cancel();

					// Reset right before the first run so the display starts at 00:00.
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);
		    		handled=true;
		            break;
				}
				return handled;
			}
		});
		
		// Rejecting stops the ring and vibration and cancels the countdown, so no missed-call
		// notification follows.
		rejectCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopMusic();
				finish();
				if(checkPermission(Manifest.permission.VIBRATE)){
					if(vibrator.hasVibrator()){
						vibrator.cancel();
					} }
				countDownTimer.cancel();
			}
		  });
	}

	/**
	 * Turns speakerphone on, then stops and releases the caller player only if it is currently
	 * playing.
	 */
	private void stopMusic1() {
		amAudioManager.setSpeakerphoneOn(true);
		try{
			if (callerMediaPlayer != null && callerMediaPlayer.isPlaying()) {
				callerMediaPlayer.stop();
				callerMediaPlayer.release();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Reads the number extra on every call, so it gives the same value each time it is called.
	 */
	private String  getContactNumber() {
		String contact = null;
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();
		if(mIntent !=null){
			contact = mIntent.getString("myfakenumber");
		}
		return contact;
	}
	
	private String  getContactName() {
		String contactName = null;
		Intent myIntent = getIntent();
		Bundle mIntent = myIntent.getExtras();
		if(mIntent !=null){
			contactName = mIntent.getString("myfakename");
		}
		return contactName;
	}
	/**
	 * Posts a missed-call notification that opens the call log viewer when tapped; the fixed id 0
	 * makes a new one replace any earlier one.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressLint("NewApi")
	private void generateNotification() {
		// Create an intent to show the native Call Log in the event of a notification click.
		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
		// The current time, cut to int, serves as the request code for this PendingIntent.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
				showCallLog, 0);

		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")
		        .setContentText(getContactName()+" "+getContactNumber())
		        .setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent)
		        .setAutoCancel(true)
				.setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, n.build());
	}

	/**
	 * Builds an incoming call row stamped with the current time, zero duration and marked new,
	 * then writes it only if WRITE_CALL_LOG is granted.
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
		Log.e("Hello","Inserting call log placeholder for " + number);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	/**
	 * True only when the process holds the given permission.
	 */
	private boolean checkPermission(String permission){
	    int res = checkCallingOrSelfPermission(permission);
	    return (res == PackageManager.PERMISSION_GRANTED);   
	}

	/**
	 * Only creates the locks; acquiring the full lock with ACQUIRE_CAUSES_WAKEUP is what turns the
	 * screen on.
	 */
	protected void createWakeLocks() {
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if(!pm.isScreenOn()){
			isScreenoff = true;
		}
		fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Loneworker - PARTIAL WAKE LOCK");
	}

	TextView rejectCall;
	
	/**
	 * Unless the flag says the screen was off, pausing silences the call and clears
	 * currentrunnning; every pause acquires the partial lock.
	 */
	protected void onPause() {
		super.onPause();
		if(!isScreenoff){
			if(isRunning)
				countDownTimer.cancel();
			stopMusic();
			stopMusic1();
			if(checkPermission(Manifest.permission.VIBRATE)){
				if(vibrator.hasVibrator()){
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
	
	/**
	 * Releases whichever of the two locks is held, including the full lock from wakeDevice and the
	 * partial lock from the last pause.
	 */
	protected void onResume() {
		super.onResume();
	    	if(fullWakeLock.isHeld()){
	    		fullWakeLock.release();
	    	}
			if(partialWakeLock.isHeld()){
	    		partialWakeLock.release();
	    	}
	}
	
	@SuppressWarnings("deprecation")
	public void wakeDevice() {
		fullWakeLock.acquire();
	    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	    kl = km.newKeyguardLock("TAG");
	    kl.disableKeyguard();
		// 60 entries of 1500 ms; repeating from index 1 loops 1.5 s of vibration and 1.5 s of
		// pause until cancelled.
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
	        		// vibratemode defaults to "ON", so vibration runs unless the preference holds
	        		// another value.
	        		if((sharedpreferences.getString(vibratemode, "ON")).equalsIgnoreCase("ON")) {
	        			if(checkPermission(Manifest.permission.VIBRATE)){
	        				vibrator.vibrate(pattern ,1);
	        			}
	        		}
				} catch (Exception e) {
					e.printStackTrace();
				}
	            break;
	        case AudioManager.RINGER_MODE_NORMAL:
	        	if(mediaPlayer !=null){
					mediaPlayer.start();
				}
	        	try {
	        		if((sharedpreferences.getString(vibratemode, "ON")).equalsIgnoreCase("ON")) {
		        		if(checkPermission(Manifest.permission.VIBRATE)){
		        			vibrator.vibrate(pattern ,1);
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
		stopMusic();
		countDownTimer.cancel();
		if(checkPermission(Manifest.permission.VIBRATE)){
			if(vibrator.hasVibrator()){
				vibrator.cancel();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = sharedpreferences
				.edit();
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
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (callerMediaPlayer != null) {
			callerMediaPlayer.release();
		}
	}

	/**
	 * Stops and releases the ringtone player only if it is currently playing; exceptions are
	 * logged and ignored.
	 */
	private void stopMusic() {
		try{
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
