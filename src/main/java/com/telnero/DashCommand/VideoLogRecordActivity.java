/*
 * Runs the landscape camera screen that records video logs. onCreate checks for a camera and the
 * log directory, then builds the preview surface and a one-row settings list; onResume opens the
 * camera and starts its preview. Record and Stop toggle through startRecording and stopRecording,
 * which hand the unlocked camera to a MediaRecorder, write an .mp4 named after the start time and
 * ask MainActivity.JniCall to save a matching .lgf log. The camera, recorder, preview view and
 * m_isRecording flag are shared by these methods, and onPause stops any recording before releasing
 * the camera. Quality travels as a label string between this screen and VideoLogSettingsActivity,
 * mapped to CamcorderProfile constants by the two static helpers.
 */
package com.telnero.DashCommand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class VideoLogRecordActivity extends PPE_Activity implements AdapterView.OnItemClickListener {
  /**
   * Request code for the quality picker; onActivityResult acts only on this one and then rereads
   * the quality label.
   */
  private final static int ID_CHOOSE_QUALITY = 1;
  
  /**
   * Labels shown in the settings rows and passed through JniCall; getQualityString and getQuality
   * map them in both directions, so a new quality needs an entry in each.
   */
  private final static String STRING_1080P = "1080P";
  private final static String STRING_720P = "720P";
  private final static String STRING_480P = "480P";
  private final static String STRING_QVGA = "QVGA";
  private final static String STRING_CIF = "CIF";
  private final static String STRING_QCIF = "QCIF";
  
  /**
   * Held from onResume to onPause; null while paused, or when opening or configuring it failed.
   */
  Camera m_camera = null;
  /**
   * Exists only while a recording is being prepared or running; releaseMediaRecorder sets it back
   * to null and relocks the camera.
   */
  MediaRecorder m_mediaRecorder = null;
  CameraPreview m_cameraPreview = null;
  /**
   * Set by setCamcorderProfile on each record press and null until then or when the chosen quality
   * has no profile, which blocks recording; setCameraProfile also sizes the preview from it when
   * it is non-null.
   */
  CamcorderProfile m_camcorderProfile = null;
  private String m_qualityString = "";
  
  private CaptureClickListener m_clickListener = new CaptureClickListener();
  
  private PListAdapter m_adapter = null;
  
  /**
   * True from a successful record press until stop; it stops startRecording and stopRecording from
   * running twice, and it blocks zooming.
   */
  private boolean m_isRecording = false;
  private VideoLogDashboardView m_dashboardView = null;
  
  /**
   * Base name shared by the .mp4 and .lgf files of the current recording; it is replaced at each
   * start.
   */
  private String m_filename = "";
  
  /**
   * Ends with a slash, so the file-path helpers append a name directly.
   */
  public static String getVideoLogDirectory() {
    return MainActivity.GetConfigDirPath() + "/videologs/";
  }
  
  /**
   * Any constant other than the six mapped ones yields an empty string; for example, QUALITY_HIGH
   * gives "".
   */
  public static String getQualityString(int quality) {
    String qualityString = "";
    
    if (quality == CamcorderProfile.QUALITY_1080P)
      qualityString = STRING_1080P;
    else if (quality == CamcorderProfile.QUALITY_720P)
      qualityString = STRING_720P;
    else if (quality == CamcorderProfile.QUALITY_480P)
      qualityString = STRING_480P;
    else if (quality == CamcorderProfile.QUALITY_CIF)
      qualityString = STRING_CIF;
    else if (quality == CamcorderProfile.QUALITY_QCIF)
      qualityString = STRING_QCIF;
    else if (quality == CamcorderProfile.QUALITY_QVGA)
      qualityString = STRING_QVGA;
      
    return qualityString;
  }
  
  /**
   * Any label not among the six, including an empty one, falls back to QUALITY_HIGH; the label
   * must be non-null, since equals is called on it.
   */
  public static int getQuality(String qualityString) {
    int quality;
    
    if (qualityString.equals(STRING_1080P))
      quality = CamcorderProfile.QUALITY_1080P;
    else if (qualityString.equals(STRING_720P))
      quality = CamcorderProfile.QUALITY_720P;
    else if (qualityString.equals(STRING_480P))
      quality = CamcorderProfile.QUALITY_480P;
    else if (qualityString.equals(STRING_CIF))
      quality = CamcorderProfile.QUALITY_CIF;
    else if (qualityString.equals(STRING_QCIF))
      quality = CamcorderProfile.QUALITY_QCIF;
    else if (qualityString.equals(STRING_QVGA))
      quality = CamcorderProfile.QUALITY_QVGA;
    else
      quality = CamcorderProfile.QUALITY_HIGH;
    
    return quality;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // In both error branches the dialog is shown, finish is called at once and the layout setup
    // below is skipped; the dialog's OK button also calls finish.
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      (new AlertDialog.Builder(this))
      .setMessage("DashCommand does not detect a camera on this device. You must have a camera to use the video logging feature.")
      .setNegativeButton("OK", new DialogNotSupportedClickListener())
      .setTitle("Error")
      .create()
      .show();
      finish();
    }
    else if (!MainActivity.EnsureDirectoryExists(getVideoLogDirectory())) {
      (new AlertDialog.Builder(this))
      .setMessage("Unable to create the video log directory.")
      .setNegativeButton("OK", new DialogNotSupportedClickListener())
      .setTitle("Error")
      .create()
      .show();
      finish();
    }
    else {
      setContentView(R.layout.video_log_record_activity);
    
      Button captureButton = (Button) findViewById(R.id.button_record);
      captureButton.setOnClickListener(m_clickListener);
      Button stopButton = (Button) findViewById(R.id.button_stop);
      stopButton.setOnClickListener(m_clickListener);
      
      // The preview view is replaced by handleDeviceOrientation, so other code must reach it
      // through m_cameraPreview rather than keep its own reference.
      m_cameraPreview = new CameraPreview(this);
      LinearLayout preview = (LinearLayout) findViewById(R.id.camera_preview);
      preview.addView(m_cameraPreview);
      
      m_dashboardView = (VideoLogDashboardView) findViewById(R.id.dashboard);
      m_dashboardView.setOnClickListener(m_clickListener);
      // Raised above the preview so the dashboard overlay stays visible and clickable; a click on
      // it toggles zoom.
      m_dashboardView.bringToFront();
    
      m_adapter = new PListAdapter(this);
    
      ListView listSettings = (ListView) findViewById(R.id.list_settings);
      listSettings.setAdapter(m_adapter);
      listSettings.setOnItemClickListener(this);
    
      // The current quality label is read through JniCall 171; onActivityResult repeats this read
      // after the picker returns.
      m_qualityString = (String) MainActivity.JniCall(171, null);
      populateListSettings();
    }
  }
  
  /**
   * Rebuilds the list from scratch with a header row and a Quality row showing m_qualityString;
   * tapping any row opens the picker.
   */
  private void populateListSettings() {
    m_adapter.Clear();
    m_adapter.addItem(new PListItem(0, "Settings"));
    m_adapter.addItem(new PListItem(3, "Quality", m_qualityString));
    m_adapter.notifyDataSetChanged();
  }
  
  @Override
  protected void onResume() { 
     super.onResume();
     // Fullscreen and landscape are reapplied on every resume, before the camera is opened.
     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
     // A null result means opening or configuring failed, and the activity closes instead of
     // previewing.
     m_camera = getCameraInstance();
     
     if (m_camera != null) {
       startPreview(); 
       // handleDeviceOrientation stops the preview that was just started and swaps in a new
       // surface, whose surfaceCreated callback starts the preview again.
       handleDeviceOrientation();
     }
     else
       finish();
  }
  
  @Override
  protected void onPause() { 
    super.onPause();
    // A recording still running is stopped and saved, as Stop does, while the camera is still held.
    stopRecording();
    releaseCamera();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    handleDeviceOrientation();
  }
    
  /**
   * Order matters: the preview stops before its surface is removed, and the new CameraPreview
   * restarts it through surfaceCreated once attached. m_camera must be non-null here, because
   * stopPreview dereferences it.
   */
  private void handleDeviceOrientation() {
    stopPreview();
    LinearLayout preview = (LinearLayout) findViewById(R.id.camera_preview);
    preview.removeView(m_cameraPreview);
    m_cameraPreview = new CameraPreview(this);
    preview.addView(m_cameraPreview);
    setDisplayOrientation(m_camera);
  }
  
  /**
   * Returns null after a dialog if open throws. Returns null with no dialog from here if
   * setCameraProfile fails, since that method shows its own; in that case the camera is released
   * first.
   */
  private Camera getCameraInstance() {
    Camera camera = null;
    try {
      camera = Camera.open();
    }
    catch (Exception e) {
      (new AlertDialog.Builder(this))
      .setMessage("The camera is already in use. You must exit the app that is using the camera before using the video logging feature.")
      .setNegativeButton("OK", null)
      .setTitle("Error")
      .create()
      .show();
      return camera;
    }
    
    if (!setCameraProfile(camera)) {
      Log.v("PPE", "Error: setCameraProfile failed");
      camera.release(); // Could not set camera parameters, so camera instance is useless
      camera = null;
    }
      
    return camera;
  }
  
  /**
   * Binds the current holder on every call, because rotation and zoom replace the surface; an
   * IOException is only logged and leaves the preview stopped.
   */
  private void startPreview() {
    if (m_camera != null) {
      try {
        m_camera.setPreviewDisplay(m_cameraPreview.getHolder());
        m_camera.startPreview();
      }
      catch (IOException e) {
        Log.v("PPE", "Exception starting the camera preview " + e.getMessage());
        e.printStackTrace();
      }
    }
  }
  
  private void stopPreview() {
    m_camera.stopPreview();
  }
  
  public void render() {
    m_dashboardView.render();
  }
  
  /**
   * The camera is relocked only when a recorder existed, which matches the unlock in
   * prepareVideoRecorder and lets the app preview with it again.
   */
  private void releaseMediaRecorder() {
    if (m_mediaRecorder != null) {
      m_mediaRecorder.reset();
      m_mediaRecorder.release();
      m_mediaRecorder = null;
      m_camera.lock();
    }
  }
  
  private void releaseCamera() {
    if (m_camera != null) {
      m_camera.release();
      m_camera = null;
    }
  }
  
  private void showRecordingFailedError() {
    (new AlertDialog.Builder(this))
    .setMessage("There was an error initializing the video. Please try lowering your video quality.")
    .setNegativeButton("OK", null)
    .setTitle("Error")
    .create()
    .show();
  }
  
  /**
   * Both helpers use the same directory and base name, so a name "X" gives X.mp4 and X.lgf side by
   * side; that shared base is how a video and its log are paired.
   */
  public static String getVideoFilePath(String filename) {
    String filePath = VideoLogRecordActivity.getVideoLogDirectory();
    return (filePath + filename + ".mp4");
  }
  
  public static String getLogFilePath(String filename) {
    String filePath = VideoLogRecordActivity.getVideoLogDirectory();
    return (filePath + filename + ".lgf");
  }
  
  /**
   * Returns false below API 8 without showing a dialog. startRecording records only with a profile,
   * so a null one ends in its error dialog.
   */
  private boolean setCamcorderProfile() {
    // The profile is fetched again from the current label on every record press, so a quality
    // changed in settings applies to the next recording.
    if (Build.VERSION.SDK_INT >= 8) {
      int quality = getQuality(m_qualityString);
      
      try {
        m_camcorderProfile = CamcorderProfile.get(quality);
        return true;
      }
      catch (RuntimeException runtimeException) {
        m_camcorderProfile = null;
      }
      
      if (m_camcorderProfile == null) {
        Log.e("PPE", "m_camcorderProfile is null " + quality);
        (new AlertDialog.Builder(this))
        .setMessage("The quality setting is not valid on this device")
        .setNegativeButton("OK", null)
        .setTitle("Error")
        .create()
        .show();
      }
    }
    
    return false;
  }
  
  /**
   * Writes video-oriented parameters to an open camera. It returns false after its own error
   * dialog when the parameters cannot be read or set, and returns true with nothing changed below
   * API 8.
   */
  private boolean setCameraProfile(Camera camera) {
    if (Build.VERSION.SDK_INT >= 8) {
      Camera.Parameters mParameters = camera.getParameters();
      if (mParameters == null)
      {
        Log.e("PPE", "Error reading camera parameters");
        showRecordingFailedError();
        return false;
      }
      mParameters.set("cam_mode", 1);
      
      // The preview follows the recording frame size only after an earlier record press has chosen
      // a profile; the supported sizes are only logged.
      if (m_camcorderProfile != null) {
        mParameters.setPreviewSize(m_camcorderProfile.videoFrameWidth, m_camcorderProfile.videoFrameHeight);
        List<Camera.Size> previewSizes = mParameters.getSupportedPreviewSizes();
        for (int i=0;i<previewSizes.size();++i) {
          Log.v("PPE", "size = " + previewSizes.get(i).width + " " + previewSizes.get(i).height);
        }
      }
      
      // Continuous-video focus is requested only when it is listed, since setParameters throws on
      // a mode the camera rejects.
      List<String> modes = mParameters.getSupportedFocusModes();
      if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }
      
      try {
        camera.setParameters(mParameters);
      }
      catch (RuntimeException exception) {
        Log.v("PPE", "Failed to set the camera parameters " + exception.getMessage());
        showRecordingFailedError();
        return false;
      }
    }
    return true;
  }

  /**
   * Rotates the camera display to match the current screen rotation.
   */          
  private void setDisplayOrientation (Camera camera) {
    if (camera != null) {
      int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
      int degrees = 0;
      // Worked example: the landscape screen reports ROTATION_90 and gets 0 degrees, portrait
      // ROTATION_0 gets 90, and any other value keeps 0.
      switch (rotation) {
        case Surface.ROTATION_0: degrees = 90; break;
        case Surface.ROTATION_90: degrees = 0; break;
        case Surface.ROTATION_180: degrees = 270; break;
        case Surface.ROTATION_270: degrees = 180; break;
        default: break;
      }
      
      if (Build.VERSION.SDK_INT >= 8) {
        camera.setDisplayOrientation(degrees);
      }
      else {
        Camera.Parameters camParams = camera.getParameters();
        camParams.set("orientation", "landscape");
        camParams.set("rotation", degrees);
        camera.setParameters(camParams);
      }
    }
  }
  
  /**
   * One listener serves record, stop and the dashboard, branching on the clicked view's id.
   */
  private class CaptureClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.button_stop) {
        stopRecording();
      }
      else if (v.getId() == R.id.button_record) {
        startRecording();
      }
      // Zooming rebuilds the preview surface, which the recorder draws on, so it waits until the
      // recording stops.
      else if (v.getId() == R.id.dashboard && !m_isRecording) {
        zoomPreview();
      }
    }
  }
  
  /**
   * Each new instance starts the camera preview once its surface exists; one is created per
   * orientation change or zoom.
   */
  private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
      private SurfaceHolder m_holder = this.getHolder();
      
      public CameraPreview(Context context) {
          super(context);
          if (m_holder == null) {
            Log.v("PPE", "m_holder is null");
          }
          m_holder.addCallback(this);
          // Push-buffer type is what older Android versions need for a camera preview surface;
          // later versions set it on their own.
          m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      }

      public void surfaceCreated(SurfaceHolder holder) {   
        startPreview();
      }
      
      public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. The activity releases the camera in onPause.
      }
      
      public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      }
  }
  
  /**
   * Toggles the preview container between a slot in the left-side column and its place in the root
   * layout, using "is it already inside the column" as the state.
   */
  private void zoomPreview() {
    RelativeLayout previewContainer = (RelativeLayout) findViewById(R.id.preview_container);
    RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
    LinearLayout leftsideContainer = (LinearLayout) findViewById(R.id.leftside_container);
    
    if (leftsideContainer.findViewById(R.id.preview_container) == null) {
      rootLayout.removeView(previewContainer);
      // Placed at index 0, above the column's other children; weight 8 is set on the params the
      // column assigned, which sets its share of the column's space.
      leftsideContainer.addView(previewContainer, 0);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
      lp.weight = 8.0f;
    }
    else {
      leftsideContainer.removeView(previewContainer);
      rootLayout.addView(previewContainer);
      // Back in the root layout the preview is the large view, and the toast tells the user a tap
      // shrinks it.
      Toast toast = Toast.makeText(this, "Tap to shrink preview", Toast.LENGTH_LONG);
      toast.show();
    }
    // The preview container moved to a new parent, so the surface is rebuilt and reoriented.
    handleDeviceOrientation();
  }
  
  private void showRecordButton() {
    Button recordButton = (Button) findViewById(R.id.button_record);
    recordButton.setVisibility(View.VISIBLE);
    Button stopButton = (Button) findViewById(R.id.button_stop);
    stopButton.setVisibility(View.GONE);
  }
  
  private void showStopButton() {
    Button recordButton = (Button) findViewById(R.id.button_record);
    recordButton.setVisibility(View.GONE);
    Button stopButton = (Button) findViewById(R.id.button_stop);
    stopButton.setVisibility(View.VISIBLE);
  }
  
  /**
   * Builds a recorder on the unlocked camera, keeping MediaRecorder's required order: camera,
   * sources, profile, output, preview, then prepare. On a prepare failure the recorder is
   * released, which also relocks the camera, and false is returned.
   */
  private boolean prepareVideoRecorder(){
    m_mediaRecorder = new MediaRecorder();

    // Step 1: Unlock and set camera to MediaRecorder
    m_camera.unlock();
    m_mediaRecorder.setCamera(m_camera);

    // Step 2: Set sources
    m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    m_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    
    // Same rotation-to-degrees table as setDisplayOrientation, stored as a hint in the file so
    // players rotate the video the way the preview was shown.
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0: degrees = 90; break;
      case Surface.ROTATION_90: degrees = 0; break;
      case Surface.ROTATION_180: degrees = 270; break;
      case Surface.ROTATION_270: degrees = 180; break;
      default: break;
    }
    m_mediaRecorder.setOrientationHint(degrees);

    // Step 3: Set a CamcorderProfile (requires API Level 8 or higher)
    if (Build.VERSION.SDK_INT >= 8 && m_camcorderProfile != null)
      m_mediaRecorder.setProfile(m_camcorderProfile);

    // Step 4: Set output file
    m_mediaRecorder.setOutputFile(VideoLogRecordActivity.getVideoFilePath(m_filename));

    // Step 5: Set the preview output
    m_mediaRecorder.setPreviewDisplay(m_cameraPreview.getHolder().getSurface());

    // Step 6: Prepare configured MediaRecorder
    try {
        m_mediaRecorder.prepare();
    } catch (IllegalStateException e) {
        Log.d("PPE", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
        releaseMediaRecorder();
        return false;
    } catch (IOException e) {
        Log.d("PPE", "IOException preparing MediaRecorder: " + e.getMessage());
        releaseMediaRecorder();
        return false;
    }
    return true;
  }
  
  /**
   * Does nothing unless a recording is running, so the call from onPause has no effect when idle.
   */
  private void stopRecording() {
    if (m_isRecording) {
      m_isRecording = false;
      showRecordButton();
      MainActivity.JniCall(373, null);
      // Both native calls come before the recorder stops; this one takes the .lgf path and returns
      // a Boolean success flag.
      Boolean saveSuccess = (Boolean) MainActivity.JniCall(378, new Object[] { getLogFilePath(m_filename) });
      try {
        m_mediaRecorder.stop();
      }
      catch (RuntimeException stopException) {
        Log.v("PPE", "There is a stopException " + stopException.getMessage());
        stopException.printStackTrace();
        // The video is left unfinished, so it is deleted below as one without a log, and its log
        // goes with it.
        new File(getLogFilePath(m_filename)).delete();
        saveSuccess = false;
      }
      
      startPreview();
      releaseMediaRecorder();

      // A failed log save or a failed stop deletes the video, so no .mp4 is kept without its log.
      if (!saveSuccess) {
        File videoFile = new File(VideoLogRecordActivity.getVideoFilePath(m_filename));
        videoFile.delete();
      }
    }
  }
  
  private void startRecording() {
    if (!m_isRecording) {
      m_isRecording = true;
      // Colons in the default Date text become dashes so the text can serve as a file name.
      m_filename = (new Date()).toString();
      m_filename = m_filename.replace(":", "-");
      
      // The preview stops before the recorder takes the camera; each failure path below clears the
      // flag and restarts the preview.
      stopPreview();
      setCamcorderProfile();
      
      // A null profile skips prepareVideoRecorder, and the releaseMediaRecorder call in the else
      // branch then does nothing.
      if (m_camcorderProfile != null && prepareVideoRecorder()) {
        try{
          m_mediaRecorder.start();
          // The native call and the Stop button follow only a start that did not throw.
          MainActivity.JniCall(372, null);
          showStopButton();
        }
        catch (RuntimeException startException) {
          Log.v("PPE", "There is a startException " + startException.getMessage());
          m_isRecording = false;
          releaseMediaRecorder();
          startPreview();
          showRecordingFailedError();
          startException.printStackTrace();
        }
      }
      else {
        m_isRecording = false;
        releaseMediaRecorder();
        startPreview();
        showRecordingFailedError();
      }
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Every row, the header included, opens the quality picker.
    Intent settingsIntent = new Intent(this, VideoLogSettingsActivity.class);
    startActivityForResult(settingsIntent, ID_CHOOSE_QUALITY);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch(requestCode) {
      case ID_CHOOSE_QUALITY:
        // The result code and intent are ignored; the label is reread whether or not a new quality
        // was picked.
        m_qualityString = (String) MainActivity.JniCall(171, null);
        populateListSettings();
        break;
    }
  }
  
  /**
   * OK on the two startup error dialogs closes the activity.
   */
  private class DialogNotSupportedClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      finish();
    }
  }
  
}
