package audio.image;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reads a label file: one event a line, "start end label [score]", whitespace-separated, times in
 * seconds.
 */
public class TranscriptReader {
  /**
   * @return the events keyed by start time; score is 0 where a line has none
   */
  public SortedMap<Float, TranscriptEvent> readEventsFromFile(String fileName) throws IOException {
    SortedMap<Float, TranscriptEvent> timeToEvent = new TreeMap<Float, TranscriptEvent>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // Trimming stops leading whitespace from making an empty first field. A blank line yields
        // one field and is skipped.
        String[] fields = line.trim().split("\\s+");
        if (fields.length < 3) {
          continue;
        }
        // A field that is not a number throws NumberFormatException and ends the whole read.
        float start = Float.parseFloat(fields[0]);
        float score = fields.length > 3 ? Float.parseFloat(fields[3]) : 0f;
        // A later line with the same start replaces the earlier one. A label can't hold
        // whitespace, and fields past the fourth are ignored.
        timeToEvent.put(start, new TranscriptEvent(start, Float.parseFloat(fields[1]), fields[2], score));
      }
    } finally {
      reader.close();
    }
    return timeToEvent;
  }
}
