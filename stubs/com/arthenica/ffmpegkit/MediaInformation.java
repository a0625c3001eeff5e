/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class MediaInformation {
  private final JSONObject allProperties;

  public MediaInformation(JSONObject allProperties) {
    this.allProperties = allProperties;
  }

  /** ffprobe's JSON: "streams" and "format". */
  public JSONObject getAllProperties() {
    return allProperties;
  }
}
