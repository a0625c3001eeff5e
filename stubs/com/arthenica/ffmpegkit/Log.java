/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

public class Log {
  private final long sessionId;
  private final Level level;
  private final String message;

  public Log(long sessionId, Level level, String message) {
    this.sessionId = sessionId;
    this.level = level;
    this.message = message;
  }

  public long getSessionId() {
    return sessionId;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }
}
