/*
 * Full-screen editor that previews the file named by the "filePath" extra, lets the user pick a
 * start/end range, mirror the picture and toggle playback, and then returns crop parameters as a
 * JSON string in the "datas" result extra. The preview view pushes playback progress into the
 * progress view. Drags on the progress view send the range back to the preview and into the
 * startTime/endTime fields, which the send button merges into the preview's cropping JSON. A
 * CustomAlertDialog then collects a file name before the result is set, and it also reports load
 * errors by finishing the activity.
 */
package com.quanovex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.JS2NativePlug.R;
import com.quanovex.view.CustomAlertDialog;
import com.quanovex.view.VideoPreviewView;
import com.quanovex.view.VideoProgressView;

import java.io.File;

public class CropVideoActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = this.getWindow();
    // Transparent bars plus these layout flags let the content draw behind the status and
    // navigation bars.
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    View decorView = window.getDecorView();
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    setContentView(R.layout.activity_crop_video);

    Intent intent = getIntent();
    String filePath = intent.getStringExtra("filePath");

    videoPreviewView = findViewById(R.id.videoPreviewView);
    VideoProgressView videoProgressView=findViewById(R.id.videoProgressView);

    String fileName = intent.getStringExtra("fileName");

    // The extension test is case-insensitive. fileType 1 marks an image and is passed to the
    // dialog; anything else keeps the default 0.
    if (
        filePath.toLowerCase().endsWith(".png") ||
            filePath.toLowerCase().endsWith(".jpg") ||
            filePath.toLowerCase().endsWith(".jpeg") ||
            filePath.toLowerCase().endsWith(".bmp") ||
            filePath.toLowerCase().endsWith(".gif")
    ) {
      fileType = 1;
    }

    videoPreviewView.setOnVideoUpdateProgress(new VideoPreviewView.setVideoUpdateProgress() {
      @Override
      public void updateProgress(int currentProgress) {
        videoProgressView.setCurrentProgress(currentProgress);
      }

      @Override
      public void onError() {
        showCustomAlertDialog(
            1,
            "返回",
            null,
            "视频加载失败~",
            ""
        );
      }

      @Override
      public void onLayout() {
        // The video is loaded only after the view has been laid out, and only if the file exists.
        // The duration is handed to the progress view once the path is set.
        if (!new File(filePath).exists()) return;
        videoPreviewView.setVideoPath(filePath);
        videoProgressView.setDuration(videoPreviewView.getDuration());
      }
    });
    videoProgressView.setOnDragCallback(new VideoProgressView.OnDragCallback() {
      @Override
      public void time(int startTime, int endTime, boolean startDrag, boolean endDrag) {
        // The latest range is kept in fields so the send button can read it later.
        CropVideoActivity.this.startTime = startTime;
        CropVideoActivity.this.endTime = endTime;
        videoPreviewView.setPlayTime(startTime, endTime, startDrag, endDrag);
      }
    });


    TextView send = findViewById(R.id.send);
    send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        JSONObject videoCroppingParameters = videoPreviewView.getVideoCroppingParameters();

        // endTime 0 is taken to mean no range was chosen, so the full duration divided by 1000 is
        // used instead. For example, 15000 becomes 15.
        if (endTime == 0) {
          endTime = videoPreviewView.getDuration() / 1000;
        }
        videoCroppingParameters.put("endTime", endTime);
        videoCroppingParameters.put("startTime", startTime);

        // Type 0 opens the confirm dialog and passes the incoming "fileName" extra to it; the
        // result is only set from the dialog's OK listener.
        showCustomAlertDialog(
            0,
            "确定",
            videoCroppingParameters,
            "",
            fileName
        );
      }
    });


    switchPlay = findViewById(R.id.switchPlay);

    switchPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int state = videoPreviewView.switchPlay();

        // State 1 from switchPlay shows the play icon; any other value shows the stop icon.
        if (state == 1) {
          switchPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));
        } else {
          switchPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop));
        }
      }
    });

    findViewById(R.id.symmetryUpAndDown).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        videoPreviewView.switchUpAndDownSymmetry();
      }
    });

    findViewById(R.id.symmetryLeftOrRigth).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        videoPreviewView.switchLeftAndRightSymmetry();
      }
    });

    findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });


    // images have no timeline: hide the playback controls
    if (
        filePath.toLowerCase().endsWith(".png") ||
            filePath.toLowerCase().endsWith(".jpg") ||
            filePath.toLowerCase().endsWith(".jpeg") ||
            filePath.toLowerCase().endsWith(".bmp") ||
            filePath.toLowerCase().endsWith(".gif")
    ) {
      videoProgressView.setVisibility(View.GONE);
      findViewById(R.id.tipText).setVisibility(View.GONE);
      switchPlay.setVisibility(View.GONE);
    }

    // The existence check runs after all listeners are wired. Confirming the type 1 dialog
    // finishes the activity without setting a result.
    if (!new File(filePath).exists()) {
      showCustomAlertDialog(
          1,
          "返回",
          null,
          "文件打开失败",
          ""
      );
    }
  }

  /**
   * Set in onCreate; nulled in onDestroy after release so later lifecycle calls skip it.
   */
  VideoPreviewView videoPreviewView;
  ImageView switchPlay;


  /**
   * Range values as reported by the progress view's drag callback. An endTime of 0 is replaced at
   * send time.
   */
  private int startTime = 0;
  private int endTime = 0;
  /**
   * Set to 1 in onCreate for image extensions and passed to the dialog's show call.
   */
  private int fileType = 0;

  /**
   * For type 0, the OK listener treats the clicked view as an EditText, stores its text under
   * "fileName" in datas, sets RESULT_OK with the JSON string and finishes. Any other type just
   * finishes, so datas may be null there.
   */
  private void showCustomAlertDialog(int type, String confirmBtnText, JSONObject datas, String errorText, String fileName) {
    CustomAlertDialog customAlertDialog = new CustomAlertDialog(CropVideoActivity.this, errorText);
    customAlertDialog.setOkListener((v -> {
      if (type == 0) {
        datas.put("fileName", ((EditText) v).getText().toString());

        Intent data = new Intent();
        data.putExtra("datas", datas.toJSONString());
        CropVideoActivity.this.setResult(RESULT_OK, data);
        CropVideoActivity.this.finish();
      } else {
        CropVideoActivity.this.finish();
      }
    }));
    customAlertDialog.show(type, confirmBtnText, fileName, fileType);
  }


  @Override
  protected void onPause() {
    super.onPause();

    // Pausing also resets the icon to play, so the button matches the stopped preview when the
    // user returns.
    if (videoPreviewView != null) {
      videoPreviewView.pause();
      switchPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));
    }
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Release happens once; the null assignment stops onPause or a second call from touching a
    // released view.
    if (videoPreviewView != null) {
      videoPreviewView.release();
      videoPreviewView = null;
    }
  }
}
