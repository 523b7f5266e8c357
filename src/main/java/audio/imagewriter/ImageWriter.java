/*
 * Turns an audio file into image files: waveform and spectrogram images at several zoom levels,
 * cut into fixed-width tiles; thin waveform progress-bar strips; and transcript images drawn from
 * timed events. Key=value command-line arguments become a parameter map with lower-cased keys. The
 * constructor forces headless AWT, may set up database support and convert the audio, and then
 * calls writeImages, which fills in defaults and calls the tiled writer. That writer makes a dated
 * output directory and loops over zoom levels, dividing pixels per second by the zoom factor each
 * time. At each level it renders every image type at full width and slices it through writeTile
 * and writeImageToFile. Each fully written tile set adds an ImageSetFileInfo to a WriteInfo, which
 * also ends with an AudioFileInfo, while simpler entry points write one un-tiled image per type
 * sized to a given width.
 */
package audio.imagewriter;

import audio.image.AudioImage;
import audio.image.ImageType;
import audio.image.PhoneTranscriptImage;
import audio.image.SpectrumImage;
import audio.image.SpeechTranscriptImage;
import audio.image.TranscriptEvent;
import audio.image.TranscriptImage;
import audio.image.TranscriptReader;
import audio.image.WaveformImage;
import audio.tools.AudioFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.apache.log4j.Logger;

/**
 * Creates images (currently waveform and spectrum -- see {@link ImageType}) from an audio file.
 * Multiple images are made -- for some wildly large number of pixels per second requested and
 * some number of zoom levels.
 *
 * Note can be used as a command line tool :
 * java -Djava.awt.headless=true audio.imagewriter.ImageWriter imagesFor=/audio/sample.wav
 */
public class ImageWriter {
  private static Logger logger = Logger.getLogger(ImageWriter.class);

  /**
   * Quality on ImageWriteParam's 0 to 1 scale; it is the default for jpgQuality and is always used
   * by writeImageAndGetPathToFile.
   */
  private static final float JPG_COMPRESSION_QUALITY = 0.3f;
  private static final int DEFAULT_IMAGE_WIDTH = 1024;
  private static final int DEFAULT_IMAGE_HEIGHT = 768;
  /**
   * Pixels per second at the most detailed level; each later level divides by the zoom factor, so
   * with factor 2 and 6 steps the levels are 16, 8, 4, 2, 1 and 0.5.
   */
  private static final float DEFAULT_MAX_PIXELS_PER_SEC = 16f;
  private static final int DEFAULT_ZOOM_FACTOR = 2;
  private static final int DEFAULT_ZOOM_STEPS = 6;

  /**
   * Keys are lower-cased here because getParams and toLowerKeys lower-case every incoming key, so
   * a lookup only matches a lower-case constant.
   */
  public static final String IMAGES_FOR = "imagesFor".toLowerCase();
  public static final String IMAGE_PREFIX = "imagePrefix".toLowerCase();
  public static final String PIXEL_PER_SEC_MAX = "pixelPerSecMax".toLowerCase();
  public static final String ZOOM_FACTOR = "zoomFactor".toLowerCase();
  public static final String ZOOM_STEPS = "zoomSteps".toLowerCase();
  public static final String JPG_QUALITY = "jpgQuality".toLowerCase();
  public static final String WRITE_TO_DB = "writeToDB".toLowerCase();
  public static final String FILE_ALIAS = "alias".toLowerCase();
  public static final String IMAGE_ALIAS = "image_alias".toLowerCase();
  public static final String WRITE_TRANSCRIPT = "transcript".toLowerCase();
  public static final String CONVERT_AUDIO = "convert".toLowerCase();
  public static final String BIN_PATH = "bin_path".toLowerCase();
  public static final String MP3_AUDIO_DIR = "mp3_audio_dir".toLowerCase();
  /**
   * When this key is absent, its own value "out" is also used as the output directory name.
   */
  public static final String IMAGES_OUTPUT_DIR = "out".toLowerCase();
  public static final String USER = "user".toLowerCase();
  public static final String PASSWORD = "password".toLowerCase();

  /**
   * Widths from 600 to 2600 in steps of 100 give 21 progress strips, each 12 pixels high.
   */
  private static final int PROGRESS_BAR_THUMB_MIN_WIDTH = 600;
  private static final int PROGRESS_BAR_THUMB_MAX_WIDTH = 2600;
  public static final int PROGRESS_BAR_THUMB_STEP = 100;
  private static final int PROGRESS_BAR_THUMB_HEIGHT = 12;

  /**
   * Not lower-cased: writeTranscriptImages puts this key into maps after their keys are
   * lower-cased, and writeImages reads it back with the same spelling.
   */
  public static final String IMAGE_TYPE = "imageType";
  private static final String JAVA_AWT_HEADLESS = "java.awt.headless";

  /**
   * If writing a single image (e.g. when type is set), select image width in pixels.
   * If writing zoomed in images, this is the width of each tile.
   */
  public static final String IMAGE_WIDTH = "xm";
  /**
   * If writing a single image (e.g. when type is set), select image height in pixels.     
   */
  public static final String IMAGE_HEIGHT = "ym";

  /**
   * Set only by the map constructor, and only when writeToDB is true and both user and password
   * are given; while it is null, getAudioTable and getImageTable return empty strings.
   */
  private ImageDBSupport dbSupport;
  
  /**
   * Leaves dbSupport null, for callers that use the public write methods directly.
   */
  public ImageWriter() {
  }

