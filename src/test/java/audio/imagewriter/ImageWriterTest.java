/*
 * Runs ImageWriter end to end, through main and its public methods, and checks what it leaves on
 * disk. Tiles go under one dated folder in zoom_N/type subfolders named name_pps_index.ext, and
 * progress bars go under PROGRESS. The tests also cover a missing imagesFor, an input that isn't
 * audio, conversion to mp3 with sox, and the reporting of sox failures.
 */
package audio.imagewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import audio.Wavs;
import audio.image.ImageType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageWriterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void commandLineWritesTilesAtEachZoomLevelAndProgressBars() throws Exception {
    // A 10-second, 440 Hz tone at 8000 Hz.
    File wav = Wavs.write(tmp.getRoot(), "sample.wav", 8000, 440, 10, 10);
    File out = new File(tmp.getRoot(), "out");
    ImageWriter.main(new String[]{"imagesFor=" + wav.getPath(), "out=" + out.getPath(), "xm=64"});

    File day = Wavs.dayDir(out);
    float pps = 16;
    // Zoom 6 holds 16 pps, and each lower zoom halves it, down to 0.5 at zoom 1, whose names use
    // (int) 0.5 = 0. The tile count is ceil(pps × 10 / 64): 3 at 16 pps and 1 at 0.5 pps.
    for (int zoom = 6; zoom >= 1; zoom--, pps /= 2) {
      int tiles = (int) Math.ceil(pps * 10 / 64);
      assertTiles(new File(day, "zoom_" + zoom + "/waveform"), "sample_" + (int) pps + "_", "png", tiles);
      assertTiles(new File(day, "zoom_" + zoom + "/spectrogram"), "sample_" + (int) pps + "_", "jpg", tiles);
    }
    BufferedImage lastTile = ImageIO.read(new File(day, "zoom_6/waveform/sample_16_2.png"));
    // The last tile keeps the full 64-pixel width, although only 160 - 128 = 32 columns carry
    // audio.
    assertEquals(64, lastTile.getWidth());
    assertEquals(768, lastTile.getHeight());

    File progress = new File(day, "PROGRESS");
    // 21 bar folders, for widths from 600 to 2600 in steps of 100.
    assertEquals(21, progress.list().length);
    for (int width = 600; width <= 2600; width += 100) {
      File bar = new File(progress, "zoom_" + width + "/sample_" + width + "_0.png");
      assertEquals(width, ImageIO.read(bar).getWidth());
    }
  }

  /**
   * Requires exactly the names prefix0 to prefix(count-1) and no other files. The sort is needed
   * because dir.list has no order; it is lexical, which is enough here since counts stay below
   * ten.
   */
  static void assertTiles(File dir, String prefix, String extension, int count) {
    List<String> expected = new ArrayList<String>();
    for (int j = 0; j < count; j++) {
      expected.add(prefix + j + "." + extension);
    }
    String[] names = dir.list();
    assertTrue(dir + " is missing", names != null);
    Arrays.sort(names);
    assertEquals(expected, Arrays.asList(names));
  }

  @Test
  public void commandLineWithoutImagesForWritesNothing() {
    File out = new File(tmp.getRoot(), "out");
    // Without imagesFor, not even the out folder is made.
    ImageWriter.main(new String[]{"out=" + out.getPath(), "xm=64"});
    assertFalse(out.exists());
  }

  @Test
  public void writeImageTypesWritesEachTypeAtTheAskedSize() throws Exception {
    File wav = Wavs.write(tmp.getRoot(), "clip.wav", 8000, 440, 1, 2);
    String out = new File(tmp.getRoot(), "out").getPath();
    Collection<ImageType> types = Arrays.asList(ImageType.WAVEFORM, ImageType.SPECTROGRAM);

    // Each returned path is a single image of the asked 300 × 120 size, not a set of tiles.
    Map<ImageType, String> paths = new ImageWriter().writeImageTypes(wav.getPath(), out, 300, 120, types);
    for (ImageType type : types) {
      BufferedImage image = ImageIO.read(new File(paths.get(type)));
      assertEquals(300, image.getWidth());
      assertEquals(120, image.getHeight());
    }

    File notAudio = tmp.newFile("notes.wav");
    FileWriter writer = new FileWriter(notAudio);
    writer.write("not audio at all");
    writer.close();
    // An input that isn't audio gives null rather than an exception.
    assertNull(new ImageWriter().writeImageTypes(notAudio.getPath(), out, 300, 120, types));
  }

  @Test
  public void convertWritesAnMp3AndImagesNamedAfterTheSource() throws Exception {
    File wav = Wavs.write(tmp.getRoot(), "voice.wav", 8000, 440, 2, 2);
    File mp3Dir = new File(tmp.getRoot(), "mp3");
    File out = new File(tmp.getRoot(), "out");
    // With convert=true, an mp3 is written into mp3_audio_dir, and the images are named after the
    // source's base name, voice.
    ImageWriter.main(new String[]{"imagesFor=" + wav.getPath(), "convert=true", "mp3_audio_dir=" + mp3Dir.getPath(),
                                  "out=" + out.getPath()});

    assertTrue(new File(mp3Dir, "voice.mp3").length() > 0);
    assertTrue(new File(Wavs.dayDir(out), "zoom_6/waveform/voice_16_0.png").isFile());
  }

  @Test
  public void conversionFailuresAreReported() throws Exception {
    File wav = Wavs.write(tmp.getRoot(), "voice.wav", 8000, 440, 1, 1);
    File emptyBin = tmp.newFolder("bin");
    // The empty bin folder holds no sox, so the failure shows up as a null path.
    assertNull(new ImageWriter().convertAudio(emptyBin.getPath(), tmp.getRoot().getPath(), wav.getPath()));

    File notAudio = tmp.newFile("notes.wav");
    try {
      // A null bin path runs sox from the PATH. The file is empty, and sox's error output, which
      // contains FAIL, ends up in the exception message.
      new AudioConverter((String) null).convertAudio(tmp.getRoot().getPath(), notAudio.getPath());
      fail("sox read an empty file");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("FAIL"));
    }
  }
}
