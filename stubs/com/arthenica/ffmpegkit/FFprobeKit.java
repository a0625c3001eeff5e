/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;
public class FFprobeKit {
  /** Starts ffprobe with the command's arguments; its output is what it printed. */
  public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
    FFprobeSession session = new FFprobeSession(FFmpegKit.parseArguments(command), logCallback);
    session.startAsync(null, completeCallback == null ? null : () -> completeCallback.apply(session));
    return session;
  }

  /** Probes the streams and format of a file, ending the probe after timeout ms when given. */
  public static MediaInformationSession getMediaInformationAsync(String path, MediaInformationSessionCompleteCallback completeCallback, LogCallback logCallback, Integer timeout) {
    MediaInformationSession session = new MediaInformationSession(new String[]{
        "-hide_banner", "-loglevel", "error", "-print_format", "json", "-show_format", "-show_streams", path}, logCallback);
    session.startAsync(timeout, completeCallback == null ? null : () -> completeCallback.apply(session));
    return session;
  }
}
