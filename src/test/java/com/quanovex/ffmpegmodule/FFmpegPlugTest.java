/*
 * Runs FFmpegPlug's script methods against the ffmpeg and ffprobe programs on the path, reading
 * each answer from one Recorder per callback. A clip made once before all tests serves as input.
 * Its folder name has a space, so commands quote paths with single or double quotes, and a run
 * that works shows each quoted path reached the program as one argument. Tests cover conversion
 * with its logs, statistics and early result, failure on a missing input, an empty command that
 * answers nothing, cancelling by id and all at once, session listing, and both probe calls.
 */
package com.quanovex.ffmpegmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.Recorder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FFmpegPlugTest {
  private static File dir;
  private static File clip;
  private final FFmpegPlug module = new FFmpegPlug();

  /** A 2-second clip with sound, in a folder whose name has a space. */
  @BeforeClass
  public static void makeClip() throws Exception {
    dir = Files.createTempDirectory("ffmpeg plug").toFile();
    clip = new File(dir, "clip.mp4");
    // testsrc at 10 frames per second for 2 s yields the 20 video frames checked later; -shortest
    // ends the file with the shorter of the video and the sine audio.
    Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
        "-f", "lavfi", "-i", "sine=duration=2", "-shortest", clip.getPath()).inheritIO().start();
    // An exit code of 0 means ffmpeg wrote the clip; no test can run without the program.
    assertEquals(0, process.waitFor());
  }

  private static JSONObject parameters(String key, Object value) {
    JSONObject parameters = new JSONObject();
    parameters.put(key, value);
    return parameters;
  }

  @Test
  public void startCommandConvertsReportingLogsStatisticsAndResult() throws Exception {
    Recorder session = new Recorder();
    Recorder statistics = new Recorder();
    Recorder log = new Recorder();
    Recorder result = new Recorder();
    File out = new File(dir, "small.mp4");
    // The input path is in double quotes and the output path in single quotes; each must stay one
    // argument despite the space in the folder name.
    module.startCommand(parameters("command", "-y -i \"" + clip.getPath() + "\" -vf scale=80:60 '" + out.getPath() + "'"),
        session, statistics, log, result);

    // The result callback answers at the start with the session id and the command, before any
    // return code exists.
    JSONObject started = result.nextObject();
    long id = started.getLongValue("sessionId");
    // answered while it runs, with no return code yet
    assertTrue(started.getString("command").contains("scale=80:60"));
    JSONObject done = session.nextObject();
    assertEquals(id, done.getLongValue("sessionId"));
    assertEquals(0, done.getIntValue("returnCode"));
    assertTrue(out.length() > 0);
    assertTrue(log.answers.size() > 0);
    // The last statistics answer describes the finished run: all 20 frames, at least 1900 ms of
    // the 2 s clip, and more than 1000 bytes written.
    JSONObject last = (JSONObject) statistics.answers.stream().reduce((a, b) -> b).get();
    assertEquals(20, last.getIntValue("videoFrameNumber"));
    assertTrue(last.getDoubleValue("time") >= 1900);
    assertTrue(last.getLongValue("size") > 1000);
  }

  @Test
  public void aMissingInputFailsWithTheReasonLogged() throws Exception {
    Recorder session = new Recorder();
    Recorder log = new Recorder();
    module.startCommand(parameters("command", "-i /no/such/input.mp4 out.mp4"), session, null, log, null);
    assertNotEquals(0, session.nextObject().getIntValue("returnCode"));
    // The error line naming the missing input arrives on the log callback and is read from its
    // meessage key.
    assertTrue(log.answers.stream().map(l -> (JSONObject) l).anyMatch(l -> l.getIntValue("level") == 16 && l.getString("meessage").contains("/no/such/input.mp4")));

    Recorder nothing = new Recorder();
    module.startCommand(parameters("command", ""), nothing, nothing, nothing, nothing);
    // An empty command starts nothing, so no callback answers within a second.
    assertNull(nothing.answers.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void cancelSessionIdAndCancelAllEndLongRunsAndTheyAreListed() throws Exception {
    // -re reads the 60 s test source at its own pace into a null output, so each run lasts until
    // it is cancelled.
    String endless = "-re -f lavfi -i testsrc=duration=60 -f null -";
    Recorder first = new Recorder();
    Recorder firstResult = new Recorder();
    module.startCommand(parameters("command", endless), first, null, null, firstResult);
    Recorder second = new Recorder();
    module.startCommand(parameters("command", endless), second, null, null, null);

    // script sends the id back as a JSON number, which fastjson reads as an Integer
    JSONObject byId = JSON.parseObject("{\"sessionId\":" + firstResult.nextObject().getLongValue("sessionId") + "}");
    Recorder cancelled = new Recorder();
    module.cancelSessionId(byId, cancelled);
    assertTrue(cancelled.nextObject().getBooleanValue("result"));
    // A cancelled session completes with return code 255.
    assertEquals(255, first.nextObject().getIntValue("returnCode"));

    Recorder all = new Recorder();
    module.cancelAll(all);
    assertTrue(all.nextObject().getBooleanValue("result"));
    assertEquals(255, second.nextObject().getIntValue("returnCode"));

    Recorder list = new Recorder();
    module.getListSessions(list);
    JSONArray sessions = list.nextObject().getJSONArray("value");
    // Ended sessions stay in the list with their command as given, so the endless command is found
    // even after both runs were cancelled.
    assertTrue(sessions.stream().anyMatch(s -> ((JSONObject) s).getString("command").equals(endless)));
  }

  @Test
  public void getffprobeMediaInfoDescribesStreamsAndFormat() throws Exception {
    Recorder session = new Recorder();
    module.getffprobeMediaInfo(parameters("filePath", clip.getPath()), session, null);
    JSONObject properties = session.nextObject().getJSONObject("allProperties");
    // The clip's first stream is its video, because testsrc was the first input.
    JSONObject video = properties.getJSONArray("streams").getJSONObject(0);
    assertEquals(160, video.getIntValue("width"));
    assertEquals(2.0, properties.getJSONObject("format").getDoubleValue("duration"), 0.1);

    Recorder missing = new Recorder();
    module.getffprobeMediaInfo(parameters("filePath", new File(dir, "missing.mp4").getPath()), missing, null);
    JSONObject failed = missing.nextObject();
    assertNull(failed.get("allProperties"));
    // A missing file answers with no allProperties and a return code of 1.
    assertEquals(1, failed.getIntValue("returnCode"));
  }

  @Test
  public void ffprobeCommandAnswersTheProbesOutput() throws Exception {
    Recorder session = new Recorder();
    module.ffprobeCommand(parameters("command", "-v error -show_entries stream=width -of csv=p=0 -select_streams v '" + clip.getPath() + "'"), session, null);
    JSONObject done = session.nextObject();
    // csv=p=0 prints the bare width; trim drops the newline that the collected output keeps after
    // each line.
    assertEquals("160", done.getString("output").trim());
    assertEquals(0, done.getIntValue("returnCode"));
  }
}
