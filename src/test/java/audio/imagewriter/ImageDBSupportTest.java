/*
 * Stores a test wav's images and word events, then checks them through the ImageQuery lookups
 * against both MariaDB and SQLite. The MariaDB test writes through the ImageWriter constructor
 * with parameters, while the SQLite test builds the schema itself and writes a WriteInfo directly.
 * Both then run the same check, which ends by deleting the file and checking that rows and files
 * are gone. A last test checks that bad or missing credentials are refused before anything is
 * written.
 */
package audio.imagewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import audio.Wavs;
import audio.image.ImageType;
import audio.image.TranscriptEvent;
import audio.image.TranscriptReader;
import audio.tools.AudioFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs MariaDB on localhost:3306 with sql/audio_images.sql loaded and the user that .ci/run makes.
 */
public class ImageDBSupportTest {
  private static final String USER = "imagewriter";
  private static final String PASSWORD = "imagewriter";
  private static final String WORDS = "testFiles/jal-in_44_1.words.lab";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Extra key=value arguments go through ImageWriter.getParams, and then the input wav, an out
   * folder under the temporary root and a tile width of 64 are set on top of them.
   */
  private Map<String, String> params(File wav, String... more) {
    Map<String, String> params = ImageWriter.getParams(more);
    params.put(ImageWriter.IMAGES_FOR, wav.getPath());
    params.put(ImageWriter.IMAGES_OUTPUT_DIR, new File(tmp.getRoot(), "out").getPath());
    params.put(ImageWriter.IMAGE_WIDTH, "64");
    return params;
  }

  @Test
  public void commandLineStoresImagesAndEventsThatQueriesFindInMariaDB() throws Exception {
    // A 440 Hz tone lasting the whole 10 seconds at 8000 Hz.
    File wav = Wavs.write(tmp.getRoot(), "stored.wav", 8000, 440, 10, 10);
    new ImageWriter(params(wav, "writeToDB=true", "user=" + USER, "password=" + PASSWORD));
    Map<String, String> transcript = params(wav, "writeToDB=true", "user=" + USER, "password=" + PASSWORD,
                                            "transcript=true");
    // A second writer adds the word transcript from the label file for the same wav.
    new ImageWriter(transcript).writeTranscriptImages(transcript, "none", "none", WORDS);

    checkStoredImagesAndDelete(new ImageDBSupport(USER, PASSWORD, ImageDBSupport.DBTYPE.MYSQL), wav);
  }

  @Test
  public void theSameQueriesWorkAgainstSQLite() throws Exception {
    File dbFile = tmp.newFile("audio_images.db");
    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
    Statement statement = connection.createStatement();
    String schema = new String(Files.readAllBytes(new File("sql/audio_images_sqlite.sql").toPath()), "UTF-8");
    // Line comments are stripped before splitting on ';', so a semicolon inside a comment can't
    // cut a statement, and chunks left empty are skipped.
    for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
      if (!sql.trim().isEmpty()) statement.execute(sql);
    }
    connection.close();
    ImageDBSupport db = new ImageDBSupport(USER, PASSWORD, ImageDBSupport.DBTYPE.SQLITE);
    db.setServerURL("jdbc:sqlite:" + dbFile.getPath());

    // The command line only writes to MySQL, so the same WriteInfo is stored under SQLite's tables.
    File wav = Wavs.write(tmp.getRoot(), "stored.wav", 8000, 440, 10, 10);
    // Only the tile files and image-set fields are taken from this run; they are copied into a new
    // WriteInfo whose records are built against db's SQLite tables.
    ImageWriter.WriteInfo written = new ImageWriter().writeImages(
        new AudioFile(wav.getPath()), wav.getPath(), null, new File(tmp.getRoot(), "out").getPath(), false, 64, 768,
        16, 2, 6, 0.3f, Arrays.asList(ImageType.WAVEFORM, ImageType.SPECTROGRAM), null, null);
    ImageWriter.WriteInfo writeInfo = new ImageWriter.WriteInfo();
    writeInfo.audioInfo = new ImageWriter.AudioFileInfo(db.getAudioTable(), wav.getPath(), 0.5f, 16, 6);
    for (ImageWriter.ImageSetFileInfo info : written.imageInfo) {
      writeInfo.add(new ImageWriter.ImageSetFileInfo(db.getImageTable(), info.imageFilePrefix, info.type, info.zoom,
                                                     info.imagepps, info.count, info.imageType));
    }
    db.writeToDatabase(writeInfo);
    // The events are stored in a second call, under WORD_TRANSCRIPT, against the same audio
    // record.
    db.writeToDatabase(writeInfo, new TranscriptReader().readEventsFromFile(WORDS), ImageType.WORD_TRANSCRIPT);

