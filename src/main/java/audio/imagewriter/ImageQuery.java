package audio.imagewriter;

import audio.image.ImageType;
import audio.image.TranscriptEvent;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * Lookups and deletes of the stored records of audio files, their images and transcript events.
 */
public interface ImageQuery {
  void deleteAllInAudioIDs(Collection<Integer> ids);

  void deleteAllInAudioFiles(Collection<File> files);

  /**
   * Removes the file's image files from disk, then its image, audio and event rows.
   */
  void deleteAllByAudioFile(File file);

  void deleteAllByAudioID(int id);

  /**
   * @return the stored id of the audio file, or -1
   */
  int getAudioFileID(String file);

  Collection<AudioInfo> getAllAudioInfo();

  Collection<Integer> getAllAudioIds();

  AudioInfo getAudioInfo(int id);

  /**
   * @return the progress bar of the widest stored width not above width
   */
  URL getProgressBarImage(File audiofile, int width);

  /**
   * Picks the same width rule as the File form, by id.
   */
  URL getProgressBarImage(int audioid, int width);

  Collection<Float> getAllPPSLevels(File audiofile);

  Collection<Float> getAllPPSLevels(int audioID);

  /**
   * @return how many waveform tiles are stored at that pps, or -1
   */
  int getNumImages(int audioID, float imagePPS);

  /**
   * Index counts tiles from 0.
   */
  URL getImage(AudioInfo audioInfo, ImageType type, float pps, int index);

  Iterator<URL> getImageURLs(AudioInfo audioInfo, ImageType type, float pps);

  URL getImage(int id, ImageType type, float pps, int index);

  URL getImage(File file, ImageType type, float pps, int index);

  /**
   * ImageDBSupport returns null, not an empty map, once the audio's rows are deleted.
   */
  SortedMap<Float, TranscriptEvent> getEventsForAudioID(int audioID, ImageType type);

  /**
   * The progress bars count as a type here, as PROGRESS.
   */
  Collection<ImageType> getImageTypesForAudioID(int audioID);
}
