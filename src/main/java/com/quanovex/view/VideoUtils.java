package com.quanovex.view;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class VideoUtils {
  /** A video's size as it is shown, after the rotation that the file states, and its first frame. */
  public static class VideoInfo {
    public int adjustedWidth;
    public int adjustedHeight;
    public Bitmap firstFrame;
  }

  public static VideoInfo getVideoInfo(String path) {
    VideoInfo videoInfo = new VideoInfo();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      int width = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      int height = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      boolean turned = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0;
      videoInfo.adjustedWidth = turned ? height : width;
      videoInfo.adjustedHeight = turned ? width : height;
      videoInfo.firstFrame = retriever.getFrameAtTime(0);
    } catch (RuntimeException e) {
      // a file that can't be read: no size and no frame; its player fails to open too
      e.printStackTrace();
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return videoInfo;
  }

  /* 读取数字元数据, 没有时为 0 */
  private static int metadata(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value == null ? 0 : Integer.parseInt(value);
  }
}
