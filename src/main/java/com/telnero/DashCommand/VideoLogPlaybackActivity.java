/*
 * Plays a recorded video beside a log-driven dashboard, keeping MediaPlayer, seek bar and native
 * calls in step through setState. onCreate schedules the log load, creates a player and adds a
 * surface. Each surface creation gives the player its display and requests PLAYING, which from
 * NONE prepares asynchronously; onPrepared then sizes the seek bar, starts playback and starts a
 * polling thread. onPause requests NONE, releasing the player, so the next resume rebuilds the
 * surface and with it a new player. STOPPED is only a request and ends as PAUSED at position zero.
 */
package com.telnero.DashCommand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

public class VideoLogPlaybackActivity extends PPE_Activity
{
	/**
	 * m_state only ever holds NONE, PLAYING or PLAYBACK_PAUSED; STOPPED is only passed to setState
	 * as a request.
	 */
	private static final int VIDEO_LOG_STATE_NONE             = 0;
	private static final int VIDEO_LOG_STATE_STOPPED          = 1;
	private static final int VIDEO_LOG_STATE_PLAYING          = 3;
	private static final int VIDEO_LOG_STATE_PLAYBACK_PAUSED  = 4;
	
	private class CaptureClickListener implements Button.OnClickListener
	{
		public void onClick(View v)
		{
			if( v.getId()==R.id.button_stop )
			{
				setState(VIDEO_LOG_STATE_STOPPED);
			}
			else
			if( v.getId()==R.id.button_pause )
			{
				setState(VIDEO_LOG_STATE_PLAYBACK_PAUSED);
			}
			else
			if( v.getId()==R.id.button_play )
			{
				// Pressing Play hides the controls at once instead of waiting for a tap on the
				// dashboard.
				LinearLayout layout_controls = (LinearLayout)findViewById(R.id.layout_controls);
				layout_controls.setVisibility(View.GONE);
				setState(VIDEO_LOG_STATE_PLAYING);
			}
		}
	}
	
	private class ShowControlsListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Only the dashboard view gets this listener, so each tap on it toggles the controls
			// between shown and gone.
			if( v.getId()==R.id.dashboard )
			{
				LinearLayout layout_controls = (LinearLayout)findViewById(R.id.layout_controls);
				if( layout_controls.getVisibility()==View.VISIBLE )
					layout_controls.setVisibility(View.GONE);
				else
					layout_controls.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class DialogPlaybackFinished implements DialogInterface.OnClickListener
	{
		public void showMessage()
		{
			new AlertDialog.Builder(VideoLogPlaybackActivity.this)
			.setMessage("Playback has finished.")
			.setNegativeButton("OK",this)
			.setPositiveButton("Exit",this)
	    	.setTitle("The End")
	    	.create()
	    	.show();		
		}
		
		public void onClick(DialogInterface dialog, int which)
		{
			if( which==DialogInterface.BUTTON_NEGATIVE )
			{
				// Do nothing, the dialog just closes
			}
			else
			if( which==DialogInterface.BUTTON_POSITIVE )
			{
				finish();
			}
		}
	}
	
	private class DialogNotSupportedClickListener implements DialogInterface.OnClickListener
	{
		public void showError(String errorMessage)
		{
			new AlertDialog.Builder(VideoLogPlaybackActivity.this)
			.setMessage(errorMessage)
			.setNegativeButton("OK",this)
	    	.setTitle("Error")
	    	.create()
	    	.show();			
		}
		
		public void onClick(DialogInterface dialog, int which)
		{
			finish();
		}
	}

	private class VideoLogMediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener
	{
		public void onCompletion(MediaPlayer player)
		{
			SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_video);
			// Pinning progress at the maximum shows the end, since the polling thread may last
			// have set a value up to a second earlier.
			seekbar.setProgress( seekbar.getMax() );
			// Set directly rather than through setState, so no pause is sent to a player that has
			// already finished; a later Play goes through resumePlayback.
			m_state = VIDEO_LOG_STATE_PLAYBACK_PAUSED;
			
			new DialogPlaybackFinished().showMessage();
		}
	}
	
