/*
 * Checks BitmapUtil's frame bytes on an 8 x 8 picture with a red and a blue half, so each spoke's
 * colour shows which half it crosses.
 */
package com.quanovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
  /** 8 x 8: the upper half red, the lower half blue. */
  private static Bitmap redOverBlue() {
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 8; x++) {
        bitmap.setPixel(x, y, y < 4 ? Color.RED : Color.BLUE);
      }
    }
    return bitmap;
  }

  @Test
  public void eachSpokeTakesTheColoursUnderItsLeds() {
    // With 4 spokes of 4 LEDs the picture is sampled unscaled at 8 x 8: spoke 0 points up over red
    // rows 3 to 0, spoke 2 points down over blue rows 4 to 7, and each spoke takes 12 bytes, so
    // spoke 2 is bytes 24 to 36.
    byte[] bytes = new BitmapUtil(4, 4, 8).bitmapToBytes(redOverBlue(), null);
    assertEquals(4 * 4 * 3, bytes.length);
    byte[] red = {(byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0};
    byte[] blue = {0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF};
    assertArrayEquals(red, Arrays.copyOfRange(bytes, 0, 12));
    assertArrayEquals(blue, Arrays.copyOfRange(bytes, 24, 36));
  }

  @Test
  public void smallerDepthsArePackedAndTransparencyIsDark() {
    // At 1 bit a colour the 48 bits fill 6 bytes, and full red gives the value 255 * 255 * 1 /
    // 65025 = 1 for its red bit.
    byte[] bytes = new BitmapUtil(4, 4, 1).bitmapToBytes(redOverBlue(), null);
    assertEquals(6, bytes.length);
    // red LEDs at one bit a colour: 100 100 10|0 ...
    assertEquals((byte) 0x92, bytes[0]);

    Bitmap clear = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    clear.eraseColor(Color.argb(0, 255, 255, 255));
    // Alpha 0 zeroes every channel, even of a white pixel.
    assertArrayEquals(new byte[48], new BitmapUtil(4, 4, 8).bitmapToBytes(clear, null));
  }
}
