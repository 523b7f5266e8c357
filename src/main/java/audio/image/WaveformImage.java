package audio.image;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A waveform: each pixel column draws the minimum to the maximum of its slice of the samples about
 * a centre line, full scale at the top and bottom edges.
 */
public class WaveformImage extends AudioImage {
  private static final float FULL_SCALE = 32768f;

  /**
   * Without time grid lines, as used for the progress bars.
   */
  public WaveformImage(short[] audio, float framesPerSecond, int width, int height, int displayStart,
                       int displayEnd) {
    this(audio, framesPerSecond, width, height, displayStart, displayEnd, 0f);
  }

  /**
   * @param timeGridLineFraction a vertical grid line every this fraction of the width, e.g. 0.1
   *                             gives ten; 0 gives none
   */
  public WaveformImage(short[] audio, float framesPerSecond, int width, int height, int displayStart,
                       int displayEnd, float timeGridLineFraction) {
    super(width, height);
    Graphics2D g = createGraphics();
    int w = getWidth();
    int h = getHeight();
    // For height 51 the centre is row 25, and a full-scale sample reaches row 0 or row 50.
    float halfHeight = (h - 1) / 2f;

    if (timeGridLineFraction > 0) {
      g.setColor(Color.DARK_GRAY);
      // Math.max keeps the step at least one pixel. For example, 0.1 on 100 columns draws lines at
      // 10, 20 and so on up to 90.
      float step = Math.max(1f, timeGridLineFraction * w);
      for (float x = step; x < w; x += step) {
        g.drawLine((int) x, 0, (int) x, h - 1);
      }
    }

    g.setColor(Color.GREEN);
    long frames = displayEnd - displayStart;
    // An empty or reversed range draws no samples, so audio[from] is never read for it.
    for (int x = 0; x < w && frames > 0; x++) {
      // frames is long, so x * frames can't overflow int on long audio.
      int from = displayStart + (int) (x * frames / w);
      // Each column gets at least one sample. With fewer frames than columns, neighbouring columns
      // repeat a sample.
      int to = Math.max(from + 1, displayStart + (int) ((x + 1) * frames / w));
      int min = audio[from];
      int max = audio[from];
      for (int i = from + 1; i < to; i++) {
        min = Math.min(min, audio[i]);
        max = Math.max(max, audio[i]);
      }
      // y grows downward, so the maximum gives the upper end of the line.
      g.drawLine(x, Math.round(halfHeight - max / FULL_SCALE * halfHeight),
                 x, Math.round(halfHeight - min / FULL_SCALE * halfHeight));
    }
    g.dispose();
  }

  public IMAGE_FORMAT getFormat() {
    return IMAGE_FORMAT.PNG;
  }

  public ImageType getName() {
    return ImageType.WAVEFORM;
  }
}