    checkStoredImagesAndDelete(db, wav);
  }

  private void checkStoredImagesAndDelete(ImageDBSupport db, File wav) throws Exception {
    int id = db.getAudioFileID(wav.getPath());
    assertNotEquals(-1, id);
    assertTrue(db.getAllAudioIds().contains(id));
    // The pps levels double from 0.5 to 16.
    assertEquals(Arrays.asList(0.5f, 1f, 2f, 4f, 8f, 16f), db.getAllPPSLevels(wav));
    assertEquals(db.getAllPPSLevels(wav), db.getAllPPSLevels(id));
    // 16 pps × 10 s = 160 pixels over 64-pixel tiles, so ceil(2.5) = 3 tiles.
    assertEquals(3, db.getNumImages(id, 16));
    assertTrue(db.getImageTypesForAudioID(id).containsAll(
        Arrays.asList(ImageType.WAVEFORM, ImageType.SPECTROGRAM, ImageType.PROGRESS)));

    // Index 2 is the last of the three tiles at 16 pps.
    assertTrue(new File(db.getImage(wav, ImageType.SPECTROGRAM, 16, 2).getPath()).isFile());
    // At 0.5 pps, 5 pixels fit in the single tile, index 0.
    assertTrue(new File(db.getImage(id, ImageType.WAVEFORM, 0.5f, 0).getPath()).isFile());
    AudioInfo info = db.getAudioInfo(id);
    assertTrue(new File(db.getImage(info, ImageType.WAVEFORM, 8, 1).getPath()).isFile());
    int tiles = 0;
    for (Iterator<URL> urls = db.getImageURLs(info, ImageType.WAVEFORM, 16); urls.hasNext(); tiles++) {
      assertTrue(new File(urls.next().getPath()).isFile());
    }
    assertEquals(3, tiles);
    // Bars are stored every 100 pixels, so 999 picks the 900 bar, and asking for exactly 900 must
    // return the same URL.
    URL bar = db.getProgressBarImage(wav, 999);
    assertEquals(900, ImageIO.read(bar).getWidth());
    assertEquals(bar, db.getProgressBarImage(id, 900));

    SortedMap<Float, TranscriptEvent> words = db.getEventsForAudioID(id, ImageType.WORD_TRANSCRIPT);
    // The label file is expected to hold "hello" starting at 0.3 s with score 0.9.
    assertEquals("hello", words.get(0.3f).event);
    assertEquals(0.9f, words.get(0.3f).score, 1e-6f);

    // After the delete, the id lookup gives -1, the bar file is gone from disk, and the image and
    // event lookups give null.
    db.deleteAllByAudioFile(wav);
    assertEquals(-1, db.getAudioFileID(wav.getPath()));
    assertFalse(new File(bar.getPath()).exists());
    assertNull(db.getImage(id, ImageType.WAVEFORM, 16, 0));
    assertNull(db.getEventsForAudioID(id, ImageType.WORD_TRANSCRIPT));
  }

  @Test
  public void wrongCredentialsAreRefused() throws Exception {
    assertTrue(new ImageDBSupport(USER, PASSWORD, ImageDBSupport.DBTYPE.MYSQL).isValidUser());
    assertFalse(new ImageDBSupport(USER, "wrong", ImageDBSupport.DBTYPE.MYSQL).isValidUser());

    File wav = Wavs.write(tmp.getRoot(), "unstored.wav", 8000, 440, 1, 1);
    // System.err is swapped in to capture the refusal message and restored in finally, so later
    // tests still print.
    PrintStream err = System.err;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    System.setErr(new PrintStream(said, true));
    try {
      // The password is left out, so the writer must refuse and create no out folder.
      new ImageWriter(params(wav, "writeToDB=true", "user=" + USER));
    } finally {
      System.setErr(err);
    }
    assertTrue(said.toString(), said.toString().contains("expecting a db user & password"));
    assertFalse(new File(tmp.getRoot(), "out").exists());
  }
}
