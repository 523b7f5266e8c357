package audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the wav files the tests read.
 */
public class Wavs {
  /**
   * A 16-bit mono wav: a full-scale sine of hz for toneSeconds, then silence to seconds.
   */
  public static File write(File dir, String name, float rate, double hz, float toneSeconds, float seconds)
      throws IOException {
    int frames = (int) (rate * seconds);
    byte[] data = new byte[2 * frames];
    // Also stops at frames, so a toneSeconds longer than seconds can't write past data.
    for (int i = 0; i < frames && i < rate * toneSeconds; i++) {
      // 32767 keeps sin = 1 inside the short range.
      short sample = (short) (32767 * Math.sin(2 * Math.PI * hz * i / rate));
      // Low byte first, matching the format's little-endian flag.
      data[2 * i] = (byte) sample;
      data[2 * i + 1] = (byte) (sample >> 8);
    }
    AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
    File wav = new File(dir, name);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                      AudioFileFormat.Type.WAVE, wav);
    return wav;
  }

  /**
   * The single folder of today's date that ImageWriter makes under out.
   */
  public static File dayDir(File out) {
    // listFiles is null when out was never created, which also fails here.
    File[] days = out.listFiles();
    if (days == null || days.length != 1) {
      throw new AssertionError("expected one dated folder in " + out);
    }
    return days[0];
  }
}
