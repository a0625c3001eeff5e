/*
 * Replacement for ffmpeg-kit (not served by any registry here), with only what FFmpegPlug calls;
 * the work is done by Debian's ffmpeg and ffprobe programs (package ffmpeg).
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of ffmpeg or ffprobe on a thread of its own: what the program prints on standard error
 * becomes logs (and, for ffmpeg, statistics), what it prints on standard output is its output.
 */
public abstract class AbstractSession {
  private static final AtomicLong NEXT_ID = new AtomicLong(1);
  private static final Pattern LEVEL = Pattern.compile("\\[(panic|fatal|error|warning|info|verbose|debug|trace)\\] ");
  /** Every session started, oldest first. */
  static final List<AbstractSession> SESSIONS = new ArrayList<>();

  private final long sessionId = NEXT_ID.getAndIncrement();
  private final String program;
  private final String[] arguments;
  private final LogCallback logCallback;
  private final StatisticsCallback statisticsCallback;
  private final Date createTime = new Date();
  private final List<Log> logs = new ArrayList<>();
  private final StringBuffer output = new StringBuffer();
  private volatile Date startTime;
  private volatile Date endTime;
  private volatile SessionState state = SessionState.CREATED;
  private volatile ReturnCode returnCode;
  private volatile String failStackTrace;
  private volatile Process process;
  private volatile boolean cancelled;

  AbstractSession(String program, String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
    this.program = program;
    this.arguments = arguments;
    this.logCallback = logCallback;
    this.statisticsCallback = statisticsCallback;
    synchronized (SESSIONS) {
      SESSIONS.add(this);
    }
  }

  /** Runs the program in the background, ends it after timeoutMs (when given), then calls complete. */
  void startAsync(Integer timeoutMs, Runnable complete) {
    new Thread(() -> {
      run(timeoutMs);
      if (complete != null) {
        complete.run();
      }
    }).start();
  }

  private void run(Integer timeoutMs) {
    startTime = new Date();
    state = SessionState.RUNNING;
    try {
      List<String> command = new ArrayList<>(List.of(program));
      command.addAll(List.of(arguments));
      // the programs read their first log level option early: the level tag goes on that one
      int given = Math.max(command.indexOf("-loglevel"), command.indexOf("-v"));
      if (given > 0 && given + 1 < command.size()) {
        command.set(given + 1, "level+" + command.get(given + 1));
      } else {
        command.addAll(1, List.of("-loglevel", "+level"));
      }
      process = new ProcessBuilder(command).start();
      if (cancelled) {
        process.destroy();
      }
      Thread out = read(process.getInputStream(), true);
      Thread err = read(process.getErrorStream(), false);
      if (timeoutMs != null && !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        cancel();
      }
      int exit = process.waitFor();
      out.join();
      err.join();
      returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
      state = SessionState.COMPLETED;
    } catch (IOException | InterruptedException e) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      failStackTrace = trace.toString();
      state = SessionState.FAILED;
    }
    endTime = new Date();
  }

  /** Reads a stream line by line (ffmpeg ends its progress lines with \r) on a new thread. */
  private Thread read(InputStream stream, boolean isOutput) {
    Thread thread = new Thread(() -> {
      StringBuilder line = new StringBuilder();
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        for (int c = reader.read(); c >= 0; c = reader.read()) {
          if (c != '\n' && c != '\r') {
            line.append((char) c);
          } else if (line.length() > 0) {
            take(line.toString(), isOutput);
            line.setLength(0);
          }
        }
      } catch (IOException ignored) {
        // the program has gone
      }
      if (line.length() > 0) {
        take(line.toString(), isOutput);
      }
    });
    thread.start();
    return thread;
  }

  private void take(String line, boolean isOutput) {
    Level level = Level.AV_LOG_INFO;
    String message = line;
    if (isOutput) {
      output.append(line).append('\n');
    } else {
      Matcher matcher = LEVEL.matcher(line);
      if (matcher.find()) {
        level = Level.from(matcher.group(1));
        message = line.substring(0, matcher.start()) + line.substring(matcher.end());
      }
      Statistics statistics = statisticsCallback == null ? null : Statistics.from(sessionId, message);
      if (statistics != null) {
        statisticsCallback.apply(statistics);
      }
    }
    Log log = new Log(sessionId, level, message);
    synchronized (logs) {
      logs.add(log);
    }
    if (logCallback != null) {
      logCallback.apply(log);
    }
  }

  /** Ends the program if it runs; the session then returns ReturnCode.CANCEL. */
  public void cancel() {
    Process running = process;
    if (running == null || running.isAlive()) {
      cancelled = true;
      if (running != null) {
        running.destroy();
      }
    }
  }

  public long getSessionId() {
    return sessionId;
  }

  public String getCommand() {
    return String.join(" ", arguments);
  }

  public Date getCreateTime() {
    return createTime;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  /** Milliseconds from start to end, 0 while running. */
  public long getDuration() {
    return startTime == null || endTime == null ? 0 : endTime.getTime() - startTime.getTime();
  }

  public SessionState getState() {
    return state;
  }

  public ReturnCode getReturnCode() {
    return returnCode;
  }

  public String getFailStackTrace() {
    return failStackTrace;
  }

  /** What the program printed on standard output. */
  public String getOutput() {
    return output.toString();
  }

  public List<Log> getLogs() {
    synchronized (logs) {
      return new ArrayList<>(logs);
    }
  }

  public List<Log> getAllLogs() {
    return getLogs();
  }

  public String getLogsAsString() {
    StringBuilder text = new StringBuilder();
    for (Log log : getLogs()) {
      text.append(log.getMessage()).append('\n');
    }
    return text.toString();
  }

  public String getAllLogsAsString() {
    return getLogsAsString();
  }
}
