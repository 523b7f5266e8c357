package audio.image;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Map;

/**
 * A strip of word transcript events: each event is a box spanning its time, its label centred in
 * it.
 */
public class TranscriptImage extends AudioImage {
  private static final Color PLAIN_BACKGROUND = new Color(230, 230, 230);

  /**
   * @param scoreScalar        multiplies each score before it picks the box colour
   * @param useScoreToColorBkg fill each box with a colour from red (0) through yellow to green (1)
   *                           for its scaled score, else with one plain background
   */
  public TranscriptImage(float framesPerSecond, int width, int height, int displayStart, int displayEnd,
                         Map<Float, TranscriptEvent> events, float scoreScalar, boolean useScoreToColorBkg) {
    super(width, height);
    Graphics2D g = createGraphics();
    int w = getWidth();
    int h = getHeight();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, w, h);
    // Math.max keeps an empty or reversed display range from dividing by zero. For example, 200
    // pixels over 200 frames gives 1 pixel per frame.
    float pixelsPerFrame = (float) w / Math.max(1, displayEnd - displayStart);
    FontMetrics metrics = g.getFontMetrics();

    for (TranscriptEvent event : events.values()) {
      // Seconds times the frame rate gives frames, which are then offset and scaled. At 100 fps
      // and 1 pixel per frame, 1 s lands at x 100.
      int x1 = Math.round((event.start * framesPerSecond - displayStart) * pixelsPerFrame);
      int x2 = Math.round((event.end * framesPerSecond - displayStart) * pixelsPerFrame);
      g.setColor(useScoreToColorBkg ? scoreColor(event.score * scoreScalar) : PLAIN_BACKGROUND);
      // Boxes outside the image are clipped. When end is before start the width is negative and
      // fillRect draws nothing.
      g.fillRect(x1, 0, x2 - x1, h);
      g.setColor(Color.BLACK);
      g.drawRect(x1, 0, x2 - x1, h - 1);
      // A label wider than its box spills over its neighbours.
      int textX = (x1 + x2 - metrics.stringWidth(event.event)) / 2;
      // The baseline sits one ascent below the top of the vertically centred text line.
      int textY = (h - metrics.getHeight()) / 2 + metrics.getAscent();
      g.drawString(event.event, textX, textY);
    }
    g.dispose();
  }

  private static Color scoreColor(float score) {
    float s = Math.max(0f, Math.min(1f, score));
    // Score 0 gives (255,0,0) red, 0.5 gives (255,255,0) yellow and 1 gives (0,255,0) green;
    // scores outside 0..1 are clamped.
    return s < 0.5f ? new Color(255, Math.round(510 * s), 0) : new Color(Math.round(510 * (1 - s)), 255, 0);
  }

  public IMAGE_FORMAT getFormat() {
    return IMAGE_FORMAT.PNG;
  }

  public ImageType getName() {
    return ImageType.WORD_TRANSCRIPT;
  }
}