	private class VideoLogMediaPlayerOnPreparedListener implements MediaPlayer.OnPreparedListener
	{
		public void onPrepared(MediaPlayer mp)
		{
			// Runs before start so the seek bar's maximum is the duration in milliseconds, the
			// unit the polling thread and seekPlaybackTo also use.
			prepareSeekBar();
			mp.start();
			// A new polling thread is started for each preparation; one left from an earlier
			// player exits within about a second of its release, once it sees NONE or a null
			// player.
			m_progressThread = new VideoLogProgressThread();
			m_progressThread.start();
			MainActivity.JniCall( 374, null );
		}
	}
	
	private class VideoLogSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
		{
			// Only user drags seek; the polling thread's setProgress calls arrive with fromUser
			// false and so do not loop back into seekTo.
			if( fromUser )
				seekPlaybackTo(progress);
		}
		
		public void onStartTrackingTouch(SeekBar seekbar)
		{
			
		}
		
		public void onStopTrackingTouch(SeekBar seekbar)
		{
			
		}
	}
	
	// Surface the video is played on
	private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
	{
		private SurfaceHolder m_holder;

		public CameraPreview(Context context)
		{
			super(context);
			
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			m_holder = getHolder();
			
			if (m_holder == null)
				Log.v("PPE","m_holder is null");
			
			m_holder.addCallback(this);
			m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);				
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
		}		

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// The player gets its display only once a surface exists. From NONE this starts
			// preparation, with a new player if onPause released the old one; from
			// PLAYBACK_PAUSED it resumes playback.
			if( m_mediaPlayer==null )
				setupVideoPlayer();
			m_mediaPlayer.setDisplay(holder);
			setState(VIDEO_LOG_STATE_PLAYING);
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}	
	}
	
	private class VideoLogControlsHider extends Thread
	{
		public void run()
		{
			Message msg = Message.obtain();
			msg.what = VideoLogPlaybackHandler.VIDEOLOG_PLAYBACK_HANDLER_REMOVE_CONTROLS;

			try
			{
				// Controls hide three seconds after each resume, and a sleep that is interrupted
				// early still sends the message.
				sleep(3000);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// The handler delivers the message on the thread that created it, which for m_handler
			// is the main thread running onCreate.
			m_handler.sendMessage(msg);
		}
	}

	private class VideoLogPlaybackHandler extends Handler
	{
		public static final int VIDEOLOG_PLAYBACK_HANDLER_REMOVE_CONTROLS = 1;
		
		public void handleMessage(Message msg)
		{
			if( msg.what==VIDEOLOG_PLAYBACK_HANDLER_REMOVE_CONTROLS )
			{
				LinearLayout layout_controls = (LinearLayout)findViewById(R.id.layout_controls);
				layout_controls.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * volatile because the polling thread reads it while the main thread sets it to null on
	 * release.
	 */
	volatile MediaPlayer m_mediaPlayer = null;
	CameraPreview m_cameraPreview = null;
	VideoLogProgressThread m_progressThread = null;
	
	
	private class VideoLogProgressThread extends Thread
	{
		@Override
		public void run()
		{
			SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_video);
			int currentPosition;
			
			// Polls once a second and exits when the state turns NONE or the player is released. It
			// also ends on IllegalStateException from the player.
			while( m_state==VIDEO_LOG_STATE_PLAYING || m_state==VIDEO_LOG_STATE_PLAYBACK_PAUSED )
			{
				// Copying into a local means the null check and getCurrentPosition use the same
				// player even if the main thread clears the field in between.
				MediaPlayer player = m_mediaPlayer;
				if( player==null )
					return;
				try
				{
					currentPosition = player.getCurrentPosition();
				} 
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					return;
				}
				
				seekbar.setProgress(currentPosition);
				
				try
				{
					sleep(1000);
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private VideoLogDashboardView m_dashboardView = null;
	/**
	 * volatile because the polling thread loops on it while the main thread changes it.
	 */
	private volatile int m_state = VIDEO_LOG_STATE_NONE;
	private String m_filename = "";
	private VideoLogPlaybackHandler m_handler = null;
	
	public static String getVideoLogDirectory()
	{
		return MainActivity.GetConfigDirPath() + "/videologs/";
	}
	
	// Called when the app starts
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Create the videolog directory, just in case it doesn't exist
		if( false==MainActivity.EnsureDirectoryExists(getVideoLogDirectory()) )
		{
			DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
			dialog.showError("Unable to create the video log directory.");
		}
		else
		{
			Bundle extras = getIntent().getExtras();
				if( extras!=null )
				m_filename = extras.getString("filename");
			
			// An intent without extras, or one without "filename", leaves nothing to play and ends
			// in the error dialog, whose OK finishes the activity.
			if( m_filename==null || m_filename.compareTo("")==0 )
			{
				DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
				dialog.showError("No video log was loaded.");
			}
			else
			{
				setContentView(R.layout.video_log_playback_activity);
				
				Button stopButton = (Button)findViewById(R.id.button_stop);
				stopButton.setOnClickListener(new CaptureClickListener());
				
				Button pauseButton = (Button)findViewById(R.id.button_pause);
				pauseButton.setOnClickListener(new CaptureClickListener());
				
				Button playButton = (Button)findViewById(R.id.button_play);
				playButton.setOnClickListener(new CaptureClickListener());
				
				// onResume replaces this surface through handleDeviceOrientation.
				m_cameraPreview = new CameraPreview(this);
				LinearLayout preview = (LinearLayout) findViewById(R.id.camera_preview);
				preview.addView(m_cameraPreview);
		
				// Create a clickable and z-orderable layer for the VideoLogDashboardView. 
				m_dashboardView = (VideoLogDashboardView)findViewById(R.id.dashboard);
				m_dashboardView.bringToFront();
				m_dashboardView.setOnClickListener(new ShowControlsListener());
				
				// Create a clickable and z-orderable layer for the controls.
				LinearLayout layout_controls = (LinearLayout)findViewById(R.id.layout_controls);
				layout_controls.bringToFront();
	
				// Both native calls go through the render thread's schedule rather than
				// MainActivity.JniCall; the first passes the log's full path and the second the
				// value 200.
				loadLogfile();
				// The player is created here but gets no display until surfaceCreated, which also
				// starts its preparation.
				setupVideoPlayer();
				m_handler = new VideoLogPlaybackHandler();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // Without a log there is no player screen, only the error dialog that ends the activity.
	    if( m_cameraPreview==null )
	    	return;
	    
	    // Go fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    // Video playback is always landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Recreating the surface brings a fresh surfaceCreated, and with it a new player if
		// onPause released the old one.
		handleDeviceOrientation();
		
		VideoLogControlsHider videoLogControlsHider = new VideoLogControlsHider();
		videoLogControlsHider.start();
	}
	
	@Override
	protected void onPause()
	{
		// After the base call, requesting NONE releases the player from PLAYING or PAUSED, and
		// from NONE releases one that was created but never prepared.
		super.onPause();
		
		// Release resources
		setState(VIDEO_LOG_STATE_NONE);
		
		if( isFinishing() )
		{
			// Make sure C++ knows that playback has been halted on the Android path
			MainActivity.JniCall( 373, null );
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		handleDeviceOrientation();
	}
	
	private void loadLogfile()
	{
		String logFilename = VideoLogRecordActivity.getLogFilePath(m_filename);
		
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( 379, new Object[] { logFilename} );
		
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( 380, new Object[] { 200 } );
	}
	
	private void handleDeviceOrientation()
	{
		LinearLayout preview = (LinearLayout)findViewById(R.id.camera_preview);
		
		// Recreate the video surface
		preview.removeView(m_cameraPreview);
		// A new SurfaceView gets a new surface and a new surfaceCreated; if this runs while
		// playing, that call's PLAYING request is ignored and only the display moves.
		m_cameraPreview = new CameraPreview(this);
		preview.addView(m_cameraPreview);
	}

	public void render()
	{
		m_dashboardView.render();
	}
	
	private void prepareSeekBar()
	{
		SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_video);
		// getDuration is in milliseconds, so a 90-second video gives a maximum of 90,000, which
		// getCurrentPosition maps onto directly.
		seekbar.setMax( m_mediaPlayer.getDuration() );
		seekbar.setOnSeekBarChangeListener( new VideoLogSeekBarChangeListener() );
	}
	
	private boolean setupVideoPlayer()
	{
		boolean success = false;
		// The data source is a local file path built from the base name in m_filename.
		String url = VideoLogRecordActivity.getVideoFilePath(m_filename);

		// Listeners are set before preparation so onPrepared and onCompletion reach this activity
		// for each new player.
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setOnCompletionListener( new VideoLogMediaPlayerCompletionListener() );
		m_mediaPlayer.setOnPreparedListener( new VideoLogMediaPlayerOnPreparedListener() );
		
		try
		{
			// Each failure shows the same error dialog, whose OK finishes the activity, and
			// returns false.
			m_mediaPlayer.setDataSource(url);
			success = true;
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
			dialog.showError("There was an error loading the video");
		} catch (SecurityException e)
		{
			e.printStackTrace();
			DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
			dialog.showError("There was an error loading the video");
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
			dialog.showError("There was an error loading the video");
		} catch (IOException e)
		{
			e.printStackTrace();
			DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
			dialog.showError("There was an error loading the video");
		}
		
		return success;
	}
	
	private boolean prepareVideoPlayer()
	{
		boolean success = true;
		
		try
		{
			// prepareAsync returns at once and onPrepared fires later; IllegalStateException comes
			// from a player whose state does not allow preparing.
			m_mediaPlayer.prepareAsync();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	private void releaseMediaPlayer()
	{
		m_mediaPlayer.release();
		m_mediaPlayer = null;
	}

	private void startPlayback()
	{
		if( prepareVideoPlayer() )
		{
			m_state = VIDEO_LOG_STATE_PLAYING;
			// playback starts once the player has been prepared
		}
		else
		{
			DialogNotSupportedClickListener dialog = new DialogNotSupportedClickListener();
			dialog.showError("There was an error preparing the video");
		}
	}
	
	private void stopPlayback()
	{		
		// Seeking first also sends the native side a position of 0.0, and the pause and native
		// call 375 then match pausePlayback.
		seekPlaybackTo(0);
		m_mediaPlayer.pause();
		MainActivity.JniCall( 375, null );
		SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_video);
		seekbar.setProgress(0);
		
		// Same as pause, nothing else to do
		m_state = VIDEO_LOG_STATE_PLAYBACK_PAUSED;
	}
	
	private void resumePlayback()
	{
		m_mediaPlayer.start();
		MainActivity.JniCall( 374, null );
		m_state = VIDEO_LOG_STATE_PLAYING;
	}
	
	private void pausePlayback()
	{
		m_mediaPlayer.pause();
		MainActivity.JniCall( 375, null );
		m_state = VIDEO_LOG_STATE_PLAYBACK_PAUSED;
	}
	
	private void seekPlaybackTo(int seekTo)
	{
		m_mediaPlayer.seekTo(seekTo);
		
		// Seeking to 30,000 ms in a 120,000 ms video sends 0.25; the division is in double, so a
		// zero duration gives NaN or Infinity rather than an exception.
		Double percentDone = (double)seekTo / m_mediaPlayer.getDuration();
		MainActivity.JniCall( 376, new Object[] { percentDone } );
	}

	/**
	 * Allowed moves: from NONE only to PLAYING; from PLAYING to STOPPED, PAUSED or NONE; from
	 * PAUSED to PLAYING, STOPPED or NONE. NONE while NONE releases a player that never started.
	 * Any other request, such as PLAYING while PLAYING, is ignored.
	 */
	private void setState(int newState)
	{
		// The log shows raw state numbers, for example "m_state=3 newState=4" when pausing during
		// playback.
		Log.v("PPE","m_state="+m_state+" newState="+newState);
		
		if( m_state==VIDEO_LOG_STATE_NONE )
		{
			if( newState==VIDEO_LOG_STATE_PLAYING )
			{
				startPlayback();
			}
			else
			if( newState==VIDEO_LOG_STATE_NONE && m_mediaPlayer!=null )
			{
				releaseMediaPlayer();
			}
		}
		else
		if( m_state==VIDEO_LOG_STATE_PLAYING )
		{
			if( newState==VIDEO_LOG_STATE_STOPPED )
			{
				stopPlayback();
			}
			else
			if( newState==VIDEO_LOG_STATE_PLAYBACK_PAUSED )
			{
				pausePlayback();
			}
			else
			if( newState==VIDEO_LOG_STATE_NONE )
			{
				// The release happens before the state changes, so the polling thread stops either
				// on a null player or on NONE.
				releaseMediaPlayer();
				m_state = VIDEO_LOG_STATE_NONE;
			}
		}
		else
		if( m_state==VIDEO_LOG_STATE_PLAYBACK_PAUSED )
		{
			if( newState==VIDEO_LOG_STATE_PLAYING )
			{
				resumePlayback();
			}
			else
			if( newState==VIDEO_LOG_STATE_STOPPED )
			{
				stopPlayback();
			}
			else
			if( newState==VIDEO_LOG_STATE_NONE )
			{
				releaseMediaPlayer();
				m_state = VIDEO_LOG_STATE_NONE;
			}
		}
	}
}
