/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One progress report of ffmpeg: "frame= 30 fps=0.0 q=25.0 size= 5kB time=00:00:02.70 ...". */
public class Statistics {
  private static final Pattern FIELD = Pattern.compile("(\\w+)=\\s*(\\S+)");
  private static final Pattern NUMBER = Pattern.compile("^-?[0-9.]+");

  private final long sessionId;
  private final int videoFrameNumber;
  private final float videoFps;
  private final float videoQuality;
  private final long size;
  private final double time;
  private final double bitrate;
  private final double speed;

  public Statistics(long sessionId, int videoFrameNumber, float videoFps, float videoQuality, long size, double time, double bitrate, double speed) {
    this.sessionId = sessionId;
    this.videoFrameNumber = videoFrameNumber;
    this.videoFps = videoFps;
    this.videoQuality = videoQuality;
    this.size = size;
    this.time = time;
    this.bitrate = bitrate;
    this.speed = speed;
  }

  /**
   * The report in a line of ffmpeg's, or null for any other line: size in bytes, time in
   * milliseconds, bitrate in kbit/s; a field that is missing or N/A reads 0.
   */
  static Statistics from(long sessionId, String line) {
    if (!line.contains("time=") || !line.contains("bitrate=")) {
      return null;
    }
    Map<String, String> fields = new HashMap<>();
    Matcher matcher = FIELD.matcher(line);
    while (matcher.find()) {
      fields.put(matcher.group(1), matcher.group(2));
    }
    String size = fields.containsKey("Lsize") ? fields.get("Lsize") : fields.get("size");
    return new Statistics(sessionId,
        (int) number(fields.get("frame")),
        (float) number(fields.get("fps")),
        (float) number(fields.get("q")),
        (long) (number(size) * (size != null && size.endsWith("kB") ? 1024 : 1)),
        milliseconds(fields.get("time")),
        number(fields.get("bitrate")),
        number(fields.get("speed")));
  }

  /** The number at the start of a field such as "13.8kbits/s" or "67.2x". */
  private static double number(String field) {
    if (field == null) {
      return 0;
    }
    Matcher matcher = NUMBER.matcher(field);
    return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
  }

  /** "HH:MM:SS.ss" in milliseconds. */
  private static double milliseconds(String field) {
    if (field == null || !field.contains(":")) {
      return 0;
    }
    boolean negative = field.startsWith("-");
    double seconds = 0;
    for (String part : field.replace("-", "").split(":")) {
      seconds = seconds * 60 + Double.parseDouble(part);
    }
    return (negative ? -seconds : seconds) * 1000;
  }

  public long getSessionId() {
    return sessionId;
  }

  public int getVideoFrameNumber() {
    return videoFrameNumber;
  }

  public float getVideoFps() {
    return videoFps;
  }

  public float getVideoQuality() {
    return videoQuality;
  }

  public long getSize() {
    return size;
  }

  public double getTime() {
    return time;
  }

  public double getBitrate() {
    return bitrate;
  }

  public double getSpeed() {
    return speed;
  }
}
