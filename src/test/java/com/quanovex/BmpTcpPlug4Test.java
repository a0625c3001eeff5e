/*
 * Drives BmpTcpPlug4 against a local LedDevice under Robolectric and checks its callback codes,
 * the bytes the device received and the removal of the files under binTem. Before each test a page
 * Activity, a module bound to it and a device on a thread of its own are set up, and after it that
 * device's server is closed. Tasks are built by task(), and answers are read back through the
 * Recorder held in callback.
 */
package com.quanovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import device.LedDevice;

@RunWith(RobolectricTestRunner.class)
public class BmpTcpPlug4Test {
  // 60 spokes of 16 LEDs, 8 bits a colour: 2880 image bytes a frame
  private static final int IMAGE_BYTES = 60 * 16 * 3;
  /**
   * The audio slice of each frame: task() passes it as FrameAuidoLength, and the type 1 test cuts
   * its PCM file into slices of this size.
   */
  private static final int AUDIO_BYTES = 100;

  private final Recorder callback = new Recorder();
  private Activity page;
  private BmpTcpPlug4 module;
  private LedDevice device;
  private File dir;

  @Before
  public void setUp() throws IOException {
    page = Robolectric.buildActivity(Activity.class).setup().get();
    module = new BmpTcpPlug4();
    module.mWXSDKInstance = new WXSDKInstance(page);
    device = new LedDevice(0, false, null);
    new Thread(device).start();
    // Inputs are written under the cache dir, while the module's bin files are looked for under
    // the external cache dir (binTem).
    dir = new File(page.getCacheDir(), "in");
    dir.mkdirs();
    // Robolectric's native graphics abort when two threads make the first decode at once
    BitmapFactory.decodeFile(image("warm-up.png", Color.BLACK).getPath());
  }

  @After
  public void tearDown() throws IOException {
    // Closes only the device held when the test ends: errorsAnswerTheirCodes closes its first
    // device itself and leaves the second one here.
    device.server.close();
  }

  /**
   * Writes a 100 x 100 PNG of one colour under dir; a name may hold a subfolder, which must
   * already exist, as frames/ does in the type 2 test.
   */
  private File image(String name, int color) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /**
   * The tests expect a Light of 32 to give the 16 LEDs a spoke that IMAGE_BYTES and ysthData(16,
   * 8) count with; type, paths, frame count and port vary by test, the rest stays fixed.
   */
  private JSONObject task(int type, String inputPath, String audioFile, int frameCount, int port) {
    JSONObject aPar = new JSONObject();
    aPar.put("FileName", "show");
    aPar.put("FrameCount", frameCount);
    aPar.put("FrameAuidoLength", AUDIO_BYTES);
    aPar.put("Line", 60);
    aPar.put("Light", 32);
    aPar.put("DataBit", 8);
    aPar.put("PackMaxDataLength", 512);
    JSONObject data = new JSONObject();
    data.put("type", type);
    data.put("inputPath", inputPath);
    data.put("audioFile", audioFile);
    data.put("ip", "127.0.0.1");
    data.put("port", port);
    data.put("APar", aPar);
    return data;
  }

  private File binTem() {
    return new File(page.getExternalCacheDir(), "binTem");
  }

  /** The module deletes them after its last answer, or on a thread of its own. */
  private void assertBinFilesDeleted() throws InterruptedException {
    // Waits at most 100 rounds of 20 ms, about 2 s, and stops early once the folder lists nothing.
    for (int i = 0; i < 100 && binTem().list().length > 0; i++) {
      Thread.sleep(20);
    }
    assertEquals(0, binTem().list().length);
  }

  @Test
  public void getVersionAnswers310() throws InterruptedException {
    module.getVersion(callback);
    assertEquals("3.1.0", callback.next());
  }

