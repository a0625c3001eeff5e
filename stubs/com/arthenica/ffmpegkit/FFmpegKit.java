/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {
  /** Starts ffmpeg with the command's arguments and returns its session at once. */
  public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
    FFmpegSession session = new FFmpegSession(parseArguments(command), logCallback, statisticsCallback);
    session.startAsync(null, completeCallback == null ? null : () -> completeCallback.apply(session));
    return session;
  }

  /** Cancels every session that runs. */
  public static void cancel() {
    synchronized (AbstractSession.SESSIONS) {
      for (AbstractSession session : AbstractSession.SESSIONS) {
        session.cancel();
      }
    }
  }

  public static void cancel(long sessionId) {
    synchronized (AbstractSession.SESSIONS) {
      for (AbstractSession session : AbstractSession.SESSIONS) {
        if (session.getSessionId() == sessionId) {
          session.cancel();
        }
      }
    }
  }

  /** The ffmpeg sessions started so far, oldest first. */
  public static List<FFmpegSession> listSessions() {
    List<FFmpegSession> sessions = new ArrayList<>();
    synchronized (AbstractSession.SESSIONS) {
      for (AbstractSession session : AbstractSession.SESSIONS) {
        if (session instanceof FFmpegSession) {
          sessions.add((FFmpegSession) session);
        }
      }
    }
    return sessions;
  }

  /** Splits a command at white space; a part in single or double quotes stays one argument. */
  static String[] parseArguments(String command) {
    List<String> arguments = new ArrayList<>();
    StringBuilder argument = new StringBuilder();
    boolean inArgument = false;
    char quote = 0;
    for (char c : command.toCharArray()) {
      if (quote != 0) {
        if (c == quote) {
          quote = 0;
        } else {
          argument.append(c);
        }
      } else if (c == '"' || c == '\'') {
        quote = c;
        inArgument = true;
      } else if (Character.isWhitespace(c)) {
        if (inArgument) {
          arguments.add(argument.toString());
          argument.setLength(0);
          inArgument = false;
        }
      } else {
        argument.append(c);
        inArgument = true;
      }
    }
    if (inArgument) {
      arguments.add(argument.toString());
    }
    return arguments.toArray(new String[0]);
  }
}
