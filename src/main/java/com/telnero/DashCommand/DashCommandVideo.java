/*
 * Plays a video full screen in landscape on a white background and closes itself when playback
 * completes, fails or runs past 15 seconds. The media listeners and the timer share FailTimer:
 * whichever path ends first cancels it or finishes the activity, and onDestroy cancels it too.
 */
package com.telnero.DashCommand;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DashCommandVideo extends AppCompatActivity
{
	private VideoView VideoPlayerView;
	private Timer FailTimer;
	
	private MediaPlayer.OnPreparedListener VideoPrepared = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer m)
		{
			// Playback starts as soon as the media is prepared.
			m.start();			
		}
	};
	
	private MediaPlayer.OnCompletionListener VideoFinished = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer m)
		{
			// Stops the timeout so it does not call finish again later.
			FailTimer.cancel();
			finish();
		}
	};
	
	private MediaPlayer.OnErrorListener VideoError = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) 
		{
			FailTimer.cancel();
			finish();
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout container = new LinearLayout(this);

		// Requested before setContentView, since window features must be set before content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		container.setGravity(Gravity.CENTER);
		container.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		
		VideoPlayerView = new VideoView(this);
		VideoPlayerView.setOnPreparedListener(VideoPrepared);
		VideoPlayerView.setOnCompletionListener(VideoFinished);
		VideoPlayerView.setOnErrorListener(VideoError);
		
		String packageName = getResources().getResourceName(0).replace(':','/');
		VideoPlayerView.setVideoPath("android.resource://" + packageName);
		
		container.addView(VideoPlayerView);
		setContentView(container);		
		
		// Close the activity if playback has not finished within 15 seconds.
		FailTimer = new Timer();
		FailTimer.schedule(TimerFinish, 1000 * 15);
	}
	
	private TimerTask TimerFinish = new TimerTask()
	{
		@Override
		public void run() 
		{
			// Runs on the Timer's own thread, not on the UI thread.
			finish();
		}		
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		// Ends the timer's thread, and a pending timeout can no longer finish a closed activity.
		FailTimer.cancel();
		super.onDestroy();
	}
}
