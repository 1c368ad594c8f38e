/*
 * Shows a radio list of the camcorder qualities the device has profiles for, with the stored one
 * checked, and saves a choice by passing its label to MainActivity.JniCall before closing. The
 * rows are rebuilt on every resume from the stored label. Each quality row's item id is its
 * CamcorderProfile constant, which rowSelected turns back into a label. A row tap and a radio
 * check both end in rowSelected.
 */
package com.telnero.DashCommand;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class VideoLogSettingsActivity extends PPE_Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
  PListAdapter m_adapter = null;
  Camera m_camera = null;
  Camera.Parameters m_cameraParameters = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    ListView listView = new ListView(this);
    m_adapter = new PListAdapter(this);
    m_adapter.SetOnCheckedChangeListener(this);
    listView.setAdapter(m_adapter);
    listView.setOnItemClickListener(this);
    setContentView(listView);
  }
  
  @Override
  protected void onResume() { 
    super.onResume();
    // Rebuilding on each resume keeps the checked row in step with the stored label.
    layout();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }
  
  private void layout() {
    m_adapter.Clear();
    m_adapter.addItem(new PListItem(0, "Resolution"));
    String qualityString = (String) MainActivity.JniCall(171, null);
    // An empty or unknown label maps to QUALITY_HIGH, which matches no row, so no row is checked
    // then.
    int quality = VideoLogRecordActivity.getQuality(qualityString);
    
    // Rows are added only for qualities with a profile, so the header is followed by a
    // device-dependent subset in fixed order: 1080P, 720P, 480P, QVGA, CIF, QCIF.
    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
      m_adapter.addItemWithId(new PListItem(6, VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_1080P), quality == CamcorderProfile.QUALITY_1080P), CamcorderProfile.QUALITY_1080P);
    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
      m_adapter.addItemWithId(new PListItem(6, VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_720P), quality == CamcorderProfile.QUALITY_720P), CamcorderProfile.QUALITY_720P);
    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
      m_adapter.addItemWithId(new PListItem(6, VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_480P), quality == CamcorderProfile.QUALITY_480P), CamcorderProfile.QUALITY_480P);
    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA))
      m_adapter.addItemWithId(new PListItem(6, VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_QVGA), quality == CamcorderProfile.QUALITY_QVGA), CamcorderProfile.QUALITY_QVGA);
    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
      m_adapter.addItemWithId(new PListItem(6, VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_CIF), quality == CamcorderProfile.QUALITY_CIF), CamcorderProfile.QUALITY_CIF);
    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF))
      m_adapter.addItemWithId(new PListItem(6, VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_QCIF), quality == CamcorderProfile.QUALITY_QCIF), CamcorderProfile.QUALITY_QCIF);
    
    m_adapter.notifyDataSetChanged();
  }
  
  /**
   * The id is cast back to the quality constant, and its label is stored via JniCall 170; the
   * record screen rereads it once this activity finishes.
   */
  public void rowSelected(int position, long id) {
    m_adapter.RadioSelected(position);
    int quality = (int) id;
    String qualityString = VideoLogRecordActivity.getQualityString(quality);
    MainActivity.JniCall(170, new Object[] { qualityString });
    finish();
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    rowSelected(position, id);
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only a check saves; the row position comes from the button's tag, so the adapter must tag
    // each radio with its position.
    if (isChecked) {
      int position = (Integer) buttonView.getTag();
      long id = m_adapter.getItemId(position);
      rowSelected(position, id);
    }
  }
}
