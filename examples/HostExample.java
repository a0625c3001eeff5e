import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.JS2NativePlug.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part, and no more, under Robolectric (the Android host here): a page Activity with a
 * WXSDKInstance, the module named by -Dmodule, and its @JSMethod methods called in turn from
 * -Dcall.1, -Dcall.2, ...: "[@PAUSE_MS] METHOD [JSON, JSON, ...]", the JSON values being the
 * arguments that are not callbacks. Each callback prints its answers, one JSON a line, after the
 * call's number, the method and the callback's place among its callbacks. Ends when
 * every callback is spent or after -Dseconds (10), then hands the module onActivityDestroy.
 *
 * mvn -q test -Dtest=HostExample -Dmodule=com.quanovex.BmpTcpPlug4 -Dcall.1=getVersion
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  private final AtomicInteger liveCallbacks = new AtomicInteger();
  private Activity page;
  private WXModule module;
  private long lastTick = System.currentTimeMillis();

  @Test
  public void host() throws Exception {
    page = Robolectric.buildActivity(Activity.class).setup().get();
    warmUpNativeGraphics();
    module = (WXModule) Class.forName(System.getProperty("module")).getDeclaredConstructor().newInstance();
    module.mWXSDKInstance = new WXSDKInstance(page);
    HandlerThread scriptThread = new HandlerThread("script");
    scriptThread.start();
    Handler script = new Handler(scriptThread.getLooper());
    long deadline = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);

    for (int i = 1; System.getProperty("call." + i) != null; i++) {
      String call = System.getProperty("call." + i).trim();
      if (call.startsWith("@")) {
        long until = System.currentTimeMillis() + Long.parseLong(call.substring(1).split("\\s+")[0]);
        call = call.replaceFirst("^@\\S+\\s*", "");
        while (System.currentTimeMillis() < until) {
          tick();
        }
      }
      String name = call.split("\\s+")[0];
      JSONArray values = JSON.parseArray("[" + call.substring(name.length()) + "]");
      Method method = jsMethod(name);
      Object[] arguments = new Object[method.getParameterCount()];
      for (int p = 0, value = 0, callback = 0; p < arguments.length; p++) {
        Class<?> type = method.getParameterTypes()[p];
        arguments[p] = type == JSCallback.class ? new PrintingCallback(i + " " + name + "#" + ++callback) : values.getObject(value++, type);
      }
      Runnable invoke = () -> {
        try {
          method.invoke(module, arguments);
        } catch (ReflectiveOperationException e) {
          e.printStackTrace();
        }
      };
      if (method.getAnnotation(JSMethod.class).uiThread()) {
        invoke.run();
      } else {
        script.post(invoke);
      }
      tick();
    }

    while (liveCallbacks.get() > 0 && System.currentTimeMillis() < deadline) {
      tick();
    }
    module.onActivityDestroy();
    for (long until = System.currentTimeMillis() + 300; System.currentTimeMillis() < until; ) {
      tick();
    }
    scriptThread.quitSafely();
  }

  /**
   * Robolectric's native graphics set up their JNI class references at the first file decode,
   * and abort when two threads (BmpTcpPlug4's conversion pool) make it at once: one decode here
   * first, on the main thread, as a real host's own drawing would have done.
   */
  private static void warmUpNativeGraphics() throws Exception {
    File file = File.createTempFile("warm-up", ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    BitmapFactory.decodeFile(file.getPath());
    file.delete();
  }

  private Method jsMethod(String name) {
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
        return method;
      }
    }
    throw new IllegalArgumentException("no @JSMethod " + name + " in " + module.getClass().getName());
  }

  /** Moves Robolectric's clock with the real one, so that posted and delayed work runs. */
  private void tick() throws Exception {
    long now = System.currentTimeMillis();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
    lastTick = now;
    ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
    if (started != null) {
      runScreen(started.intent, started.requestCode);
    }
    Thread.sleep(10);
  }

  /**
   * Opens the screen that the module asked for and, as a user taking the defaults, presses send
   * and the dialog's confirm (or the button of the error dialog it opened on); then hands its
   * result to the module.
   */
  private void runScreen(Intent intent, int requestCode) throws Exception {
    String path = intent.getStringExtra("filePath");
    if (path != null && new File(path).exists() && !path.toLowerCase().matches(".*\\.(png|jpe?g|bmp|gif)")) {
      registerVideo(path);
    }
    ShadowDialog.reset();
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    Activity screen = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    if (ShadowDialog.getLatestDialog() == null) {
      screen.findViewById(R.id.send).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    module.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    controller.pause().stop().destroy();
  }

  /** No decoder runs here: tells Robolectric's media shadows what ffprobe and ffmpeg read of the file. */
  private void registerVideo(String path) throws Exception {
    JSONObject probe = JSON.parseObject(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
        "stream=width,height:stream_side_data=rotation:format=duration", "-of", "json", path));
    JSONArray streams = probe.getJSONArray("streams");
    if (streams == null || streams.isEmpty()) {
      return; // no video that ffprobe can read: the platform can't open it either
    }
    JSONObject stream = streams.getJSONObject(0);
    JSONArray sideData = stream.getJSONArray("side_data_list");
    int rotation = sideData == null ? 0 : sideData.getJSONObject(0).getIntValue("rotation");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, stream.getString("width"));
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, stream.getString("height"));
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf((360 - rotation) % 360));
    File frame = File.createTempFile("frame", ".png");
    run("ffmpeg", "-v", "error", "-y", "-i", path, "-frames:v", "1", frame.getPath());
    ShadowMediaMetadataRetriever.addFrame(path, 0, BitmapFactory.decodeFile(frame.getPath()));
    frame.delete();
    int duration = (int) (probe.getJSONObject("format").getDoubleValue("duration") * 1000);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(duration, 0));
  }

  private static String run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return output;
  }

  /** The host's callback: prints each answer; invoke spends it. */
  private class PrintingCallback implements JSCallback {
    private final String name;
    private boolean spent;

    PrintingCallback(String name) {
      this.name = name;
      liveCallbacks.incrementAndGet();
    }

    @Override
    public synchronized void invoke(Object data) {
      invokeAndKeepAlive(data);
      if (!spent) {
        spent = true;
        liveCallbacks.decrementAndGet();
      }
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      System.out.println(name + " " + JSON.toJSONString(data));
    }
  }
}
