/*
 * Weex module that lets JavaScript run ffmpeg commands, probe media with ffprobe, list sessions
 * and cancel them. Each entry point calls FFmpegKit or FFprobeKit, converts the resulting session,
 * log or statistics objects into JSONObjects with the helper methods, and sends them through
 * JSCallbacks with invokeAndKeepAlive so one callback can fire many times. The converters swallow
 * exceptions and return whatever fields were filled before the failure. Library async calls return
 * at once, while cancel and list run on threads started here.
 */
package com.quanovex.ffmpegmodule;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.MediaInformationSessionCompleteCallback;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FFmpegPlug extends WXModule {



  /**
   * sessionCallback fires when the command completes, while logCallback and statisticsCallback can
   * fire repeatedly during the run. An empty or missing command returns without invoking any
   * callback.
   */
  @JSMethod(uiThread = false)
  public void startCommand(JSONObject parameters, JSCallback sessionCallback, JSCallback statisticsCallback, JSCallback logCallback, JSCallback resultCallback) {

    try {
      String command = parameters.getString("command");

      if (TextUtils.isEmpty(command)) return;

      FFmpegSession ffmpegSession = FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
        @Override
        public void apply(FFmpegSession session) {
          if (sessionCallback != null) {
            JSONObject sessionJson = getSessionJson(session);
            sessionCallback.invokeAndKeepAlive(sessionJson);
          }
        }
      }, new LogCallback() {
        @Override
        public void apply(Log log) {
          if (logCallback != null) {
            JSONObject logJson = getLogJson(log);
            logCallback.invokeAndKeepAlive(logJson);
          }
        }
      }, new StatisticsCallback() {
        @Override
        public void apply(Statistics statistics) {
          if (statisticsCallback != null) {
            JSONObject statisticsJson = getStatisticsJson(statistics);
            statisticsCallback.invokeAndKeepAlive(statisticsJson);
          }
        }
      });

      // The snapshot is taken right after executeAsync returns, so it reflects the session at
      // scheduling time rather than its outcome.
      if (resultCallback != null) {
        JSONObject sessionJson = getSessionJson(ffmpegSession);
        resultCallback.invokeAndKeepAlive(sessionJson);
      }

    } catch (Exception e) {

      // Failures here are reported through statisticsCallback, with null id, state and return code
      // plus the exception message.
      JSONObject returnStatistics = new JSONObject();
      returnStatistics.put("sessionId", null);
      returnStatistics.put("state", null);
      returnStatistics.put("returnCode", null);
      returnStatistics.put("error", e.getLocalizedMessage());

      if (statisticsCallback != null) {
        statisticsCallback.invokeAndKeepAlive(returnStatistics);
      }
    }
  }

  /**
   * JavaScript reads the message under the key "meessage" exactly as written. The level is the
   * numeric value of the log level.
   */
  public JSONObject getLogJson(Log log) {
    JSONObject logJson = new JSONObject();
    try {
      logJson.put("sessionId", log.getSessionId());
      logJson.put("meessage", log.getMessage());
      logJson.put("level", log.getLevel().getValue());
    } catch (Exception e) {
    }
    return logJson;
  }

  public JSONObject getSessionJson(FFmpegSession session) {
    JSONObject sessionJson = new JSONObject();

    try {
      sessionJson.put("sessionId", session.getSessionId());
      // The state is the enum ordinal, so its number depends on the declaration order of the
      // library's state enum.
      sessionJson.put("state", session.getState().ordinal());
      // no return code while the session runs, or when it failed
      sessionJson.put("returnCode", session.getReturnCode() == null ? null : session.getReturnCode().getValue());
      sessionJson.put("duration", session.getDuration());
      sessionJson.put("command", session.getCommand());

      // Each time goes through formatDate, which yields an empty string when formatting throws,
      // for example on a null date.
      sessionJson.put("createTime", formatDate(session.getCreateTime()));
      sessionJson.put("startTime", formatDate(session.getStartTime()));
      sessionJson.put("endTime", formatDate(session.getEndTime()));
      // Holds the failure stack trace text, or null when the library recorded none.
      sessionJson.put("error", session.getFailStackTrace());
    } catch (Exception e) {
    }

    return sessionJson;
  }

  /**
   * Copies every statistics field the library reports for one progress update, keyed by the same
   * names as the getters.
   */
  public JSONObject getStatisticsJson(Statistics statistics) {
    JSONObject returnStatistics = new JSONObject();
    try {
      returnStatistics.put("sessionId", statistics.getSessionId());
      returnStatistics.put("videoFrameNumber", statistics.getVideoFrameNumber());
      returnStatistics.put("videoFps", statistics.getVideoFps());
      returnStatistics.put("videoQuality", statistics.getVideoQuality());
      returnStatistics.put("size", statistics.getSize());
      returnStatistics.put("time", statistics.getTime());
      returnStatistics.put("bitrate", statistics.getBitrate());
      returnStatistics.put("speed", statistics.getSpeed());
    } catch (Exception e) {
    }

    return returnStatistics;
  }

  /**
   * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe, across
   * callback threads. It uses the device's default time zone.
   */
  public String formatDate(Date date) {
    try {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      return simpleDateFormat.format(date);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Cancels every running FFmpeg session on a new thread. result true means the cancel call
   * returned without throwing.
   */
  @JSMethod(uiThread = false)
  public void cancelAll(JSCallback resultCallback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          FFmpegKit.cancel();
          JSONObject returnVal = new JSONObject();
          returnVal.put("result", true);
          returnVal.put("error", null);
          if (resultCallback != null) {
            resultCallback.invokeAndKeepAlive(returnVal);
          }
        } catch (Exception e) {
          JSONObject returnVal = new JSONObject();
          returnVal.put("result", false);
          returnVal.put("error", e.getLocalizedMessage());
          if (resultCallback != null) {
            resultCallback.invokeAndKeepAlive(returnVal);
          }
        }
      }
    }).start();
  }


  /**
   * Reports every session the library still lists, in its list order, as an array under "value".
   */
  @JSMethod(uiThread = false)
  public void getListSessions(JSCallback resultCallback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          List<FFmpegSession> ffmpegSessions = FFmpegKit.listSessions();

          JSONArray value = new JSONArray();

          for (FFmpegSession session : ffmpegSessions) {

            value.add(getSessionJson(session));
          }
          JSONObject valueJson=new JSONObject();
          valueJson.put("result",true);
          valueJson.put("value",value);
          valueJson.put("error",null);

          if (resultCallback != null) {
            resultCallback.invokeAndKeepAlive(valueJson);
          }

        } catch (Exception e) {
          JSONObject returnVal = new JSONObject();
          returnVal.put("result", false);
          returnVal.put("value",null);
          returnVal.put("error", e.getLocalizedMessage());
          if (resultCallback != null) {
            resultCallback.invokeAndKeepAlive(returnVal);
          }
        }
      }
    }).start();
  }

  /**
   * A timeout that is not an Integer, or a filePath that is not a String, throws
   * ClassCastException. That error is sent to sessionCallback as an object holding only "error".
   */
  @JSMethod(uiThread = false)
  public void getffprobeMediaInfo(JSONObject parameters, JSCallback sessionCallback, JSCallback logCallback){

    try {
      String filePath=(String) parameters.get("filePath");
      Integer timeout=(Integer) parameters.get("timeout");

      FFprobeKit.getMediaInformationAsync(filePath, new MediaInformationSessionCompleteCallback() {
        @Override
        public void apply(MediaInformationSession session) {
          JSONObject mediaInfoSessionJson=getMediaInfoSessionJson(session);
          if (sessionCallback!=null){
            sessionCallback.invokeAndKeepAlive(mediaInfoSessionJson);
          }
        }
      }, new LogCallback() {
        @Override
        public void apply(Log log) {
          JSONObject logJson=getLogJson(log);

          if (logCallback!=null){
            logCallback.invokeAndKeepAlive(logJson);
          }
        }
      },timeout);

    }catch (Exception e){
      JSONObject errorJson=new JSONObject();
      errorJson.put("error",e.getLocalizedMessage());
      if (sessionCallback!=null){
        sessionCallback.invokeAndKeepAlive(errorJson);
      }
    }

  }

  public JSONObject getMediaInfoSessionJson(MediaInformationSession session){
    JSONObject returnObject=new JSONObject();
    try {
      // a probe that failed has no media information
      returnObject.put("allProperties",session.getMediaInformation() == null ? null : JSON.parseObject(session.getMediaInformation().getAllProperties().toString()));
      returnObject.put("sessionId", session.getSessionId());
      returnObject.put("state", session.getState().ordinal());
      returnObject.put("returnCode", session.getReturnCode() == null ? null : session.getReturnCode().getValue());
      returnObject.put("duration", session.getDuration());
      returnObject.put("command", session.getCommand());

      returnObject.put("createTime", formatDate(session.getCreateTime()));
      returnObject.put("startTime", formatDate(session.getStartTime()));
      returnObject.put("endTime", formatDate(session.getEndTime()));
      returnObject.put("error", session.getFailStackTrace());


    }catch (Exception e){

    }

    return returnObject;
  }

  /**
   * Completion and log callbacks run on library threads. The completion result carries the probe
   * output and logs built by getFFprobeSession.
   */
  @JSMethod(uiThread = false)
  public void ffprobeCommand(JSONObject parameters,JSCallback sessionCallback, JSCallback logCallback){

    try {
      String command=(String)parameters.get("command");

      FFprobeKit.executeAsync(command, new FFprobeSessionCompleteCallback() {
        @Override
        public void apply(FFprobeSession session) {
          JSONObject ffprobeSession = getFFprobeSession(session);
          if (sessionCallback!=null){
            sessionCallback.invokeAndKeepAlive(ffprobeSession);
          }
        }
      }, new LogCallback() {
        @Override
        public void apply(Log log) {
          JSONObject logJson=getLogJson(log);
          if (logCallback!=null){
            logCallback.invokeAndKeepAlive(logJson);
          }
        }
      });

    }catch (Exception e){
      JSONObject errorJson=new JSONObject();
      errorJson.put("error",e.getLocalizedMessage());
      if (sessionCallback!=null){
        sessionCallback.invokeAndKeepAlive(errorJson);
      }
    }

  }

  /**
   * Both log lists are converted before any field is put, so an exception while reading logs
   * leaves the returned object empty.
   */
  public JSONObject getFFprobeSession(FFprobeSession session){
    JSONObject returnObject=new JSONObject();
    try {
      List<Log> allLogs = session.getAllLogs();

      JSONArray allLogsJson=new JSONArray();

      for (Log log: allLogs) {
        allLogsJson.add(getLogJson(log));
      }

      List<Log> logs = session.getLogs();

      JSONArray logsJson=new JSONArray();

      for (Log log: logs) {
        logsJson.add(getLogJson(log));
      }

      returnObject.put("output",session.getOutput());
      returnObject.put("allLogs",allLogsJson);
      returnObject.put("logs",logsJson);
      returnObject.put("allLogsAsString",session.getAllLogsAsString());
      returnObject.put("logsAsString",session.getLogsAsString());

      returnObject.put("sessionId", session.getSessionId());
      returnObject.put("state", session.getState().ordinal());
      returnObject.put("returnCode", session.getReturnCode() == null ? null : session.getReturnCode().getValue());
      returnObject.put("duration", session.getDuration());
      returnObject.put("command", session.getCommand());

      returnObject.put("createTime", formatDate(session.getCreateTime()));
      returnObject.put("startTime", formatDate(session.getStartTime()));
      returnObject.put("endTime", formatDate(session.getEndTime()));
      returnObject.put("error", session.getFailStackTrace());


    }catch (Exception e){

    }

    return returnObject;
  }

  /**
   * A missing "sessionId" makes getLong return null, and unboxing it to long throws. That is
   * caught and reported as result false with the error. The success object carries no "error" key,
   * unlike cancelAll.
   */
  @JSMethod(uiThread = false)
  public void cancelSessionId(JSONObject parameters, JSCallback resultCallback){
   new Thread(new Runnable() {
     @Override
     public void run() {
       try {
         FFmpegKit.cancel(parameters.getLong("sessionId"));
         JSONObject returnValue=new JSONObject();
         returnValue.put("result",true);

         if (resultCallback!=null){
           resultCallback.invokeAndKeepAlive(returnValue);
         }

       }catch (Exception e){
         JSONObject returnValue=new JSONObject();
         returnValue.put("result",false);
         returnValue.put("error",e.getLocalizedMessage());

         if (resultCallback!=null){
           resultCallback.invokeAndKeepAlive(returnValue);
         }
       }
     }
   }).start();
  }


}
