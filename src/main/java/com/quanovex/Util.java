package com.quanovex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Packets to the LED display and the geometry of its circle. Every packet is framed as 'Z', its
 * kind (1 byte), the body length (4 bytes, big-endian) and the body.
 */
public class Util {
  /** Kind of the header packet, whose body is the total byte count (4 bytes) and the file name. */
  public static final int PACK_HEADER = 'H';

  /*
   * 向硬件确认的头包
   * fileName 文件名 (UTF-8)
   * packCount 随后发送的数据总字节数
   * */
  public static byte[] setBufHardZWithFileName(String fileName, int packCount) {
    byte[] name = fileName == null ? new byte[0] : fileName.getBytes(StandardCharsets.UTF_8);
    return setBufZWithData(ByteBuffer.allocate(4 + name.length).putInt(packCount).put(name).array(), PACK_HEADER);
  }

  /*
   * 数据包
   * data 包数据
   * kind 包类型, 数据包为 0
   * */
  public static byte[] setBufZWithData(byte[] data, int kind) {
    return ByteBuffer.allocate(6 + data.length).put((byte) 'Z').put((byte) kind).putInt(data.length).put(data).array();
  }

  /**
   * Which pixel of a light x light picture each LED shows: one array per spoke, line of them
   * round the circle, the first pointing up and the rest clockwise, each holding for its
   * light / 2 LEDs, from the centre outwards, the index y * light + x of that LED's pixel.
   */
  public static ArrayList<int[]> mapArrayWithLine(int line, int light) {
    ArrayList<int[]> spokes = new ArrayList<>();
    double centre = light / 2.0;
    for (int i = 0; i < line; i++) {
      double angle = 2 * Math.PI * i / line;
      int[] pixels = new int[light / 2];
      for (int j = 0; j < pixels.length; j++) {
        double radius = j + 0.5;
        int x = (int) Math.floor(centre + radius * Math.sin(angle));
        int y = (int) Math.floor(centre - radius * Math.cos(angle));
        pixels[j] = y * light + x;
      }
      spokes.add(pixels);
    }
    return spokes;
  }

  /* 数字前补零到 bit 位, 如 (5, 1) -> 00001 */
  public static String addZeroWithBit(int bit, int num) {
    return String.format("%0" + bit + "d", num);
  }
}
