/*
 * Fills a caller-supplied list with chunkSize-byte PCM chunks read from a file. When the path is
 * empty or the file is absent, it adds maxChunkNum zero-filled chunks instead. When the file
 * yields fewer full chunks, it tops the list up with zero-filled chunks.
 */
package com.quanovex;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioTools {
  public static void setAudioData(String filePath, int chunkSize, int maxChunkNum, ArrayList<byte[]> pcmWaveArray) {

    // A zero chunk size returns without adding anything to the list.
    if (chunkSize == 0) {
      return;
    }

    if (TextUtils.isEmpty(filePath)) {
      // One zero array is added maxChunkNum times, so every entry in the list is the same
      // instance.
      byte[] pcmData = new byte[chunkSize];
      for (int i = 0; i < maxChunkNum; ++i) {
        pcmWaveArray.add(pcmData);
      }
      return;
    }

    File file = new File(filePath);
    if (file.exists()) {
      try (FileInputStream inputStream = new FileInputStream(file)) {
        byte[] pcmData = new byte[chunkSize];

        int length = 0;
        // num starts at 1 and counts kept chunks, so the loop stops once maxChunkNum chunks have
        // been added.
        int num = 1;
        // only full-size chunks are kept
        while ((length = inputStream.read(pcmData)) != -1 && num <= maxChunkNum) {
          // A short read is skipped rather than merged into the next chunk. For example, with
          // chunkSize 1024, a trailing 300 bytes are dropped.
          if (length == chunkSize) {
            // A copy is needed because pcmData is overwritten by the next read.
            byte[] temp = new byte[chunkSize];
            System.arraycopy(pcmData, 0, temp, 0, chunkSize);
            pcmWaveArray.add(temp);
            ++num;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      // pad with silent chunks up to maxChunkNum, also after a failed read
      if (pcmWaveArray.size() < maxChunkNum) {
        byte[] pcmEmpty = new byte[chunkSize];
        // The count includes entries the list already held before the call. For example, with
        // maxChunkNum 10 and 7 chunks read, 3 references to one shared silent chunk are appended.
        int missing = maxChunkNum - pcmWaveArray.size();
        for (int i = 0; i < missing; ++i) {
          pcmWaveArray.add(pcmEmpty);
        }
      }
    } else {
      byte[] pcmData = new byte[chunkSize];
      for (int i = 0; i < maxChunkNum; ++i) {
        pcmWaveArray.add(pcmData);
      }
    }
  }
}
