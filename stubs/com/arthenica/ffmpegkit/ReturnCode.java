/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

/** The program's exit value; CANCEL for a session that was cancelled. */
public class ReturnCode {
  public static final int SUCCESS = 0;
  public static final int CANCEL = 255;

  private final int value;

  public ReturnCode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