  public ImageWriter(Map<String, String> params) throws IOException {
    // Runs first so the property is in place before any image class touches AWT.
    tryToSetHeadlessProperty();

    // Works on a lower-cased copy, so later puts, such as those in doAudioConversion, go into the
    // copy and not into the caller's map.
    params = toLowerKeys(params);
    
    String audioFileName = params.get(IMAGES_FOR);

    String transcriptValue = params.get(WRITE_TRANSCRIPT);
    transcriptValue = (transcriptValue == null ? "false" : transcriptValue);
    // Only the exact string "true" turns this on; "TRUE" or "yes" count as false.
    boolean writeTranscript = transcriptValue.equals("true");
    // In transcript mode no audio file is needed, and after optional database setup the
    // constructor writes nothing.
    if (!writeTranscript && audioFileName == null) {
      System.err.println("ImageWriter : requires a " + IMAGES_FOR + " parameter.");
      return;
    }

    // Boolean.parseBoolean ignores case, unlike the exact "true" match used for the transcript and
    // convert flags.
    boolean writeToDB = params.containsKey(WRITE_TO_DB) &&
        Boolean.parseBoolean(params.get(WRITE_TO_DB));
    if (writeToDB) {
      String user = params.get(USER);
      String password = params.get(PASSWORD);
      // With either value missing, the constructor returns before any images are written.
      if (user == null || password == null) {
        System.err.println("expecting a db user & password when asking to write to db");
        return;
      }
      dbSupport = new ImageDBSupport(user, password, ImageDBSupport.DBTYPE.MYSQL);
    }
    
    if (!writeTranscript) {
      String convertValue = params.get(CONVERT_AUDIO);
      convertValue = (convertValue == null ? "false" : convertValue);
      // Like the transcript flag, only the exact string "true" enables conversion.
      boolean convert = convertValue.equals("true");
      if (convert) {
        // On success this replaces IMAGES_FOR in params with the converted file, so writeImages
        // reads that file.
        doAudioConversion(params, audioFileName);
      }

      writeImages(params);
    }
  }

  /**
   * Keys that differ only in case collapse into one entry, and whichever the map iterates last
   * wins.
   */
  private Map<String, String> toLowerKeys(Map<String, String> kv) {
    Map<String,String> lower = new HashMap<String, String>();
    for (Map.Entry<String,String> pair : kv.entrySet()) {
      lower.put(pair.getKey().toLowerCase(), pair.getValue());
    }
    return lower;
  }

  /**
   * Sets the property only when it is unset or "false"; any other value is left alone. A
   * SecurityException is reported and the run goes on.
   */
  private void tryToSetHeadlessProperty() {
    String headlessProp = System.getProperty(JAVA_AWT_HEADLESS);

    // if it's not set or set to false, try to set.
    if (headlessProp == null || "false".equalsIgnoreCase(headlessProp)) {
      try {
        System.setProperty(JAVA_AWT_HEADLESS, Boolean.toString(true));
      } catch (SecurityException e) {
        System.err.println("Security policy would not allow us to set the " + JAVA_AWT_HEADLESS + " property.");
      }
    }
  }

  private void doAudioConversion(Map<String, String> params, String audioFileName) {
    // Without a prefix, images are named after the original file up to its first dot, e.g.
    // "/audio/sample.take2.wav" gives "sample". That stays in params, so converted audio still
    // yields images under the original name.
    String prefix = params.get(IMAGE_PREFIX);
    if (prefix == null) {
      prefix = new File(audioFileName).getName().split("\\.")[0];
      params.put(IMAGE_PREFIX, prefix);
    }

    try {
      String pathToMP3AudioDir = params.get(MP3_AUDIO_DIR);
      if (pathToMP3AudioDir == null) {
        // Only IOException is caught below, so this exception leaves the constructor.
        throw new IllegalArgumentException("please specify a path to mp3 output dir via " + MP3_AUDIO_DIR);
      }
      File file = new File(pathToMP3AudioDir);
      if (!file.isDirectory()) {
        // mkdir creates only the last path element.
        file.mkdir();
      }

      // The path returned by the converter becomes the audio source for writeImages.
      String wavFileFromSox = new AudioConverter(params).convertAudio(pathToMP3AudioDir, audioFileName);
      params.put(IMAGES_FOR, wavFileFromSox);
    } catch (IOException e) {
      // On failure IMAGES_FOR keeps the original name, so images are made from the unconverted
      // file.
      e.printStackTrace();
    }
  }

