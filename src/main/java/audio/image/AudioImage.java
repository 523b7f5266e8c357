package audio.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * An image drawn from audio, cut into tiles when written.
 */
public abstract class AudioImage extends BufferedImage {
  /**
   * toString is the lowercase extension, used as file extension, ImageIO format name and stored
   * image type.
   */
  public enum IMAGE_FORMAT {
    /**
     * toString gives "jpg" or "png", which serves as file extension, ImageIO format name and
     * stored type at once.
     */
    JPG, PNG;

    public String toString() {
      return name().toLowerCase();
    }
  }

  /**
   * BufferedImage rejects a width or height below 1, so an empty request still gives a 1x1 image.
   */
  protected AudioImage(int width, int height) {
    // No alpha, so the same pixels can be written as JPEG as well as PNG.
    super(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
  }

  public abstract IMAGE_FORMAT getFormat();

  public abstract ImageType getName();

  /**
   * The tile from x, width wide, at full height. A tile that runs past the right edge keeps its
   * width, the part beyond the image left blank.
   */
  public BufferedImage getSubimage(int x, int width) {
    BufferedImage tile = new BufferedImage(width, getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = tile.createGraphics();
    // Drawing at -x puts image column x at tile column 0. Tile columns past the image stay black.
    // For example, x 80 and width 64 on a 100-wide image leave tile columns 20 to 63 black.
    g.drawImage(this, -x, 0, null);
    g.dispose();
    return tile;
  }
}