  @Test
  public void typeOneSendsStartBlockFramesWithPaddingAndAudioThenEnd() throws Exception {
    // Two slices of PCM, the first all 1s and the second all 2s, so the audio in each frame shows
    // which slice it took.
    File audio = new File(dir, "sound.pcm");
    byte[] pcm = new byte[AUDIO_BYTES * 2];
    Arrays.fill(pcm, 0, AUDIO_BYTES, (byte) 1);
    Arrays.fill(pcm, AUDIO_BYTES, pcm.length, (byte) 2);
    try (FileOutputStream out = new FileOutputStream(audio)) {
      out.write(pcm);
    }
    module.executeBmpTcp(task(1, image("red.png", Color.RED).getPath(), audio.getPath(), 2, device.server.getLocalPort()), callback);

    // Answers are collected up to 200; the listed codes must all be among them in any order, and
    // the whole list is printed on failure.
    List<Integer> codes = callback.codesUntil(200);
    assertTrue(codes.toString(), codes.containsAll(List.of(103, 104, 110, 106, 201)));
    // The test reads the whole transfer as one array, waiting up to 10 s for it.
    byte[] payload = device.received.poll(10, TimeUnit.SECONDS);
    byte[] start = BitmapUtil.ysthData(16, 8);
    assertArrayEquals(start, Arrays.copyOf(payload, start.length));
    // Each type 1 frame is expected as image bytes, then 19 * 1600 zero bytes, then the audio
    // slice: 2880 + 30400 + 100 = 33380 bytes.
    int frame = IMAGE_BYTES + 19 * 1600 + AUDIO_BYTES;
    for (int i = 0; i < 2; i++) {
      // Frame i starts after the 12-byte start block, so frame 1 starts at 12 + 33380 = 33392.
      int at = start.length + i * frame;
      // the middle LED of the first spoke lies inside the red circle
      assertEquals((byte) 0xFF, payload[at + 8 * 3]);
      // At 8 bits a colour, LED k of a spoke starts at byte k * 3, so byte 24 is the red of LED 8
      // and byte 25 its green.
      assertEquals(0, payload[at + 8 * 3 + 1]);
      byte[] padding = Arrays.copyOfRange(payload, at + IMAGE_BYTES, at + IMAGE_BYTES + 19 * 1600);
      assertArrayEquals(new byte[19 * 1600], padding);
      // Frame i carries bytes i * 100 to (i + 1) * 100 of the PCM file, so frame 0 gets the 1s and
      // frame 1 the 2s.
      assertArrayEquals(Arrays.copyOfRange(pcm, i * AUDIO_BYTES, (i + 1) * AUDIO_BYTES),
          Arrays.copyOfRange(payload, at + IMAGE_BYTES + 19 * 1600, at + frame));
    }
    // After the two frames the test expects 180 * 160 zero bytes.
    int total = start.length + 2 * frame + 180 * 160;
    assertArrayEquals(new byte[180 * 160], Arrays.copyOfRange(payload, start.length + 2 * frame, total));
    assertBinFilesDeleted();
  }

  @Test
  public void typeTwoSendsTheNumberedImagesInOrder() throws Exception {
    // Type 2 reads a folder of images numbered _00001, _00002 and so on; red first and blue second
    // shows whether they went out in that order.
    File folder = new File(dir, "frames");
    folder.mkdirs();
    image("frames/_00001.jpg", Color.RED);
    image("frames/_00002.jpg", Color.BLUE);
    module.executeBmpTcp(task(2, folder.getPath(), null, 2, device.server.getLocalPort()), callback);

    // Unlike the type 1 test, no audio file is given here.
    callback.codesUntil(200);
    byte[] payload = device.received.poll(10, TimeUnit.SECONDS);
    int first = BitmapUtil.ysthData(16, 8).length;
    // Type 2 frames are expected as image bytes plus AUDIO_BYTES with no padding between, so the
    // second starts at 12 + 2880 + 100 = 2992.
    int second = first + IMAGE_BYTES + AUDIO_BYTES;
    // LED 8 of spoke 0 must be red with no blue in frame one, and blue with no red in frame two.
    assertEquals((byte) 0xFF, payload[first + 8 * 3]);
    assertEquals(0, payload[first + 8 * 3 + 2]);
    assertEquals(0, payload[second + 8 * 3]);
    assertEquals((byte) 0xFF, payload[second + 8 * 3 + 2]);
  }

  @Test
  public void errorsAnswerTheirCodes() throws Exception {
    // Each bad task is expected to answer one code at once: 101 for an empty ip, 102 for port 0.
    JSONObject noIp = task(1, "x.png", null, 1, 1);
    noIp.put("ip", "");
    module.executeBmpTcp(noIp, callback);
    assertEquals(101, callback.nextCode());

    module.executeBmpTcp(task(1, "x.png", null, 1, 0), callback);
    assertEquals(102, callback.nextCode());

    // Once the server is closed nothing listens on its port, so the connection fails and 103 must
    // be followed directly by 105.
    int closedPort = device.server.getLocalPort();
    device.server.close();
    module.executeBmpTcp(task(1, image("a.png", Color.RED).getPath(), null, 1, closedPort), callback);
    assertEquals(List.of(103, 105), callback.codesUntil(105));

    // the module answers 105 before it clears its running task: a second module takes the next one
    BmpTcpPlug4 next = new BmpTcpPlug4();
    next.mWXSDKInstance = module.mWXSDKInstance;
    // A new device takes the place of the closed one, and tearDown closes this one.
    device = new LedDevice(0, false, null);
    new Thread(device).start();
    // A folder that does not exist: the test expects 104 among the codes up to 204, and the bin
    // files gone afterwards.
    next.executeBmpTcp(task(2, new File(dir, "nothing").getPath(), null, 1, device.server.getLocalPort()), callback);
    assertTrue(callback.codesUntil(204).contains(104));
    assertBinFilesDeleted();

    // an image that does not decode ends the task in the conversion, which is not reported done
    File broken = new File(dir, "broken.png");
    // Three bytes that no image decoder can read.
    Files.write(broken.toPath(), new byte[]{1, 2, 3});
    next.executeBmpTcp(task(1, broken.getPath(), null, 1, device.server.getLocalPort()), callback);
    assertFalse(callback.codesUntil(204).contains(106));
    assertBinFilesDeleted();
  }

