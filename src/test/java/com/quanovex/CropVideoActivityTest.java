/*
 * Drives the crop screen under Robolectric from its start intent to its result. Helpers write a
 * red PNG, or register an empty file with the media shadows as a 9 s video, then open the screen
 * with filePath and fileName extras. The send helper presses send, fills in the name dialog and
 * parses the JSON in the result's datas extra. open, send and confirm idle the main looper after
 * acting, because layout, player preparation and dialog clicks arrive as posted messages. Tests
 * check the crop rectangle and zoom for both orientations, mirroring, play and pause, trimming by
 * dragging the progress bar, and that failures and going back finish without a result intent.
 */
package com.quanovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.JS2NativePlug.R;
import com.quanovex.view.VideoPreviewView;
import com.quanovex.view.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CropVideoActivityTest {
  /**
   * Writes a solid red PNG of the given size into the app cache, so the crop and preview maths run
   * on a known, uniform picture; a name already used is overwritten.
   */
  private static File image(String name, int width, int height) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** An empty file that Robolectric's media shadows play as a 320 x 240 video of 9 s. */
  private static File video(String rotation) throws IOException {
    // Every call uses the same clip.mp4 path, so the screen sees whatever metadata and media info
    // were registered last for that path.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
    file.createNewFile();
    String path = file.getPath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
    ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    // MediaInfo(9000, 0) gives the shadow player a 9000 ms duration and no preparation delay; the
    // shadow matches media info by data source, so the source is built from the file path as a
    // Uri.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
        new ShadowMediaPlayer.MediaInfo(9000, 0));
    return file;
  }

  private static CropVideoActivity open(File file) {
    Intent intent = new Intent().putExtra("filePath", file.getPath()).putExtra("fileName", "given");
    // setup() takes the activity through create, start and resume and makes it visible; the idle
    // after it lets posted work such as layout and player preparation finish before a test looks
    // at the screen.
    CropVideoActivity activity = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses send and confirms the file name dialog; answers the screen's result. */
  private static JSONObject send(Activity activity, String fileName) {
    // The idle lets the name dialog appear before confirmWithName reads it as the latest dialog.
    activity.findViewById(R.id.send).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    confirmWithName(fileName);
    // The result is checked only after confirmation; the datas extra is a JSON string, parsed here
    // so tests can read its keys.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("datas"));
  }

  private static void confirmWithName(String fileName) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText name = findEditText((ViewGroup) dialog.getWindow().getDecorView());
    // The name field starts with the fileName extra that open() always passes, "given", before the
    // test's own name replaces it.
    assertEquals("given", name.getText().toString());
    name.setText(fileName);
    confirm();
  }

  private static EditText findEditText(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      // Searches depth first: the first EditText in child order is returned, and null comes back
      // when the tree has none.
      EditText found = child instanceof EditText ? (EditText) child
          : child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The colour in the middle of the icon: red icon_stop while playing, green icon_play while paused. */
  private static int centre(ImageView icon) {
    Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  private static void drag(View view, float fromFraction, float toFraction) {
    // Handles sit at the track's ends, inset by half the view's height, so a fraction f maps to x
    // = radius + f × span.
    float radius = view.getHeight() / 2f;
    float span = view.getWidth() - 2 * radius;
    long now = SystemClock.uptimeMillis();
    float y = radius;
    // All three events share one down time, which makes them a single gesture running from down
    // through move to up.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius + fromFraction * span, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, radius + toFraction * span, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, radius + toFraction * span, y, 0));
  }

  @Test
  public void anImageIsSentWithItsCropAndACircularPreview() throws IOException {
    CropVideoActivity activity = open(image("land.png", 800, 450));
    JSONObject result = send(activity, "mine");
    // 800 x 450 is laid out 672 x 378 and zoomed 672 / 378 to fill the circle: centred, 1195 wide
    assertEquals(-261, result.getIntValue("left"));
    assertEquals(0, result.getIntValue("top"));
    assertEquals(934, result.getIntValue("right"));
    assertEquals(672, result.getIntValue("bottom"));
    // scaleX is the zoom, 672 / 378 = 1.7778.
    assertEquals(1.7778f, result.getFloatValue("scaleX"), 0.001f);
    assertEquals("image", result.getString("fileType"));
    assertEquals("mine", result.getString("fileName"));
    assertEquals(0, result.getIntValue("startTime"));
    assertEquals(672, result.getIntValue("finalWidth"));

    // The preview is read back from a fixed name in the external cache; (5, 5) lies outside the
    // circle and is transparent, while the centre (336, 336) keeps the picture's red.
    Bitmap preview = BitmapFactory.decodeFile(activity.getExternalCacheDir() + "/58522.png");
    assertEquals(672, preview.getWidth());
    assertEquals(0, Color.alpha(preview.getPixel(5, 5)));
    assertEquals(Color.RED, preview.getPixel(336, 336));
  }

  @Test
  public void aPortraitImageIsCroppedAcrossItsHeight() throws IOException {
    JSONObject result = send(open(image("port.png", 450, 800)), "p");
    // 450 x 800 is the landscape case turned on its side: the 1195 length now runs down, so the
    // −261 offset moves from left to top.
    assertEquals(0, result.getIntValue("left"));
    assertEquals(-261, result.getIntValue("top"));
  }

  @Test
  public void theMirrorButtonsFlipThePreviewAndTheResult() throws IOException {
    CropVideoActivity activity = open(image("land.png", 800, 450));
    // The second child of the preview view is the image shown for pictures; each mirror button
    // turns it 180° about the Y or the X axis.
    ImageView preview = (ImageView) ((ViewGroup) activity.findViewById(R.id.videoPreviewView)).getChildAt(1);
    activity.findViewById(R.id.symmetryLeftOrRigth).performClick();
    assertEquals(180f, preview.getRotationY(), 0f);
    activity.findViewById(R.id.symmetryUpAndDown).performClick();
    assertEquals(180f, preview.getRotationX(), 0f);
    JSONObject result = send(activity, "m");
    // Each flipped axis is answered as −1.
    assertEquals(-1, result.getIntValue("symmetryX"));
    assertEquals(-1, result.getIntValue("symmetryY"));
  }

  @Test
  public void aVideoPlaysPausesAndIsTrimmed() throws IOException {
    CropVideoActivity activity = open(video("0"));
    ImageView switchPlay = activity.findViewById(R.id.switchPlay);
    // it plays once prepared: the first press pauses
    switchPlay.performClick();
    assertEquals(0xFF4CAF50, centre(switchPlay));
    switchPlay.performClick();
    assertEquals(0xFFF44336, centre(switchPlay));

    View trim = activity.findViewById(R.id.videoProgressView);
    // The start handle moves from 0 to 1/3 of the track and the end handle from 1 to 2/3. That
    // gives 9 s × 1/3 = 3 s and 9 s × 2/3 = 6 s, answered in whole seconds.
    drag(trim, 0f, 1 / 3f);
    drag(trim, 1f, 2 / 3f);
    JSONObject result = send(activity, "v");
    assertEquals("video", result.getString("fileType"));
    assertEquals(3, result.getIntValue("startTime"));
    assertEquals(6, result.getIntValue("endTime"));
  }

  @Test
  public void anUntrimmedVideoEndsAtItsLengthAndRotationTurnsItsSize() throws IOException {
    // With no drag, the end time is the whole 9000 ms expressed in seconds. A rotation of 90 swaps
    // the 320 x 240 size into 240 x 320.
    assertEquals(9, send(open(video("0")), "v").getIntValue("endTime"));
    VideoUtils.VideoInfo turned = VideoUtils.getVideoInfo(video("90").getPath());
    assertEquals(240, turned.adjustedWidth);
    assertEquals(320, turned.adjustedHeight);
  }

  @Test
  public void aVideoThatFailsToPlayShowsTheErrorAndClosesWithoutAResult() throws IOException {
    File file = video("0");
    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(9000, 0);
    // Registered after video(), this media info replaces the plain one for the same path, so the
    // player reports MEDIA_ERROR_UNKNOWN 500 ms into playback; idling for 1 s reaches that point.
    failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath())), failing);
    CropVideoActivity activity = open(file);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The error dialog's message is checked; its positive button closes the screen without setting
    // a result.
    assertEquals("视频加载失败~", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    confirm();
    assertTrue(activity.isFinishing());
    assertNull(shadowOf(activity).getResultIntent());

    // so do a picture and a video that can't be opened at all
    for (String name : new String[]{"broken.png", "broken.mp4"}) {
      File broken = new File(file.getParent(), name);
      // Three bytes make a file that exists but can't be read as a picture or a video, so the same
      // failure dialog shows straight after opening.
      Files.write(broken.toPath(), new byte[]{1, 2, 3});
      CropVideoActivity screen = open(broken);
      dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals("视频加载失败~", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      confirm();
      assertTrue(screen.isFinishing());
    }
  }

  @Test
  public void aSecondVideoReplacesTheFirstWhosePlayerStops() throws IOException {
    File file = video("0");
    VideoPreviewView view = open(file).findViewById(R.id.videoPreviewView);
    // Sets a second video on a view that already plays one, then releases it; the test passes when
    // idling afterwards raises nothing from the first player's polling.
    view.setVideoPath(file.getPath());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    view.release();
    // nothing of the first player polls on
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  @Test
  public void goBackClosesWithoutAResult() throws IOException {
    CropVideoActivity activity = open(image("land.png", 800, 450));
    activity.findViewById(R.id.goBack).performClick();
    // Going back finishes with RESULT_CANCELED, the code an activity reports when no result is
    // set.
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void aMissingFileShowsTheErrorAndClosesWithoutAResult() {
    // The path doesn't exist, so the screen shows a message that differs from the load failure,
    // with a button labelled for going back, and finishes on confirm with no result intent.
    CropVideoActivity activity = open(new File("/no/such/picture.png"));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("文件打开失败", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertEquals("返回", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    confirm();
    assertTrue(activity.isFinishing());
    assertNull(shadowOf(activity).getResultIntent());
  }
}
