package audio.imagewriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Converts audio with sox, run as a process: an mp3 copy, and a 16-bit mono PCM wav to make
 * images from.
 */
public class AudioConverter {
  private final String sox;

  public AudioConverter(Map<String, String> params) {
    this(params.get(ImageWriter.BIN_PATH));
  }

  /**
   * @param binPath the folder that holds sox; null means sox from the PATH
   */
  public AudioConverter(String binPath) {
    // Only the folder is configurable; the program name is always sox.
    sox = binPath == null ? "sox" : new File(binPath, "sox").getPath();
  }

  /**
   * Writes pathToMP3AudioDir/&lt;name before the first dot&gt;.mp3, and beside it
   * &lt;name before the first dot&gt;_mono.wav, a name that can't be the input's.
   *
   * @return the path of the wav
   * @throws IOException when sox is missing or fails, with sox's error output
   */
  public String convertAudio(String pathToMP3AudioDir, String audioFileName) throws IOException {
    // Everything from the first dot on is dropped, so "a.b.wav" and "a.c.wav" write the same
    // outputs.
    String name = new File(audioFileName).getName().split("\\.")[0];
    File mp3 = new File(pathToMP3AudioDir, name + ".mp3");
    // The "_mono" suffix keeps the wav from overwriting a same-named wav input in this folder.
    File wav = new File(pathToMP3AudioDir, name + "_mono.wav");
    runSox(audioFileName, mp3.getPath());
    // Writes 16-bit signed mono, the form AudioFile and the images read.
    runSox(audioFileName, "-b", "16", "-e", "signed-integer", "-c", "1", wav.getPath());
    return wav.getPath();
  }

  private void runSox(String... args) throws IOException {
    String[] command = new String[args.length + 1];
    command[0] = sox;
    System.arraycopy(args, 0, command, 1, args.length);
    // Merging stderr into stdout leaves one pipe to drain. Without draining, sox could block on a
    // full pipe and waitFor would never return.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    InputStream in = process.getInputStream();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    // Read all output before waitFor. A missing sox has already thrown from start.
    for (int n; (n = in.read(chunk)) > 0; ) {
      output.write(chunk, 0, n);
    }
    try {
      int status = process.waitFor();
      if (status != 0) {
        throw new IOException(Arrays.asList(command) + " ended with " + status + " : " + output.toString("UTF-8"));
      }
    } catch (InterruptedException e) {
      throw new IOException("interrupted waiting for " + Arrays.asList(command), e);
    }
  }
}