  /**
   * Returns the converted file's path, or null when conversion throws IOException.
   */
  public String convertAudio(String binPath, String pathToMP3AudioDir, String audioFileName){
    try {
      return new AudioConverter(binPath).convertAudio(pathToMP3AudioDir, audioFileName);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * "imagesFor=/a/b.wav" becomes key "imagesfor" with value "/a/b.wav". "a=b=c" keeps only "b" as
   * the value. "out=" splits into one part but contains "=", so it maps the key "out" (not
   * lower-cased in this branch) to "". Arguments without "=" are dropped.
   */
  public static Map<String, String> getParams(String[] args) {
    Map<String, String> params = new HashMap<String, String>();
    for (String arg : args) {
      String[] split = arg.split("=");
      if (split.length > 1) {
        params.put(split[0].trim().toLowerCase(), split[1].trim());
      } else if (arg.contains("=")) {
        params.put(arg.substring(0, arg.length() - 1), "");
      }
    }
    System.out.println("params " + params);
    return params;
  }

  /**
   * Passing no events selects waveform and spectrogram mode.
   */
  public void writeImages(Map<String, String> params) throws IOException {
    writeImages(params, null);
  }

  /**
   * Write either waveform & spectrogram with parameters defined in the params map,
   * or write corresponding transcript image types based on the events.
   *
   * @param imageWriterConfig description of images that should be created
   * @param timeToEvent events to use when writing transcript images
   * @throws IOException
   */
  public void writeImages(Map<String, String> imageWriterConfig, Map<Float,TranscriptEvent> timeToEvent) throws IOException {
    // transcript images are much shorter than waveform and spectrogram images.
    int xm = DEFAULT_IMAGE_WIDTH;
    // A null event map selects the 1024 by 768 default here, and it also selects the image types
    // below.
    int ym = (timeToEvent == null ? DEFAULT_IMAGE_HEIGHT : 40);
    
    if (imageWriterConfig.containsKey(IMAGE_WIDTH))
      xm = Integer.parseInt(imageWriterConfig.get(IMAGE_WIDTH));
    if (imageWriterConfig.containsKey(IMAGE_HEIGHT))
      ym = Integer.parseInt(imageWriterConfig.get(IMAGE_HEIGHT));
    
    String outdir = IMAGES_OUTPUT_DIR;
    if (imageWriterConfig.containsKey(IMAGES_OUTPUT_DIR))
      outdir = imageWriterConfig.get(IMAGES_OUTPUT_DIR);
    
    // When true, everything under the output directory is deleted before writing, including
    // earlier dated folders.
    boolean clean = false;
    if (imageWriterConfig.containsKey("clean"))
      clean = Boolean.parseBoolean(imageWriterConfig.get("clean"));
    
    float pixelPerSecMax = DEFAULT_MAX_PIXELS_PER_SEC;
    float zoomFactor = DEFAULT_ZOOM_FACTOR;
    int zoomSteps = DEFAULT_ZOOM_STEPS;
    float jpgQuality = JPG_COMPRESSION_QUALITY;

    // A null prefix makes the tiled writer derive one from the audio file name.
    String imagePrefix = imageWriterConfig.get(IMAGE_PREFIX);

    String type = imageWriterConfig.get(IMAGE_TYPE);
    if (imageWriterConfig.containsKey(PIXEL_PER_SEC_MAX))
      pixelPerSecMax = Float.parseFloat(imageWriterConfig.get(PIXEL_PER_SEC_MAX));
    if (imageWriterConfig.containsKey(ZOOM_FACTOR))
      zoomFactor = Float.parseFloat(imageWriterConfig.get(ZOOM_FACTOR));
    if (imageWriterConfig.containsKey(ZOOM_STEPS))
      zoomSteps = Integer.parseInt(imageWriterConfig.get(ZOOM_STEPS));
    if (imageWriterConfig.containsKey(JPG_QUALITY))
      jpgQuality = Float.parseFloat(imageWriterConfig.get(JPG_QUALITY));

    String audioFileName = imageWriterConfig.get(IMAGES_FOR);
    // The alias, not the real path, is what AudioFileInfo records.
    String fileAlias = audioFileName;
    if (imageWriterConfig.containsKey(FILE_ALIAS))
      fileAlias = imageWriterConfig.get(FILE_ALIAS);
    String imageAlias = imageWriterConfig.get(IMAGE_ALIAS);
    // Loading the audio can throw IOException, which this method passes on.
    AudioFile audioFile = new AudioFile(audioFileName);

    // With events there is exactly one type: IMAGE_TYPE through valueOf, which throws
    // IllegalArgumentException on an unknown name, or else WORD_TRANSCRIPT.
    Collection<ImageType> imageTypes = timeToEvent == null ? ImageFactory.getImageTypes() :
        Arrays.asList(type == null? ImageType.WORD_TRANSCRIPT : ImageType.valueOf(type));
    // The tiled writer catches its own exceptions and returns null on any failure.
    ImageWriter.WriteInfo writeInfo =
        writeImages(audioFile,
                    fileAlias,
                    imagePrefix,
                    outdir, clean, xm, ym, pixelPerSecMax,
                    zoomFactor, zoomSteps, jpgQuality, imageTypes, imageAlias, timeToEvent);

    if (imageWriterConfig.containsKey(WRITE_TO_DB) && Boolean.parseBoolean(imageWriterConfig.get(WRITE_TO_DB))) {
      dbSupport.writeToDatabase(writeInfo);
      // The second call gets only the first type; without events that is WAVEFORM, because
      // ImageFactory lists it first.
      dbSupport.writeToDatabase(writeInfo, timeToEvent, imageTypes.iterator().next());
    }
  }
  
  /**
   * For testing purposes.
   *
   * @param args
   * @throws IOException
   */
  public void writeTranscriptImagesTest(String[] args) throws IOException {
    Map<String, String> params = getParams(args);
    System.out.println("writeTranscriptImagesTest params " + params);
    // Reads three lab files from testFiles, and each file that exists yields its own image set.
    Map<ImageType, SortedMap<Float, TranscriptEvent>> typeToTimeToEvent =
        writeTranscriptImages(params,
                              "testFiles/jal-in_44_1.phones.lab",
                              "testFiles/jal-in_44_1.speech.lab",
                              "testFiles/jal-in_44_1.words.lab");
    // subMap covers keys from 0.5 inclusive up to 1.5 exclusive.
    System.out.println("1 second submap: " + typeToTimeToEvent.get(ImageType.PHONE_TRANSCRIPT).subMap(.5f, 1.5f));
  }

  /**
   * Each lab file that exists gets one writeImages call; a missing file is skipped and has no
   * entry in the returned map.
   */
  public Map<ImageType, SortedMap<Float, TranscriptEvent>> writeTranscriptImages(Map<String, String> params,
                                                                                 String phoneLabFile,
                                                                                 String speechLabFile,
                                                                                 String wordLabFile) throws IOException {

    // After lower-casing, no key can equal the mixed-case IMAGE_TYPE, so the word call below
    // always falls back to WORD_TRANSCRIPT.
    params = toLowerKeys(params);
    Map<ImageType, SortedMap<Float, TranscriptEvent>> typeToTimeToEvent = new HashMap<ImageType, SortedMap<Float, TranscriptEvent>>();

    if (new File(phoneLabFile).exists()) {
      // A copy keeps this IMAGE_TYPE from reaching the speech and word calls.
      Map<String,String> pparams = new HashMap<String, String>(params);
      pparams.put(IMAGE_TYPE, ImageType.PHONE_TRANSCRIPT.toString());
      SortedMap<Float,TranscriptEvent> phoneTranscript = new TranscriptReader().readEventsFromFile(phoneLabFile);
      writeImages(pparams, phoneTranscript);
      typeToTimeToEvent.put(ImageType.PHONE_TRANSCRIPT, phoneTranscript);
    }
    if (new File(speechLabFile).exists()) {
      Map<String,String> pparams = new HashMap<String, String>(params);
      pparams.put(IMAGE_TYPE, ImageType.SPEECH_TRANSCRIPT.toString());
      SortedMap<Float,TranscriptEvent> speechTranscript = new TranscriptReader().readEventsFromFile(speechLabFile);
      writeImages(pparams, speechTranscript);
      typeToTimeToEvent.put(ImageType.SPEECH_TRANSCRIPT, speechTranscript);
    }
    if (new File(wordLabFile).exists()) {
      SortedMap<Float,TranscriptEvent> wordTranscript = new TranscriptReader().readEventsFromFile(wordLabFile);
      writeImages(params, wordTranscript);
      typeToTimeToEvent.put(ImageType.WORD_TRANSCRIPT, wordTranscript);
    }
    return typeToTimeToEvent;
  }

  /**
   * Returns a WriteInfo describing every fully written tile set and progress strip, or null if any
   * exception occurs; exceptions are printed, not rethrown, and files already written stay on
   * disk.
   */
  public ImageWriter.WriteInfo writeImages(AudioFile audioFile,
                                           String fileAlias,
                                           String imagePrefix,
                                           String outdir,
                                           boolean clean,
                                           int tileWidth,
                                           int ym,
                                           float pixelPerSecMax,
                                           float zoomFactor,
                                           int zoomSteps,
                                           float jpgQuality,
                                           Collection<ImageType> imageTypes, 
                                           String imageAlias,
                                           Map<Float, TranscriptEvent> events) {

    try {
      String name = audioFile.getName();
      // "sample.wav" gives "sample", and lastIndexOf makes "a.b.wav" give "a.b". A name without a
      // dot throws, which the catch below turns into a null result.
      String noSuffix = (imagePrefix != null? imagePrefix : name.substring(0, name.lastIndexOf(".")));

      int displayStart = 0;
      // The whole buffer is drawn: frames 0 to its length.
      int displayEnd = audioFile.getBuffer().length;

      File outDirectory = new File(outdir);
      // The directory is created before it is cleaned, and deleteAllIn removes only its contents.
      outDirectory.mkdir();
      if (clean)
        deleteAllIn(outDirectory);

      // images go into a subdirectory named for today's date
      outdir = setupTodayOutputDir(outdir);
      float fps = audioFile.getFPS();
      // Length in seconds is frames divided by frames per second, e.g. 441000 frames at 44100
      // gives 10.
      float audioLenSeconds = getLen(displayStart, displayEnd, fps);
      float currentPixelPerSec = pixelPerSecMax;

      ImageWriter.WriteInfo writeInfo = new ImageWriter.WriteInfo();
      for (int i = 0; i < zoomSteps; i++) {
        // Levels count down, so zoom_6 holds 16 pps and zoom_1 holds 0.5 pps with the defaults.
        int zoomLevel = zoomSteps - i;
        // every image type gets its very own output directory. we want to write an image for
        // each type of event that we're going to be putting out, e.g. spectrum
        Map<ImageType, File> typeToOutputDir = makeImageDirectories(outdir, imageTypes, zoomLevel);

        // Width truncates pps times seconds: 300 s at 16 pps gives 4800 px, so ceil(4800/1024)
        // makes 5 tiles, the last one partial. 10 s gives 160 px and one tile.
        int fullImageWidth = (int) (currentPixelPerSec * audioLenSeconds);
        int numSlices = (int) Math.ceil((float) fullImageWidth / tileWidth);
        float timeGridLineFraction = getTimeGridLineFraction(tileWidth, fullImageWidth);

        // Truncated for file names, so the 0.5 pps level is named with scale 0.
        int pps = (int) currentPixelPerSec;
        for (ImageType type : imageTypes) {
          File imageDir = typeToOutputDir.get(type);
          // Any type other than waveform or spectrogram is drawn as a transcript, with score
          // scalar 1 and score-colored background on.
          AudioImage audioImage =
              (type.equals(ImageType.WAVEFORM) || type.equals(ImageType.SPECTROGRAM)) ?
                  ImageFactory.makeImage(type, audioFile, fullImageWidth, ym, timeGridLineFraction) :
                  ImageFactory.makeTranscriptImage(type, audioFile, fullImageWidth, ym, events, 1.f, true);
          writeImageTile(tileWidth, jpgQuality, imageAlias, noSuffix, currentPixelPerSec, writeInfo, zoomLevel,
                         numSlices, pps, audioImage, imageDir);
        }
        // Divided only after every type at this level is written.
        currentPixelPerSec /= zoomFactor;
      }

      // write smaller faster progress bars for the waveform
      if (imageTypes.contains(ImageType.WAVEFORM))
        writeProgressBarImages(audioFile.getBuffer(), fps, displayStart, displayEnd, outdir, jpgQuality,
                               noSuffix, writeInfo, imageAlias);

      String path = new File(fileAlias).getPath();
      // minPPS is the last level written, one division before the value the loop left behind:
      // pixelPerSecMax / zoomFactor^(zoomSteps-1), which is 16 / 2^5 = 0.5 with the defaults.
      writeInfo.audioInfo = new ImageWriter.AudioFileInfo(getAudioTable(), path, currentPixelPerSec * zoomFactor, pixelPerSecMax, zoomSteps);
      return writeInfo;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Read the events for each transcript image type from its file and write one image per type.
   *
   * @param audioFileName
   * @param outdir
   * @param imageWidth
   * @param imageHeight
   * @param imageTypes map of image type to the file holding its events
   */
  public EventAndFileInfo writeTranscripts(String audioFileName,
                                           String outdir,
                                           int imageWidth,
                                           int imageHeight,
                                           Map<ImageType, String> imageTypes,
                                           float scoreScalar,
                                           boolean useScoreToColorBkg) {
    // A file that cannot be read aborts all types and returns null.
    Map<ImageType,Map<Float,TranscriptEvent>> typeToEvent = new HashMap<ImageType, Map<Float, TranscriptEvent>>();
    try {
      for(Map.Entry<ImageType,String> entry : imageTypes.entrySet()) {
        typeToEvent.put(entry.getKey(), new TranscriptReader().readEventsFromFile(entry.getValue()));
      }
      Map<ImageType, String> imageTypeStringMap =
          writeTranscriptImageTypes(audioFileName, outdir, imageWidth, imageHeight, imageTypes.keySet(), typeToEvent,
                                    scoreScalar, useScoreToColorBkg);
      return new EventAndFileInfo(imageTypeStringMap, typeToEvent);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The default empty maps from Collections.emptyMap are never null, but putting into them throws
   * UnsupportedOperationException.
   */
  public static class EventAndFileInfo {
    public Map<ImageType,String> typeToFile = Collections.emptyMap();
    public Map<ImageType,Map<Float,TranscriptEvent>> typeToEvent = Collections.emptyMap();

    public EventAndFileInfo() {
    }

    /**
     * Stores the given maps as passed, without copying them.
     */
    public EventAndFileInfo(Map<ImageType, String> typeToFile, Map<ImageType, Map<Float, TranscriptEvent>> typeToEvent) {
      this.typeToFile = typeToFile;
      this.typeToEvent = typeToEvent;
    }
  }

  /**
   * For use when caller just wants one image, not zooms and particular sizes.  adds a directory by the date
   * on which we make it to outdir.
   *
   * @param audioFileName
   * @param outdir
   * @param imageWidth
   * @param imageHeight may be greater than the number of pixels in the spectrum if we're not using
   * all of the frequency band (this is the usual case).
   * @param type
   * @return
   */
  public String writeImageSimple(String audioFileName, String outdir, int imageWidth, int imageHeight, ImageType type) {
    // Returns null if the audio cannot be loaded, or when no path was made for the type.
    Collection<ImageType> imageTypes = new ArrayList<ImageType>();
    imageTypes.add(type);
    Map<ImageType, String> typeToPath = writeImageTypes(audioFileName, outdir, imageWidth, imageHeight, imageTypes);
    return typeToPath == null ? null : typeToPath.get(type);
  }

  /**
   * Always turns score-colored background on.
   */
  private String writeTranscriptImageSimple(String audioFileName, String outdir, int imageWidth, int imageHeight,
                                            ImageType type, Map<ImageType, Map<Float, TranscriptEvent>> events,
                                            float scoreScalar) {
    Collection<ImageType> imageTypes = new ArrayList<ImageType>();
    imageTypes.add(type);
    Map<ImageType, String> typeToPath =
        writeTranscriptImageTypes(audioFileName, outdir, imageWidth, imageHeight, imageTypes, events, scoreScalar, true);
    return typeToPath == null ? null : typeToPath.get(type);
  }

  /**
   * make all the kinds of images we can and return the map of image type to filename
   *
   * @param audioFileName
   * @param outdir
   * @param imageWidth
   * @param imageHeight
   * @param imageTypes
   * @return
   */
  public Map<ImageType,String> writeImageTypes(String audioFileName, String outdir, int imageWidth, int imageHeight,
                                               Collection<ImageType> imageTypes) {
    // Timing only drives a message when writing takes over a second.
    long start = System.currentTimeMillis();
    AudioFile audioFile;
    try {
      audioFile = new AudioFile(audioFileName);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    // pps is chosen so that the whole audio fits imageWidth.
    int pps = getPixelPerSec(imageWidth, audioFile);
    // Images land in outdir, then a dated folder, then zoom_1, then one folder per type.
    Map<ImageType, File> typeToOutputDir = getImageDirs(outdir,imageTypes);
    // The one-argument form always gives 0.1, because width over max(width, 512) never exceeds 1.
    float timeGridLineFraction = getTimeGridLineFraction(imageWidth);
    Map<ImageType,String> typeToPath = new HashMap<ImageType,String>();

    for (ImageType type : imageTypes) {
      // The path is null if the image could not be made or written; makeImage returns null for
      // transcript types, and writeTile then fails.
      String relativeFile = getFileForImageType(imageWidth, imageHeight, audioFile, typeToOutputDir.get(type),
                                                timeGridLineFraction, pps, type);
      typeToPath.put(type, relativeFile);
    }

    long now = System.currentTimeMillis();
    long elapsed = now - start;
    if (elapsed > 1000) {
      System.out.println(new Date() + " : writeImageSimple took " + elapsed + " millis.");
    }

    return typeToPath;
  }

  public Map<ImageType, String> writeTranscriptImageTypes(String audioFileName, String outdir,
                                                                 int imageWidth, int imageHeight,
                                                                 Collection<ImageType> imageTypes,
                                                                 Map<ImageType, Map<Float, TranscriptEvent>> typeToEvent,
                                                                 float scoreScalar, boolean useScoreToColorBkg) {
    long start = System.currentTimeMillis();
    AudioFile audioFile;
    try {
      audioFile = new AudioFile(audioFileName);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    // Same sizing, folder layout and timing as writeImageTypes, but drawn from events.
    int pps = getPixelPerSec(imageWidth, audioFile);
    Map<ImageType, File> typeToOutputDir = getImageDirs(outdir,imageTypes);

    Map<ImageType,String> typeToPath = new HashMap<ImageType,String>();
    for (ImageType type : imageTypes) {
      String relativeFile = getFileForTranscriptImageType(imageWidth, imageHeight, audioFile,
                                                          typeToOutputDir.get(type),
                                                          pps, typeToEvent.get(type), scoreScalar, type,
                                                          useScoreToColorBkg);
      typeToPath.put(type, relativeFile);
    }

    long now = System.currentTimeMillis();
    long elapsed = now - start;
    if (elapsed > 1000) {
      System.out.println(new Date() + " : writeTranscriptImageTypes took " + elapsed + " millis.");
    }

    return typeToPath;
  }

  /**
   * Multiplying 100 by width/(100 × seconds) cancels the 100, leaving width/seconds: 1024 px over
   * 10 s gives 102.4, truncated to 102. Audio longer than width seconds truncates to 0.
   */
  private int getPixelPerSec(float imageWidth, AudioFile audioFile) {
    // start at 100 pps, then scale so the audio fits our desired width
    float fps = audioFile.getFPS();
    int displayStart = 0;
    int displayEnd = audioFile.getBuffer().length;
    float audioLenSeconds = getLen(displayStart, displayEnd, fps);
    float currentPixelPerSec = 100;

    currentPixelPerSec *= imageWidth / (currentPixelPerSec * audioLenSeconds);
    return (int) currentPixelPerSec;
  }

  private String getFileForImageType(int imageWidth, int imageHeight, AudioFile audioFile, File imageDir,
                                     float timeGridLineFraction, int pps, ImageType type) {
    // The full audio is rendered at exactly imageWidth, as a single image.
    AudioImage audioImage = ImageFactory.makeImage(type, audioFile, imageWidth, imageHeight, timeGridLineFraction);
    return writeImageAndGetPathToFile(imageWidth, audioFile, imageDir, pps, audioImage);
  }

  private String getFileForTranscriptImageType(int imageWidth, int imageHeight, AudioFile audioFile, File imageDir,
                                               int pps, Map<Float, TranscriptEvent> events, float scoreScalar,
                                               ImageType type, boolean useScoreToColorBkg) {
    AudioImage audioImage = ImageFactory.makeTranscriptImage(type, audioFile, imageWidth, imageHeight,
                                                             events, scoreScalar, useScoreToColorBkg);
    return writeImageAndGetPathToFile(imageWidth, audioFile, imageDir, pps, audioImage);
  }

  private String writeImageAndGetPathToFile(int imageWidth, AudioFile audioFile, File imageDir, int pps,
                                            AudioImage audioImage) {
    // Drops the last four characters (e.g. ".wav") and adds a millisecond timestamp, so repeated
    // calls on the same file get distinct names like "sample_<millis>".
    String imagePrefix = audioFile.getName().substring(0,audioFile.getName().length()-4) + "_" +
        System.currentTimeMillis();
    // Always uses the class default quality.
    File imageFile = writeOneImage(imageWidth,JPG_COMPRESSION_QUALITY,imagePrefix,pps,audioImage,imageDir);
    // A tile that failed to write gives no path.
    if (imageFile == null)
      return null;
    if (!imageFile.exists())
      System.err.println("huh? '" + imageFile.getAbsolutePath() + "' doesn't exist?");
    // The returned path is the same prefix as on disk plus "_0" and the lower-cased format name.
    return getImagePrefix(imageDir,imagePrefix,pps) + "_0." + audioImage.getFormat().toString().toLowerCase();
  }

  private Map<ImageType,File> getImageDirs(String outdir,Collection<ImageType> imageTypes) {
    int zoomLevel = 1;
    File outDirectory = new File(outdir);
    // Reports only when the directory is still absent afterwards; writing goes on either way.
    if (!outDirectory.mkdir() && !outDirectory.exists()) {
      System.err.println("writeImageSimple couldn't make " + outdir);
    }
    return makeImageDirectories(setupTodayOutputDir(outdir), imageTypes, zoomLevel);
  }

  /**
   * e.g. frame 22050 at 44100 frames per second is 0.5.
   */
  private float toSeconds(int idx, float fps) {
    return (idx / fps);
  }

  private float getLen(int displayStart, int displayEnd, float fps) {
    return toSeconds(displayEnd - displayStart, fps);
  }

  /**
   * Tries every slice even after one fails, since &= keeps looping, and then records the set only
   * if all succeeded.
   */
  private void writeImageTile(int tileWidth, float jpgQuality, String imageAlias, String noSuffix,
                               float currentPixelPerSec, ImageWriter.WriteInfo writeInfo, int zoomLevel, int numSlices,
                               int pps, AudioImage audioImage, File imageDir) {
    String imageFilePrefix = getImagePrefix(imageDir, noSuffix, pps);
    boolean allWritten = true;
    for (int j = 0; j < numSlices; j++) {
      allWritten &= writeTile(j, tileWidth, imageFilePrefix, audioImage, jpgQuality) != null;
    }
    // A set with a tile that failed to write is not recorded.
    if (!allWritten)
      return;
    // Stored paths have the alias prefix removed.
    imageFilePrefix = absoluteToRelative(imageAlias, imageFilePrefix);
    writeInfo.add(new ImageWriter.ImageSetFileInfo(getImageTable(), imageFilePrefix, audioImage.getName(),
                                                    zoomLevel, currentPixelPerSec, numSlices, audioImage.getFormat()));
  }

  /**
   * The single image is written as tile 0 of the given width.
   */
  private File writeOneImage(int tileWidth, float jpgQuality, String noSuffix, int pps, AudioImage audioImage, File imageDir) {
    String imageFilePrefix = getImagePrefix(imageDir, noSuffix, pps);
    return writeTile(0, tileWidth, imageFilePrefix, audioImage, jpgQuality);
  }

  /**
   * return the relative part of the passed image file prefix, given the alias for paths
   *
   * @param imageAlias portion of path to replace
   * @param imageFilePrefix full path to replace
   * @return relative path relative to imageAlias
   */
  private String absoluteToRelative(String imageAlias, String imageFilePrefix) {
    // Strips only a leading match: prefix "/srv/img/out/x" with alias "/srv/img/" gives "out/x". A
    // null or non-matching alias leaves it unchanged.
    if (imageAlias != null && imageFilePrefix.startsWith(imageAlias)) {
      imageFilePrefix = imageFilePrefix.substring(imageAlias.length());
    }
    return imageFilePrefix;
  }

  private String getAudioTable() {
    // An empty table name stands in when no database support was set up.
    return dbSupport == null ? "" : dbSupport.getAudioTable();
  }

  private String getImageTable() {
    return dbSupport == null ? "" : dbSupport.getImageTable();
  }
  
  private String setupTodayOutputDir(String outdir) {
    // Runs on the same day share one MM_dd_yy folder; mkdir on an existing folder does nothing.
    DateFormat dateFormat = new SimpleDateFormat("MM_dd_yy");
    String today = dateFormat.format(new Date());
    outdir += File.separator + today;
    new File(outdir).mkdir();
    return outdir;
  }

  /**
   * Writes each strip whole rather than tiled. The record uses zoom 1 and count 1, and its
   * pixels-per-second field holds the strip width.
   */
  private void writeProgressBarImages(short[] audio, float framesPerSecond, int displayStart, int displayEnd,
                                      String outdir, float jpgQuality, String noSuffix, ImageWriter.WriteInfo writeInfo,
                                      String imageAlias)
      throws IOException {
    // The folder is named from ImageType.PROGRESS as is, with no lower-casing, unlike
    // makeImageDirectories.
    File imageDir = new File(outdir + File.separator + ImageType.PROGRESS);
    imageDir.mkdir();
    for (int width = PROGRESS_BAR_THUMB_MIN_WIDTH; width <= PROGRESS_BAR_THUMB_MAX_WIDTH; width += PROGRESS_BAR_THUMB_STEP) {
      // Unlike the zoom images, these strips get no time grid fraction.
      AudioImage audioImage = new WaveformImage(audio, framesPerSecond, width, PROGRESS_BAR_THUMB_HEIGHT, displayStart, displayEnd);
      File zoomDir = new File(imageDir + File.separator + "zoom_" + width);
      zoomDir.mkdir();
      String imageFilePrefix = getImagePrefix(zoomDir, noSuffix, width);
      // The AudioImage is passed where a BufferedImage is expected; write errors leave this method
      // and end the tiled run.
      writeImageGivenPrefix(imageFilePrefix, 0, audioImage.getFormat(), jpgQuality, audioImage);
      imageFilePrefix = absoluteToRelative(imageAlias, imageFilePrefix);
      ImageWriter.ImageSetFileInfo info =
          new ImageWriter.ImageSetFileInfo(getImageTable(), imageFilePrefix, ImageType.PROGRESS, 1, width, 1, audioImage.getFormat());
      writeInfo.add(info);
    }
  }

  private float getTimeGridLineFraction(int tileWidth) {
    return getTimeGridLineFraction(tileWidth, tileWidth);
  }

  /**
   * The tile width used is at least 512, and the result is 1/(10 × max(1, full/tile)). A 4800 px
   * image with 1024 px tiles gives 4.6875, so about 0.0213; a 160 px image gives 0.1.
   */
  private float getTimeGridLineFraction(int tileWidth, float fullImageWidth) {
    // for small images, grid lines will look too crowded if we're not conservative
    int tileWidthToUse = Math.max(tileWidth, 512);
    float gridLineFactor = fullImageWidth / tileWidthToUse;
    return 1f / (10f * Math.max(1, gridLineFactor));
  }

  /**
   * Directory failures are only reported; a later file write into the missing folder then fails.
   */
  private Map<ImageType, File> makeImageDirectories(String outdir, Collection<ImageType> imageTypes, int zoomLevel) {
    File zoomDir = new File(outdir + File.separator + "zoom_" + zoomLevel);
    if (!zoomDir.mkdir() && !zoomDir.exists())
      System.err.println("makeImageDirectories couldn't make " + zoomDir);

    Map<ImageType, File> typeToOutputDir = new HashMap<ImageType, File>();
    for (ImageType type : imageTypes) {
      File writeDir = new File(zoomDir + File.separator + type.toString().toLowerCase());
      if (!writeDir.mkdir() && !writeDir.exists())
        System.err.println("makeImageDirectories couldn't make " + writeDir);
      typeToOutputDir.put(type, writeDir);
    }
    return typeToOutputDir;
  }

  /**
   * Maps an image type to the image class that draws it; anything it cannot handle yields null.
   */
  private static class ImageFactory {
    static Collection<ImageType> getImageTypes() {
      // The order is fixed, waveform first, which writeImages relies on when it passes the first
      // type to the database.
      return Arrays.asList(ImageType.WAVEFORM, ImageType.SPECTROGRAM);
    }

    static AudioImage makeImage(ImageType type, AudioFile audioFile, int x, int y, float timeGridLineFraction) {
      int displayStart = 0;
      int displayEnd = audioFile.getBuffer().length;
      // Always renders the whole buffer, from frame 0 to its length.
      return makeImage(type, audioFile.getBuffer(), audioFile.getFPS(), x, y, displayStart, displayEnd, timeGridLineFraction);
    }

    private static AudioImage makeImage(ImageType type, short[] audio, float framesPerSecond, int x, int y,
                                        int displayStart, int displayEnd, float timeGridLineFraction) {
      if (type == ImageType.WAVEFORM) {
        return new WaveformImage(audio, framesPerSecond, x, y, displayStart, displayEnd, timeGridLineFraction);
      } else if (type == ImageType.SPECTROGRAM) {
        // The spectrum image takes no grid fraction.
        return new SpectrumImage(audio, framesPerSecond, x, y, displayStart, displayEnd);
      }
      System.err.println("asking for image for unknown type " + type);
      return null;
    }


    static AudioImage makeTranscriptImage(ImageType type, AudioFile audioFile, int x, int y,
                                          Map<Float,TranscriptEvent> events, float scoreScalar, boolean useScoreToColorBkg) {
      int displayStart = 0;
      int displayEnd = audioFile.getBuffer().length;
      // Transcript images get only the frame rate and frame range, not the samples.
      return makeTranscriptImage(type, audioFile.getFPS(), x, y, displayStart, displayEnd, events, scoreScalar,
                                 useScoreToColorBkg);
    }

    private static AudioImage makeTranscriptImage(ImageType type, float framesPerSecond, int x, int y,
                                                  int displayStart, int displayEnd,
                                                  Map<Float,TranscriptEvent> events, float scoreScalar,
                                                  boolean useScoreToColorBkg) {
      if (type == ImageType.WORD_TRANSCRIPT) {
        return new TranscriptImage(framesPerSecond, x, y, displayStart, displayEnd, events, scoreScalar,
                                   useScoreToColorBkg);
      } else if (type == ImageType.SPEECH_TRANSCRIPT) {
        return new SpeechTranscriptImage(framesPerSecond, x, y, displayStart, displayEnd, events, scoreScalar,
                                         useScoreToColorBkg);
      } else if (type == ImageType.PHONE_TRANSCRIPT) {
        return new PhoneTranscriptImage(framesPerSecond, x, y, displayStart, displayEnd, events, scoreScalar,
                                        useScoreToColorBkg);
      }
      System.err.println("asking for image for unknown type " + type);
      return null;
    }
  }

  private void deleteAllIn(File dir) {
    // Recurses first so each subdirectory is empty when it is deleted.
    for (File file : dir.listFiles()) {
      if (file.isDirectory())
        deleteAllIn(file);
      file.delete();
    }
  }


  private File writeTile(int j, int tileWidth, String imagePrefix, AudioImage image, float jpgQuality) {
    // Tile j starts at x = j × tileWidth, e.g. tile 4 of 1024 px starts at 4096.
    int xStart = j * tileWidth;
    try {
      BufferedImage tile = image.getSubimage(xStart, tileWidth);
      AudioImage.IMAGE_FORMAT imageFormat = image.getFormat();
      return writeImageGivenPrefix(imagePrefix, j, imageFormat, jpgQuality, tile);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private File writeImageGivenPrefix(String imagePrefix, int j, AudioImage.IMAGE_FORMAT imageFormat, float jpgQuality, BufferedImage tile) throws IOException {
    // The name is the prefix, "_", the tile index, ".", and the format's toString, e.g.
    // sample_16_0 plus the extension.
    String imageFile = imagePrefix + "_" + j + "." + imageFormat;
    File outputfile = new File(imageFile);

    writeImageToFile(imageFormat, jpgQuality, outputfile, tile);

    return outputfile;
  }

  private void writeImageToFile(AudioImage.IMAGE_FORMAT imageFormat, float jpgQuality, File outputfile, BufferedImage tile) throws IOException {
    // JPG goes through writeJPG to apply quality; other formats use ImageIO defaults, and when no
    // writer exists there is only a message and the file is still returned.
    if (imageFormat == AudioImage.IMAGE_FORMAT.JPG) {
      writeJPG(tile, outputfile, jpgQuality);
    } else {
      if (!ImageIO.write(tile, imageFormat.toString(), outputfile))
        System.err.println("don't know how to write an image of type " + imageFormat);
    }
  }

  private String getImagePrefix(File imageDir, String noSuffix, int scale) {
    // Gives, for example, "<dir>/sample_16", where scale is pps or the strip width.
    return imageDir.getPath() + File.separator + noSuffix + "_" + scale;
  }

  /**
   * JPG write with quality.  Only writes 1 image per output file.
   *
   * @param imageToWrite
   * @param outputFile
   * @param compressionQuality
   * @throws IOException when the file can't be written, after printing what failed
   */
  private void writeJPG(BufferedImage imageToWrite, File outputFile, float compressionQuality) throws IOException {

    // next() throws if no JPEG writer is registered. A fresh writer is taken for each file and
    // disposed after use, whether or not the write succeeds.
    javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    // Explicit mode must be set before setCompressionQuality, or ImageWriteParam throws
    // IllegalStateException.
    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    writeParam.setCompressionQuality(compressionQuality);
    // try-with-resources closes the stream after the flush, even on failure.
    try (FileImageOutputStream output = new FileImageOutputStream(outputFile)) {
      writer.setOutput(output);
      // Writes no thumbnails and no metadata.
      IIOImage image = new IIOImage(imageToWrite, null, null);
      writer.write(null, image, writeParam);
      output.flush();
    } catch (IOException e) {
      System.err.println("got " + e.getMessage() + " writing " + outputFile);
      // The error is logged, then rethrown so callers still see it.
      throw e;
    } finally {
      writer.dispose();
    }
  }

  /**
   * Gathers one entry per written tile set or strip; audioInfo is set only at the end of a
   * successful tiled run.
   */
  public static class WriteInfo {
    AudioFileInfo audioInfo;
    final List<ImageSetFileInfo> imageInfo;

    public WriteInfo() {
      imageInfo = new ArrayList<ImageSetFileInfo>();
    }

    public void add(ImageSetFileInfo info) {
      imageInfo.add(info);
    }

    @Override
    public String toString() {
      return (audioInfo != null ? audioInfo.toString() : " no audio set") + " and " +
             (imageInfo != null ? imageInfo.size() + " images." : "no image info set");
    }
  }


  /**
   * stores db info about the audio file - how it relates to the images we generated
   */
  static class AudioFileInfo {

    public enum COLUMN {
      AUDIOID("audioID"), AUDIOFILE("audioFile");
      private final String name;

      COLUMN(String name) {
        this.name = name;
      }

      public String toString() {
        return name;
      }
    }
    /**
     * Paths and pixels-per-second bounds from one tiled run; maxZoom equals the number of zoom
     * steps.
     */
    final String audioFilePath;
    final float minPPS;
    final float maxPPS;
    final int maxZoom;
    final String table;

    public AudioFileInfo(String table, String audioFilePath, float minPPS, float maxPPS, int maxZoom) {
      this.table = table;
      this.audioFilePath = audioFilePath;
      this.minPPS = minPPS;
      this.maxPPS = maxPPS;
      this.maxZoom = maxZoom;
    }

    /**
     * Backslashes are doubled, then each doubled pair becomes "/", and quotes are doubled.
     * "C:\a\O'b.wav" gives INSERT INTO t(audioFile) values('C:/a/O''b.wav').
     */
    public String toSQL() {
      String s = replaceBackslashes(audioFilePath);
      System.out.println(s);
      s = s.replace("\\\\","/");
      s = s.replace("'", "''");
      return "INSERT INTO " + table + "(" + COLUMN.AUDIOFILE + ") values(" + "'" + s + "'" + ")";
    }

    private String replaceBackslashes(String s) {
      // doubles every backslash
      return s.replaceAll("\\\\","\\\\\\\\");
    }

    @Override
    public String toString() {
      return " table " + table + " file " + audioFilePath;
    }
  }

  /**
   * Column names for event rows; toString gives the lower-camel name.
   */
  public enum EVENT_COLUMN {
    AUDIOID("audioID"), START("start"), END("end"), LABEL("label"), SCORE("score"), TYPE("type");
    private final String name;

    EVENT_COLUMN(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  /**
   * Describes one tile set or one progress strip: where its files start, and how many tiles it
   * has.
   */
  public static class ImageSetFileInfo {

    public enum COLUMN {
      AUDIOID("audioID"), COUNT("count"), IMAGEFILE("imageFile"), TYPE("type"), IMAGETYPE("imageType"), IMAGEPPS("imagepps");
      private final String name;

      COLUMN(String name) {
        this.name = name;
      }

      public String toString() {
        return name;
      }
    }

    final String table;
    final String imageFilePrefix;
    final ImageType type;
    final int zoom;
    /**
     * Pixels per second for zoom sets, or the strip width for progress strips.
     */
    final float imagepps;
    /**
     * Number of tiles, numbered from 0 to count-1 in file names.
     */
    final int count;
    final AudioImage.IMAGE_FORMAT imageType;

    public ImageSetFileInfo(String table, String imageFilePrefix, ImageType type, int zoom, float imagepps, int count, AudioImage.IMAGE_FORMAT imageType) {
      this.table = table;
      this.imageFilePrefix = imageFilePrefix;
      this.type = type;
      this.zoom = zoom;
      this.imagepps = imagepps;
      this.count = count;
      this.imageType = imageType;
    }


    /**
     * "#.##" keeps at most two decimals and drops trailing zeros, so 16.0 gives "16" and 0.5 gives
     * "0.5". Zoom is not written, and the path is escaped as in AudioFileInfo.
     */
    public String toSQL(int audioID) {
      DecimalFormat format = new DecimalFormat("#.##");

      String s = replaceBackslashes();
      s = s.replace("\\\\", "/");
      s = s.replace("'", "''");
      return "INSERT INTO " + table + "(" +
              COLUMN.AUDIOID + "," +
              COLUMN.COUNT + "," +
              COLUMN.IMAGEFILE + "," +
              COLUMN.TYPE + "," +
              COLUMN.IMAGEPPS + "," +
              COLUMN.IMAGETYPE + ")" +
              " values(" + audioID + "," +
              count + "," +
              "'" + s + "'" + "," +
              "'" + type + "'" + "," +
              format.format(imagepps) + ",'" + imageType.toString() + "'" + ")";
    }

    private String replaceBackslashes() {
      // doubles every backslash
      return imageFilePrefix.replaceAll("\\\\","\\\\\\\\");
    }

    @Override
    public String toString() {
      // Shows the prefix, tile count, type and format, zoom and pps, and table.
      return imageFilePrefix + " : " + count + " of " + type + "/" + imageType +
             " at " + zoom + "/" + imagepps +
             " in " + table;
    }
  }

  public static void main(String args[]) {
    // Does all its work through the map constructor, e.g. imagesFor=/audio/sample.wav.
    Map<String, String> params = getParams(args);
    try {
      new ImageWriter(params);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
