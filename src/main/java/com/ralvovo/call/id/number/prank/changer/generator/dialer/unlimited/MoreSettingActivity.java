/*
 * Edits settings kept in the "fakecall" shared preferences file: a private-number toggle, a
 * vibration toggle, a chosen audio file, a repeat interval with a repeat count, and a talk time.
 * onCreate fills in missing defaults, sets labels and icons from the stored values, and gives each
 * row a click handler that either toggles a value or opens a dialog. The audio row first requests
 * an interstitial ad, and the ad listener opens the audio picker once the ad closes or fails to
 * load. Picking a nonzero repeat interval leads on to a count dialog. On Android M and later,
 * onCreate requests runtime permissions until a "status" key records that the checked set was
 * granted.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreSettingActivity extends Activity {
	LinearLayout PrivateNumberLayout,VibrateLayout,RingtoneLayout,RepeatLayout,TalktimeLayout,BackLayout; 
	TextView privateOnText,vibrateText,ringtoneText,repeatTextView,talktimeText;
	SharedPreferences sharedpreferences; 
	DBHelper db; 
	ImageView privatemodeimg,vibrateimg;
	private MediaPlayer mMediaPlayer;
	/**
	 * Paths from the most recent audio query, replaced each time the picker opens.
	 */
	private String[] mMusicPath;
	
	/**
	 * Name of the preferences file; the fields below are the keys used inside it.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String privatemode = "privatemode";
	public String vibratemode = "vibratemode";
	public String repeatinterval = "repeatinterval";
	public String repeatcount = "repeatcount";
	public String talktime = "talktime"; 
	public String ringtonename = "ringtonename";
	/**
	 * Interval text chosen in the repeat dialogs, kept so the count dialog can build its "N times,
	 * X min" label.
	 */
	String repeattext = "";
	
	AdRequest adRequest; 
	InterstitialAd interstitial;
	/**
	 * Set to 2101 by the audio row so the ad listener knows to open the picker. Only 0 and 2101
	 * are ever assigned, so after the first tap every later ad close or load failure also opens
	 * the picker.
	 */
	int itemId;
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	/**
	 * Permissions not yet granted, filled by addPermission and passed to requestPermissions;
	 * permissionsNeeded gets readable names for those where addPermission returned false.
	 */
	List<String> permissionsList = new ArrayList<String>();
	List<String> permissionsNeeded = new ArrayList<String>();
	/**
	 * "true" once a permission result has granted the full checked set; a missing key is read as
	 * "false".
	 */
	private String flag;
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_setting);
		
		itemId = 0;
		sharedpreferences = getSharedPreferences(mypreference,Context.MODE_PRIVATE);
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    adRequest = new AdRequest.Builder().build();
	    // The same adRequest is reused for the interstitial on every audio-row tap.
	    mAdView.loadAd(adRequest);
		
	    interstitial = new InterstitialAd(MoreSettingActivity.this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
		// Supplies the repeat and talk time option lists for initiatePopupWindow.
		db = new DBHelper(getApplicationContext());
		
		PrivateNumberLayout = (LinearLayout) findViewById(R.id.PrivateNumberLayout);
		VibrateLayout = (LinearLayout) findViewById(R.id.VibrateLayout);
		RingtoneLayout = (LinearLayout) findViewById(R.id.RingtoneLayout);
		RepeatLayout = (LinearLayout) findViewById(R.id.RepeatLayout);
		TalktimeLayout = (LinearLayout) findViewById(R.id.TalktimeLayout);
		BackLayout = (LinearLayout) findViewById(R.id.BackLayout);
		
		privateOnText = (TextView) findViewById(R.id.privateOnText);
		vibrateText = (TextView) findViewById(R.id.vibrateText);
		ringtoneText = (TextView) findViewById(R.id.ringtoneText);
		talktimeText = (TextView) findViewById(R.id.talktimeText);
		repeatTextView = (TextView) findViewById(R.id.repeatTextView);
		
		privatemodeimg = (ImageView) findViewById(R.id.privatemodeimg);
		vibrateimg = (ImageView) findViewById(R.id.vibrateimg);
		
		// A loaded ad is shown at once, so the ad appears right after the audio row's request
		// finishes.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.e("Hello", "interstitial ad loaded");
				displayInterstitial();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load still opens the picker, so the setting stays reachable without an
				// ad.
				if(itemId == 2101)
					initiateVoicePopupWindow();
			}
			@Override
			public void onAdOpened() {
				
			}
			@Override
			public void onAdLeftApplication() {
				
			}
			public void onAdClosed() {
				if(itemId == 2101)
					initiateVoicePopupWindow();
			}
		});
		// Missing keys get defaults: private mode OFF, vibration OFF, interval 0 and talk time 15.
		// A stored ON value only changes the label and icon here; OFF keeps the laid-out look.
		if(!sharedpreferences.contains(privatemode))
		{
			SharedPreferences.Editor editor=sharedpreferences.edit();
			editor.putString(privatemode,"OFF");
			editor.commit();
		}
		else if(sharedpreferences.getString(privatemode, "OFF").equalsIgnoreCase("ON"))
		{
			privateOnText.setText("ON");
			privatemodeimg.setBackgroundResource(R.drawable.ico_private_on);
		}
		if(!sharedpreferences.contains(vibratemode))
		{
			SharedPreferences.Editor editor=sharedpreferences.edit();
			editor.putString(vibratemode,"OFF");
			editor.commit();
		}
		else if(sharedpreferences.getString(vibratemode, "OFF").equalsIgnoreCase("ON"))
		{
			vibrateText.setText("ON"); 
			vibrateimg.setBackgroundResource(R.drawable.ico_viber_on);
		}
		if(!sharedpreferences.contains(repeatinterval))
		{
			SharedPreferences.Editor editor=sharedpreferences.edit();
			editor.putInt(repeatinterval,0);
			editor.commit();
		}
		if(!sharedpreferences.contains(talktime))
		{
			SharedPreferences.Editor editor=sharedpreferences.edit();
			editor.putInt(talktime,15);
			editor.commit();
		}
		Log.e("hello", "ringtonename: "+sharedpreferences.getString(ringtonename, ""));
		// An empty stored name leaves the label as laid out, and a missing key clears it.
		if(sharedpreferences.contains(ringtonename))
		{
			if(!sharedpreferences.getString(ringtonename, "").equalsIgnoreCase(""))
			{
				try
				{
					ringtoneText.setText(sharedpreferences.getString(ringtonename, ""));
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			ringtoneText.setText("");
		}
		
		// A repeat label appears only for an interval above 0. With count 3 and interval 5 it
		// reads "3 times, 5 min". The count defaults to 0, so an interval stored without a count
		// shows "0 times, 5 min".
		if(sharedpreferences.contains(repeatinterval)) {
			try{
				if(sharedpreferences.getInt(repeatinterval, 0) > 0)
				{
					try{
						repeatTextView.setText(sharedpreferences.getInt(repeatcount, 0)+" times, "+sharedpreferences.getInt(repeatinterval, 0)+" min");
					}catch(Exception e)
					{
						e.printStackTrace();
						repeatTextView.setText("");
					}
				} 
			}catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
		else
		{
			repeatTextView.setText("");
		}
		
		// A stored talk time of 15 is shown as "15s ".
		if(sharedpreferences.contains(talktime)) {
			try{
				if(sharedpreferences.getInt(talktime, 0) > 0)
				{
					try{
						talktimeText.setText(sharedpreferences.getInt(talktime, 0)+"s ");
					}catch(Exception e)
					{
						e.printStackTrace();
						talktimeText.setText("15s");
					}
				} 
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			repeatTextView.setText("");
		}
		BackLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The toggle reads the stored value, not the label. Only "OFF" (any case) switches to ON,
		// and any other value switches to OFF.
		PrivateNumberLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
 				if(sharedpreferences.getString(privatemode, "OFF").equalsIgnoreCase("OFF"))
				{
					privatemodeimg.setBackgroundResource(R.drawable.ico_private_on);
 					privateOnText.setText("ON");
					SharedPreferences.Editor editor=sharedpreferences.edit();
					editor.putString(privatemode,"ON");
					editor.commit();
				}
				else
				{
					privatemodeimg.setBackgroundResource(R.drawable.ico_private_off);
					privateOnText.setText("OFF");
					SharedPreferences.Editor editor=sharedpreferences.edit();
					editor.putString(privatemode,"OFF");
					editor.commit();
				}
			}
		});
		VibrateLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sharedpreferences.getString(vibratemode, "OFF").equalsIgnoreCase("OFF"))
				{
 					vibrateimg.setBackgroundResource(R.drawable.ico_viber_on);
					vibrateText.setText("ON"); 
					SharedPreferences.Editor editor=sharedpreferences.edit();
					editor.putString(vibratemode,"ON");
					editor.commit();
				}
				else
				{
 					vibrateimg.setBackgroundResource(R.drawable.ico_viber_off);
					vibrateText.setText("OFF");
					SharedPreferences.Editor editor=sharedpreferences.edit();
					editor.putString(vibratemode,"OFF");
					editor.commit();
				}
			}
		});
		// loadAd only starts the request; the picker opens later from the ad listener, which
		// checks itemId.
		RingtoneLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
		        interstitial.loadAd(adRequest); 
		        itemId = 2101;
			}
		});
		// Status 0 is the repeat interval list and status 1 the talk time list.
		RepeatLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				initiatePopupWindow(0);
			}
		});
		TalktimeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initiatePopupWindow(1);
			}
		});
		flag = getSharedPreferences(mypreference, Context.MODE_PRIVATE).getString("status", null);
		if (flag == null) {
			flag = "false";
		}
		// Each addPermission call adds an ungranted permission to permissionsList. The request
		// goes out only while the stored flag is "false".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Marshmallow+
			if (!addPermission(permissionsList, android.Manifest.permission.VIBRATE))
				permissionsNeeded.add("VIBRATE");
			if (!addPermission(permissionsList, android.Manifest.permission.WAKE_LOCK))
				permissionsNeeded.add("WAKE LOCK");
			if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_NETWORK_STATE))
				permissionsNeeded.add("ACCESS NETWORK STATE");
			if (!addPermission(permissionsList, android.Manifest.permission.READ_EXTERNAL_STORAGE))
				permissionsNeeded.add("READ EXTERNAL STORAGE");
			if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				permissionsNeeded.add("WRITE EXTERNAL STORAGE");
			if (!addPermission(permissionsList, android.Manifest.permission.MODIFY_AUDIO_SETTINGS))
				permissionsNeeded.add("MODIFY AUDIO SETTINGS");
			if (flag.equals("false")) {
				Log.e("++++++", "inside if");
				requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			} else {
				Log.e("++++++", "inside else");
			}
		}
	}
	/**
	 * Shows the interstitial only once it has loaded; onAdLoaded calls this.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if (requestCode == 1 && resultCode == RESULT_OK)
		 {
			 try{
				 Uri uri = data.getData();
				 // The path is looked up twice, first through managedQuery for the shown name and
				 // then through a CursorLoader for the stored path.
				 Uri filePathFromActivity = Uri.parse(getRealPathFromUri(this, uri)); 
				 File audiofile = new File(filePathFromActivity.getPath()); 
				 ringtoneText.setText(audiofile.getName());
				 SharedPreferences.Editor editor=sharedpreferences.edit();
				 editor.putString(audiouri,getRealPathFromURI(getApplicationContext(), uri));
				 editor.putString(ringtonename,audiofile.getName());
				 editor.commit();
			 }catch(Exception je)
			 {
				 je.printStackTrace();
				 Toast.makeText(getApplicationContext(), "Error in selecting file", Toast.LENGTH_SHORT).show();
			 }
		 }
	}
	
	/**
	 * Shows a full-screen list of music from external storage, sorted by lower-cased title.
	 * Tapping a row plays it as a preview and reveals the select button. The select button stores
	 * that row's path and name, and NoVoice clears both. Any exception during setup is only
	 * printed, and no dialog is shown.
	 */
	private void initiateVoicePopupWindow()
	{
		try{
		     Dialog dialog = new Dialog(this);
		     dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		     dialog.setContentView(R.layout.dialog_audiopicker);
		     dialog.setCanceledOnTouchOutside(false);
		     dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		     
		     ListView listView = (ListView)dialog.findViewById(R.id.listView);
		     TextView NoVoice = (TextView)dialog.findViewById(R.id.NoVoice);
		     final RelativeLayout voicelistBtnLayout = (RelativeLayout)dialog.findViewById(R.id.voicelistBtnLayout);
		     mMediaPlayer = new MediaPlayer();
		     // Each opening has its own player, so closing the picker in any way, Back included,
		     // stops and frees it.
		     dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						mMediaPlayer.release();
					}
			 });
			 // Only rows flagged as music are listed; other audio such as alarms is left out.
			 String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
			 Cursor mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	                 new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA},
	                 selection, null, "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");
			 
			 // Both arrays have the cursor's row count; columns 0 and 1 follow the projection
			 // order of display name, then file path.
			 int count = mCursor.getCount();
			 final String[] mMusicList = new String[count];
			 String[] mMusicPath = new String[count];
			 
			 int i =0;
			 
			 if (mCursor.moveToFirst ()) 
			 {
				do {
					mMusicList[i] = mCursor.getString(0);
					mMusicPath[i] = mCursor.getString(1);
					Log.e("Hello", "audio path: "+mCursor.getString(1));
					i++;
					
				}while (mCursor.moveToNext());
			 }
			 mCursor.close();
			 // The click listener below uses the local array, so replacing this field later does
			 // not change what this dialog plays.
			 this.mMusicPath = mMusicPath;
			 ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mMusicList);		 
			 listView.setAdapter(mAdapter);
			 // A one-slot array lets the inner listeners share a changeable selection. It starts
			 // at 0, but the select button becomes visible only after a tap whose preview started,
			 // and only then is the slot updated.
			 final int []selected_pos = new int[1];
			 selected_pos[0] =0 ;
			 listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					try {
						playSong(mMusicPath[position]); 
						selected_pos[0] = position;
						voicelistBtnLayout.setVisibility(View.VISIBLE);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			 
			 NoVoice.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try
						{
						// stop and reset run only while a preview is playing; reset returns the
						// player to idle so it can take a new source.
						if(mMediaPlayer.isPlaying())
						{
							mMediaPlayer.stop();
							mMediaPlayer.reset();
						}
						}catch(Exception e)
						{
							e.printStackTrace();
						}
						// Empty strings mean no audio; the next onCreate leaves the label as laid
						// out for an empty name.
						SharedPreferences.Editor editor=sharedpreferences.edit();
						editor.putString(audiouri,"");
						editor.putString(ringtonename,"");
						editor.commit(); 
						ringtoneText.setText("");
						dialog.dismiss();
					}
			 });
			 
			 voicelistBtnLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						SharedPreferences.Editor editor=sharedpreferences.edit();
						try{
						// Each lookup falls back to an empty string if the index is out of range,
						// so the commit still happens.
						editor.putString(audiouri,mMusicPath[selected_pos[0]]);
						}catch(Exception e)
						{
							editor.putString(audiouri,"");
						}
						try{
							editor.putString(ringtonename,mMusicList[selected_pos[0]]);
						}catch(Exception e)
						{
							editor.putString(ringtonename,"");
						}
						
						editor.commit();
						try{
						ringtoneText.setText(mMusicList[selected_pos[0]]);
						}catch(Exception e)
						{
							ringtoneText.setText("");
						}
						try
						{
						if(mMediaPlayer.isPlaying())
						{
							mMediaPlayer.stop();
							mMediaPlayer.reset();
						}
						}catch(Exception e)
						{
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
			 dialog.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * reset runs first so that a player left from an earlier preview accepts a new data source.
	 * prepare is synchronous, so the file is opened on the calling UI thread before playback
	 * starts. Failures are thrown to the caller.
	 */
	private void playSong(String path) throws IllegalArgumentException,
			IllegalStateException, IOException { 
		Log.e("hello", "path: "+path);
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(path);
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}
	/**
	 * Reads the DATA column of the first row through the activity-managed query, so the cursor is
	 * not closed here. An empty result makes getString throw, because moveToFirst then leaves the
	 * cursor before the first row.
	 */
	public static String getRealPathFromUri(Activity activity, Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null,
				null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	/**
	 * Same lookup through CursorLoader.loadInBackground, called on the current thread; the cursor
	 * is closed before returning. The Images DATA constant names the same column as the audio one.
	 */
	private String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(context, contentUri,
				proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
	
	
	/**
	 * Builds a list dialog for a status of 0 (repeat interval: "None" followed by the DB values),
	 * 1 (talk time from the DB) or 2 (fixed repeat counts, with Custom hidden). For statuses 0 and
	 * 1, every entry except "None" must parse as an integer, because the click handler passes it
	 * to Integer.parseInt outside this try block.
	 */
	private void initiatePopupWindow(final int status)
	{
		try{
		     Dialog dialog = new Dialog(this);
		     dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		     dialog.setContentView(R.layout.dialog_repeat);
		     dialog.setCanceledOnTouchOutside(true);
		     dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		     
			 ListView popuplv = (ListView)dialog.findViewById(R.id.popuplv);
			 TextView textView = (TextView)dialog.findViewById(R.id.textView);
			 TextView Custom = (TextView)dialog.findViewById(R.id.Custom); 
			 List<String> list=new ArrayList<String>();			 
			 Custom.setVisibility(View.VISIBLE);
			 
			 if(status==0)
			 {
				 textView.setText("Repeat Interval time");
				 list.add("None");
				 list.addAll(db.getRepeatIntervals());
			 }
			 else if(status==1)
			 {
				 textView.setText("Talk time");
				 list.addAll(db.getTalktimeIntervals());
			 }
			 else if(status==2)
			 {
				 Custom.setVisibility(View.GONE);
				 textView.setText("Repeat Count");
				 list.add("2");
				 list.add("3");
				 list.add("5");
				 list.add("7");
				 list.add("10");
			 }
			 ListAdapter adapter=new ListAdapter(getApplicationContext(), R.layout.list_item_popup, list,status);
			 popuplv.setAdapter(adapter);
			 
			 popuplv.setOnItemClickListener(new OnItemClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,   
						int pos, long arg3) {
		 			if(status == 0)
					{
		 				SharedPreferences.Editor editor=sharedpreferences.edit();
							 repeattext = list.get(pos);  
							 // Position 0 is "None". Any other pick opens the count dialog and
							 // commits the interval straight away. Choosing 5 and then 3 gives "3
							 // times, 5 min", but closing the count dialog without a pick keeps
							 // the old count.
							 if(pos>0)
							 {
								 initiatePopupWindow(2); 
								 editor.putInt(repeatinterval,Integer.parseInt(list.get(pos)));
							 }
							 else
							 {
								 // Storing 0 makes onCreate treat the repeat as off.
								 repeatTextView.setText("");
								 editor.putInt(repeatinterval,0);
							 }
							 editor.commit();
							 dialog.dismiss();
					}
					if(status == 1)
					{
						SharedPreferences.Editor editor=sharedpreferences.edit();
						editor.putInt(talktime,Integer.parseInt(list.get(pos)));
						editor.commit();
						
						// The label here reads "30 s", while onCreate writes the same value as
						// "30s ".
						talktimeText.setText(list.get(pos)+" s");
						dialog.dismiss();
					}
					if(status == 2)
					{
						SharedPreferences.Editor editor=sharedpreferences.edit();
						editor.putInt(repeatcount,Integer.parseInt(list.get(pos)));
						editor.commit();
						 
						repeatTextView.setText(list.get(pos)+" times, "+repeattext +" min");
						dialog.dismiss();
					}
				}
			});
			 // Replaces the list with a free-entry dialog of the same status.
			 Custom.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					initiateCustomPopupWindow(status);
				}
			});
		    dialog.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Free-entry dialog: status 0 takes minutes for the repeat interval, and any other status
	 * takes seconds for talk time. Any integer parseInt accepts is stored, including 0 or a
	 * negative number, and onCreate shows no label for values that are not above 0.
	 */
	private void initiateCustomPopupWindow(final int status) {
		try{
		     Dialog dialog = new Dialog(this);
		     dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		     dialog.setContentView(R.layout.dialog_custom_interval);
		     dialog.setCanceledOnTouchOutside(true);
		     dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		    
		     final TextView textView = (TextView)dialog.findViewById(R.id.textView);   
		     TextView mins = (TextView)dialog.findViewById(R.id.mins);
		     TextView Cancel = (TextView)dialog.findViewById(R.id.Cancel);  
		     TextView Set = (TextView)dialog.findViewById(R.id.Set); 
		     final EditText value=(EditText)dialog.findViewById(R.id.value);
		     
			 if(status==0)
			 {
				 textView.setText("Repeat Interval time");
				 mins.setText("mins");
			 }
			 else
			 {
				 textView.setText("Talk Time");
				 mins.setText("s");
			 }
			 Set.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						if(status==0)
						{
							try
							{
								SharedPreferences.Editor editor=sharedpreferences.edit();
								// Input that does not parse as an integer is only logged. The
								// stored interval stays as it was, and repeattext and the count
								// dialog follow only after a successful parse of the interval.
								editor.putInt(repeatinterval,Integer.parseInt(value.getText().toString()));
								editor.commit();  
								repeattext = value.getText().toString();
								initiatePopupWindow(2);
							}
							catch(Exception e)
							{
								e.printStackTrace();	
							}
							// The dialog closes whether or not the input parsed.
							dialog.dismiss();
						}
						else
						{
							try
							{
								SharedPreferences.Editor editor=sharedpreferences.edit();
								editor.putInt(talktime,Integer.parseInt(value.getText().toString()));
								editor.commit();
								// The label changes only when the input parsed and was stored.
								talktimeText.setText(value.getText().toString()+" s");
							}
							catch(Exception e)
							{
								e.printStackTrace();	
							}
							dialog.dismiss();
						}
					}
				});
			 Cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
			 });
			 dialog.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns false only when the permission is not granted and no rationale should be shown. A
	 * granted permission is removed from the list if an earlier call added it.
	 */
	@SuppressLint("NewApi")
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		} else {
			if (permissionsList.contains(permission)) {
				permissionsList.remove(permission);
			}
		}
		return true;
	}

	/**
	 * Each checked permission starts as granted and is then overwritten with the result for each
	 * permission that was actually requested. Only a denial in this request can therefore make the
	 * flag "false"; for example, denying READ_EXTERNAL_STORAGE stores "false", and the next
	 * onCreate asks again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
				Map<String, Integer> perms = new HashMap<String, Integer>();
				// Initial
				perms.put(android.Manifest.permission.DISABLE_KEYGUARD, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.WRITE_CALL_LOG, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.RECEIVE_MMS, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
				perms.put(android.Manifest.permission.MODIFY_AUDIO_SETTINGS, PackageManager.PERMISSION_GRANTED);

				// Fill with results
				for (int i = 0; i < permissions.length; i++) {
					// permissions and grantResults are paired by index.
					perms.put(permissions[i], grantResults[i]);
				}
				// Check for Permissions
				if (perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.DISABLE_KEYGUARD) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.RECEIVE_MMS) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) {

					SharedPreferences sp = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("status", "true");
					// apply and then commit both write the same value; "true" stops onCreate from
					// asking again.
					editor.apply();
					editor.commit();
				} else {
					SharedPreferences sp = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("status", "false");
					editor.apply();
					editor.commit();
				}
			}
			break;
			default: {
				// Other request codes go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
	}
}
