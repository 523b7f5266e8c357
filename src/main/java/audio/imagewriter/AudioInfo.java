package audio.imagewriter;

import audio.image.ImageType;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

/**
 * A stored audio file with its pps levels, and the URLs of its image tiles.
 */
public interface AudioInfo {
  int getID();

  File getPath();

  Collection<Float> getPPSLevels();

  /**
   * @return the number of tiles at that pps, or -1 for an unknown level
   */
  int getNumImagesAtPPS(float pps);

  Iterator<URL> getImageURLs(ImageType type, float pps);

  /**
   * @return the URL of tile index at that pps, or null when no prefix is remembered for it
   */
  URL getURLAtPPS(ImageType type, float pps, int index);

  /**
   * getURLAtPPS builds URLs only from prefixes remembered here.
   */
  void rememberPrefix(ImageType type, float pps, PrefixAndType prefix);

  /**
   * The stored file prefix of a set of tiles and their file extension.
   */
  static class PrefixAndType {
    /**
     * The extension is stored beside the prefix because JPG and PNG tiles share sets.
     */
    final String prefix;
    final String fileType;

    public PrefixAndType(String prefix, String fileType) {
      this.prefix = prefix;
      this.fileType = fileType;
    }
  }
}
