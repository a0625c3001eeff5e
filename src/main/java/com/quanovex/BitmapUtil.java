package com.quanovex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Turns a square picture into the bytes of one frame: line spokes of light LEDs each (the radius
 * that the strip sweeps), red, green and blue of colorDepth bits for each LED, packed from the
 * most significant bit, spoke after spoke as Util.mapArrayWithLine orders them.
 */
public class BitmapUtil {
  private final int line;
  private final int light;
  private final int colorDepth;
  private final ArrayList<int[]> spokes;

  public BitmapUtil(int line, int light, int colorDepth) {
    this.line = line;
    this.light = light;
    this.colorDepth = colorDepth;
    spokes = Util.mapArrayWithLine(line, light * 2);
  }

  /* 起始数据: "YSTH", 每条线的灯数, 位深 */
  public static byte[] ysthData(int light, int colorDepth) {
    return ByteBuffer.allocate(12).put(new byte[]{'Y', 'S', 'T', 'H'}).putInt(light).putInt(colorDepth).array();
  }

  /** Exactly line * light * 3 * colorDepth / 8 bytes; transparent pixels stay dark. */
  public byte[] bitmapToBytes(Bitmap bitmap, Context context) {
    int side = light * 2;
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, side, side, true);
    int[] pixels = new int[side * side];
    scaled.getPixels(pixels, 0, side, 0, 0, side, side);
    if (scaled != bitmap) {
      scaled.recycle();
    }

    byte[] bytes = new byte[line * light * 3 * colorDepth / 8];
    int max = (1 << colorDepth) - 1;
    int bit = 0;
    for (int[] spoke : spokes) {
      for (int index : spoke) {
        int color = pixels[index];
        int alpha = Color.alpha(color);
        for (int channel : new int[]{Color.red(color), Color.green(color), Color.blue(color)}) {
          long value = (long) channel * alpha * max / (255 * 255);
          for (int b = colorDepth - 1; b >= 0; b--, bit++) {
            if ((value >> b & 1) != 0 && bit / 8 < bytes.length) {
              bytes[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
          }
        }
      }
    }
    return bytes;
  }
}