  @Test
  public void aDeviceThatAnswersTheHeaderOnlyAfterTheTimeoutStillGetsTheTask() throws Exception {
    // A bare server on loopback that accepts but stays silent until 108 arrives, playing a device
    // that answers late.
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      module.executeBmpTcp(task(1, image("a.png", Color.RED).getPath(), null, 1, server.getLocalPort()), callback);
      // accept blocks until the module connects, so by the next line the task is already waiting
      // on its header.
      Socket socket = server.accept();
      callback.codesUntil(108);
      // soon after the timeout, the device takes what comes and answers every 20 ms
      Thread.sleep(100);
      // Discards whatever is waiting and writes the same reply line every 20 ms until the socket
      // fails, which ends the thread.
      new Thread(() -> {
        try {
          InputStream in = socket.getInputStream();
          while (true) {
            in.skip(in.available());
            socket.getOutputStream().write("REPLY:DEJffff\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(20);
          }
        } catch (IOException | InterruptedException closed) {
          // the module has disconnected
        }
      }).start();
      // The task must still reach 200 after the late replies; the server closes when the try ends.
      callback.codesUntil(200);
    }
  }

  @Test
  public void stopExecuteStopsTheTaskAndDeletesTheBinFiles() throws Exception {
    // With this device the test expects nothing to arrive: its received payload must be empty
    // after the stop.
    LedDevice silent = new LedDevice(0, true, null);
    new Thread(silent).start();
    module.executeBmpTcp(task(1, image("a.png", Color.RED).getPath(), null, 1, silent.server.getLocalPort()), callback);
    callback.codesUntil(106);

    module.stopExecute();
    // Robolectric's main looper is moved on 200 ms so that work posted to the main thread runs
    // before the codes are read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    // 302 must be the first code the Recorder yields after the wait for 106.
    assertEquals(302, callback.codesUntil(302).get(0).intValue());
    assertEquals(0, silent.received.poll(5, TimeUnit.SECONDS).length);
    assertBinFilesDeleted();
    silent.server.close();
  }

  @Test
  public void onActivityDestroyStopsTheRunningTaskAndDeletesTheBinFiles() throws Exception {
    LedDevice silent = new LedDevice(0, true, null);
    new Thread(silent).start();
    module.executeBmpTcp(task(1, image("a.png", Color.RED).getPath(), null, 1, silent.server.getLocalPort()), callback);
    callback.codesUntil(106);
    // By 106 the first bin file, 0.bin, must exist, so the later check shows that
    // onActivityDestroy deleted it.
    assertTrue(new File(binTem(), "0.bin").exists());

    module.onActivityDestroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(0, silent.received.poll(5, TimeUnit.SECONDS).length);
    assertBinFilesDeleted();
    silent.server.close();
  }

  @Test
  public void openImageOrVideoCropStartsTheScreenAndHandsItsResultBack() throws Exception {
    JSONObject data = new JSONObject();
    data.put("filePath", "file:///sdcard/a.png");
    data.put("fileName", "a");
    module.openImageOrVideoCrop(data, callback);

    ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
    assertEquals(CropVideoActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals("/sdcard/a.png", started.intent.getStringExtra("filePath"));
    assertEquals("a", started.intent.getStringExtra("fileName"));

    Intent result = new Intent().putExtra("datas", "{\"left\":-261,\"fileName\":\"b\"}");
    // Neither a cancelled result nor a different request code may answer; the answers stay empty
    // after both.
    module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, result);
    module.onActivityResult(1, Activity.RESULT_OK, result);
    assertNull(callback.answers.poll());
    // Only the matching request code with RESULT_OK passes the datas JSON through as the answer
    // object.
    module.onActivityResult(started.requestCode, Activity.RESULT_OK, result);
    JSONObject answer = callback.nextObject();
    assertEquals(-261, answer.getIntValue("left"));
    assertEquals("b", answer.getString("fileName"));
  }
}
