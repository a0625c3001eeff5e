/*
 * Checks how AudioTools.setAudioData fills a list with a set number of equal chunks from a PCM
 * file, giving silence where the file runs out or is missing.
 */
package com.quanovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {
  @Test
  public void fullChunksAreKeptAndTheRestIsSilence() throws IOException {
    File file = File.createTempFile("sound", ".pcm");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[]{1, 1, 2, 2, 3});
    }
    ArrayList<byte[]> chunks = new ArrayList<>();
    // Chunks of 2 bytes for 4 frames: the 5-byte file gives 1 1 and 2 2, the lone trailing 3 makes
    // no chunk of its own, and frames 2 and 3 are zeros.
    AudioTools.setAudioData(file.getPath(), 2, 4, chunks);
    assertEquals(4, chunks.size());
    assertArrayEquals(new byte[]{1, 1}, chunks.get(0));
    assertArrayEquals(new byte[]{2, 2}, chunks.get(1));
    assertArrayEquals(new byte[2], chunks.get(2));
    assertArrayEquals(new byte[2], chunks.get(3));
    file.delete();
  }

  @Test
  public void noFileGivesSilenceForEveryFrame() {
    // A null path and a missing file are both expected to give zero chunks rather than an
    // exception.
    for (String path : new String[]{null, "/no/such/file.pcm"}) {
      ArrayList<byte[]> chunks = new ArrayList<>();
      AudioTools.setAudioData(path, 3, 2, chunks);
      assertEquals(2, chunks.size());
      assertArrayEquals(new byte[3], chunks.get(1));
    }
  }
}
