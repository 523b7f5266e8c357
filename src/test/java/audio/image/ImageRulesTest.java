/*
 * Checks the drawing and parsing rules of the image classes directly in memory, with a temporary
 * label file as the only file. The tests cover waveform scaling, the spectrogram's
 * row-to-frequency mapping, tiles that run past the right edge, label lines with and without a
 * score, and box colour by score.
 */
package audio.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * 32767 rather than 32768, so the peak still fits in a short.
   */
  private static short[] tone(float rate, double hz, int frames) {
    short[] audio = new short[frames];
    for (int i = 0; i < frames; i++) {
      audio[i] = (short) (32767 * Math.sin(2 * Math.PI * hz * i / rate));
    }
    return audio;
  }

  /**
   * Alpha is masked off, and any non-black colour counts as drawn, because unpainted pixels stay
   * black.
   */
  private static boolean lit(BufferedImage image, int x, int y) {
    return (image.getRGB(x, y) & 0xffffff) != 0;
  }

  @Test
  public void waveformOfSilenceIsFlatAndOfAFullScaleToneReachesBothEdges() {
    // With height 51, halfHeight is 25, so every zero sample lands on row 25 and rows 20 and 30
    // stay black.
    WaveformImage silence = new WaveformImage(new short[8000], 8000, 100, 51, 0, 8000);
    for (int x = 0; x < 100; x++) {
      assertTrue(lit(silence, x, 25));
      assertTrue(!lit(silence, x, 20) && !lit(silence, x, 30));
    }
    WaveformImage tone = new WaveformImage(tone(8000, 440, 8000), 8000, 100, 51, 0, 8000);
    for (int x = 0; x < 100; x++) {
      // A peak of 32767 maps to 25 - 24.999, which rounds to row 0, and a trough maps to row 50,
      // so each column's line passes rows 1 and 49. Each 80-sample column holds over four 440 Hz
      // periods.
      assertTrue(lit(tone, x, 1) && lit(tone, x, 49));
    }
  }

  @Test
  public void spectrogramIsBrightestAtTheTonesFrequency() {
    // 101 rows over 0 to 4000 Hz: 1 kHz is row 75, 3 kHz row 25
    SpectrumImage image = new SpectrumImage(tone(8000, 1000, 8000), 8000, 50, 101, 0, 8000);
    for (int x = 0; x < 50; x++) {
      // There are 256 bins over 100 rows, so row 75 is bin round(25 × 2.56) = 64, which is 64 ×
      // 15.625 = 1000 Hz, and row 25 is bin 192, which is 3000 Hz.
      int at1k = image.getRGB(x, 75) & 0xff;
      int at3k = image.getRGB(x, 25) & 0xff;
      assertTrue(x + ": " + at1k + " vs " + at3k, at1k > at3k + 100);
    }
  }

  @Test
  public void aTilePastTheRightEdgeKeepsItsWidth() {
    WaveformImage image = new WaveformImage(tone(8000, 440, 8000), 8000, 100, 20, 0, 8000);
    BufferedImage tile = image.getSubimage(80, 64);
    assertEquals(64, tile.getWidth());
    assertEquals(20, tile.getHeight());
    // Tile column 10 is image column 90, and tile column 30 would be image column 110, past the
    // width of 100, so it stays black.
    assertEquals(image.getRGB(90, 10), tile.getRGB(10, 10));
    assertEquals(0, tile.getRGB(30, 10) & 0xffffff);
  }

  @Test
  public void readerTakesLinesWithAndWithoutScore() throws Exception {
    File lab = tmp.newFile("x.lab");
    FileOutputStream out = new FileOutputStream(lab);
    // The blank line splits into one field and is skipped; the tab and the double space both match
    // \s+.
    out.write("0.1 0.5 a\n\n0.5\t0.9  b 0.75\n".getBytes("UTF-8"));
    out.close();

    SortedMap<Float, TranscriptEvent> events = new TranscriptReader().readEventsFromFile(lab.getPath());
    assertEquals(2, events.size());
    TranscriptEvent a = events.get(0.1f);
    assertEquals("a", a.event);
    assertEquals(0.5f, a.end, 0f);
    assertEquals(0f, a.score, 0f);
    assertEquals(0.75f, events.get(0.5f).score, 0f);
  }

  @Test
  public void aBoxIsColouredByItsScoreOnlyWhenAsked() {
    SortedMap<Float, TranscriptEvent> events = new TreeMap<Float, TranscriptEvent>();
    events.put(0f, new TranscriptEvent(0f, 1f, "low", 0f));
    events.put(1f, new TranscriptEvent(1f, 2f, "high", 0.5f));
    // At 100 frames per second over 200 frames and 200 pixels, each second is 100 pixels. A scaled
    // score of 0 × 2 is pure red, and 0.5 × 2 = 1 is (0, 255, 0), Color.GREEN. The sampled pixels
    // lie away from the centred labels.
    TranscriptImage scored = new TranscriptImage(100, 200, 40, 0, 200, events, 2f, true);
    assertEquals(Color.RED.getRGB(), scored.getRGB(5, 5));
    assertEquals(Color.GREEN.getRGB(), scored.getRGB(105, 5));

    TranscriptImage plain = new TranscriptImage(100, 200, 40, 0, 200, events, 2f, false);
    // Without score colouring, both boxes get the same plain background.
    assertEquals(plain.getRGB(5, 5), plain.getRGB(105, 5));
  }
}
