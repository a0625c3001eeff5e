/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

/** FFmpeg's log levels, as the programs tag their lines with -loglevel +level. */
public enum Level {
  AV_LOG_STDERR(-16), AV_LOG_QUIET(-8), AV_LOG_PANIC(0), AV_LOG_FATAL(8), AV_LOG_ERROR(16),
  AV_LOG_WARNING(24), AV_LOG_INFO(32), AV_LOG_VERBOSE(40), AV_LOG_DEBUG(48), AV_LOG_TRACE(56);

  private final int value;

  Level(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** The level of a tag such as "error" or "warning". */
  static Level from(String tag) {
    return valueOf("AV_LOG_" + tag.toUpperCase(java.util.Locale.ROOT));
  }
}
