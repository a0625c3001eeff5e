/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

import org.json.JSONException;
import org.json.JSONObject;

/** An ffprobe run that prints the streams and format of a file as JSON. */
public class MediaInformationSession extends FFprobeSession {
  MediaInformationSession(String[] arguments, LogCallback logCallback) {
    super(arguments, logCallback);
  }

  /** The description that ffprobe printed, or null when the probe failed or printed none. */
  public MediaInformation getMediaInformation() {
    if (getReturnCode() == null || getReturnCode().getValue() != ReturnCode.SUCCESS) {
      return null;
    }
    try {
      return new MediaInformation(new JSONObject(getOutput()));
    } catch (JSONException e) {
      return null;
    }
  }
}
