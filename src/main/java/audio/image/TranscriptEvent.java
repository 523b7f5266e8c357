/*
 * An immutable transcript event that TranscriptReader builds from a label line and the transcript
 * images draw as one box; toString is a readable summary of it.
 */
package audio.image;

/**
 * One labelled stretch of a transcript, times in seconds.
 */
public class TranscriptEvent {
  public final float start;
  public final float end;
  public final String event;
  public final float score;

  public TranscriptEvent(float start, float end, String event, float score) {
    this.start = start;
    this.end = end;
    this.event = event;
    this.score = score;
  }

  @Override
  public String toString() {
    return event + " [" + start + "-" + end + "] score " + score;
  }
}
