package audio.image;

import java.util.Map;

/**
 * A strip of speech transcript events, drawn as {@link TranscriptImage} draws words.
 */
public class SpeechTranscriptImage extends TranscriptImage {
  public SpeechTranscriptImage(float framesPerSecond, int width, int height, int displayStart, int displayEnd,
                        Map<Float, TranscriptEvent> events, float scoreScalar, boolean useScoreToColorBkg) {
    super(framesPerSecond, width, height, displayStart, displayEnd, events, scoreScalar, useScoreToColorBkg);
  }

  /**
   * Only the type differs from TranscriptImage; format and drawing are the same.
   */
  @Override
  public ImageType getName() {
    return ImageType.SPEECH_TRANSCRIPT;
  }
}
