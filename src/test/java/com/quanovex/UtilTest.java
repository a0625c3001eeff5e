/*
 * Checks Util's packet framing byte by byte, and its LED spoke index lists on a small picture.
 */
package com.quanovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

public class UtilTest {
  @Test
  public void packetsAreFramedWithKindAndLength() {
    // The packet is Z H, then a four-byte big-endian length of 9 (four kind bytes plus five name
    // bytes), then the kind 0x10002 as 0 1 0 2, then the name.
    assertArrayEquals(new byte[]{'Z', 'H', 0, 0, 0, 9, 0, 1, 0, 2, 's', 'h', 'o', 'w', '1'},
        Util.setBufHardZWithFileName("show1", 0x10002));
    assertArrayEquals(new byte[]{'Z', 0, 0, 0, 0, 2, 7, 8}, Util.setBufZWithData(new byte[]{7, 8}, 0));
  }

  @Test
  public void spokesStartUpAndTurnClockwiseFromTheCentreOut() {
    // 4 spokes of 4 LEDs on an 8 x 8 picture: index = y * 8 + x
    ArrayList<int[]> spokes = Util.mapArrayWithLine(4, 8);
    assertEquals(4, spokes.size());
    assertArrayEquals(new int[]{3 * 8 + 4, 2 * 8 + 4, 8 + 4, 4}, spokes.get(0));
    assertEquals(7, spokes.get(1)[3] % 8);
    assertArrayEquals(new int[]{4 * 8 + 4, 5 * 8 + 4, 6 * 8 + 4, 7 * 8 + 4}, spokes.get(2));
    assertEquals(0, spokes.get(3)[3] % 8);
  }
}
