/*
 * Tests that ImageWriter turns label files for one generated WAV into PNG transcript strips, one
 * folder per transcript type under each zoom level of the day directory that Wavs.dayDir derives
 * from the output root. Each test writes its own WAV into a fresh temporary folder, runs one
 * ImageWriter entry point and then checks the files on disk and the returned event maps.
 */
package audio.imagewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import audio.Wavs;
import audio.image.ImageType;
import audio.image.TranscriptEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranscriptImagesTest {
  /**
   * Label fixtures shared by the tests; the first test passes none and relies on ImageWriter's own
   * lookup from the WAV path.
   */
  private static final String PHONES = "testFiles/jal-in_44_1.phones.lab";
  private static final String SPEECH = "testFiles/jal-in_44_1.speech.lab";
  private static final String WORDS = "testFiles/jal-in_44_1.words.lab";

  /**
   * Gives each test a new empty root, so files from one test cannot satisfy another's assertions.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writeTranscriptImagesTestWritesStripsOfEachTypeAtEachZoomLevel() throws Exception {
    File wav = Wavs.write(tmp.getRoot(), "jal.wav", 8000, 440, 2, 2);
    File out = new File(tmp.getRoot(), "out");
    new ImageWriter().writeTranscriptImagesTest(new String[]{"imagesFor=" + wav.getPath(), "out=" + out.getPath()});

    File day = Wavs.dayDir(out);
    float pps = 16;
    // Pixels per second start at 16 for zoom 6 and halve per level: 16, 8, 4, 2, 1, then 0.5 at
    // zoom 1.
    for (int zoom = 6; zoom >= 1; zoom--, pps /= 2) {
      for (String type : new String[]{"phone_transcript", "speech_transcript", "word_transcript"}) {
        // The cast truncates the name, so zoom 1 expects jal_0_0.png.
        File strip = new File(day, "zoom_" + zoom + "/" + type + "/jal_" + (int) pps + "_0.png");
        assertEquals(strip.getPath(), 40, ImageIO.read(strip).getHeight());
      }
    }
  }

  @Test
  public void writeTranscriptImagesLeavesOutATypeWhoseLabelFileIsMissing() throws Exception {
    File wav = Wavs.write(tmp.getRoot(), "jal.wav", 8000, 440, 2, 2);
    File out = new File(tmp.getRoot(), "out");
    Map<String, String> params = new HashMap<String, String>();
    params.put("imagesFor", wav.getPath());
    params.put("out", out.getPath());

    // The null-free middle path names a label file that does not exist, standing in for the speech
    // transcript.
    Map<ImageType, SortedMap<Float, TranscriptEvent>> events =
        new ImageWriter().writeTranscriptImages(params, PHONES, "testFiles/missing.lab", WORDS);

    // Only phones and words remain; the missing speech file drops that type instead of failing the
    // call.
    assertEquals(2, events.size());
    assertEquals(8, events.get(ImageType.PHONE_TRANSCRIPT).size());
    // Word events are keyed by a float time, so the lookup needs the exact key 0.95f.
    assertEquals("world", events.get(ImageType.WORD_TRANSCRIPT).get(0.95f).event);
    File zoom6 = new File(Wavs.dayDir(out), "zoom_6");
    assertTrue(new File(zoom6, "phone_transcript/jal_16_0.png").isFile());
    assertTrue(new File(zoom6, "word_transcript/jal_16_0.png").isFile());
    // The folder is absent, not just empty, for the dropped type.
    assertFalse(new File(zoom6, "speech_transcript").exists());
  }

  @Test
  public void writeTranscriptsWritesOneImagePerTypeWithItsEvents() throws Exception {
    File wav = Wavs.write(tmp.getRoot(), "jal.wav", 8000, 440, 2, 2);
    Map<ImageType, String> labFiles = new HashMap<ImageType, String>();
    labFiles.put(ImageType.SPEECH_TRANSCRIPT, SPEECH);
    labFiles.put(ImageType.WORD_TRANSCRIPT, WORDS);

    ImageWriter.EventAndFileInfo info = new ImageWriter().writeTranscripts(
        wav.getPath(), new File(tmp.getRoot(), "out").getPath(), 400, 30, labFiles, 1f, true);

    // Only the types given in labFiles get an image.
    assertEquals(labFiles.keySet(), info.typeToFile.keySet());
    for (String path : info.typeToFile.values()) {
      assertEquals(400, ImageIO.read(new File(path)).getWidth());
    }
    // Event counts come from the fixture label files.
    assertEquals(3, info.typeToEvent.get(ImageType.SPEECH_TRANSCRIPT).size());
    assertEquals(2, info.typeToEvent.get(ImageType.WORD_TRANSCRIPT).size());
  }
}
