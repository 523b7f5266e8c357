/*
 * Decodes a whole audio file through Java Sound into a sample array and its sample rate, for the
 * image classes to draw from. The constructor converts any other encoding to little-endian signed
 * 16-bit PCM with the source's channels and rate, reads every byte into memory, then keeps the
 * first two bytes of each frame as one sample. Read and conversion failures are rethrown as
 * IOException.
 */
package audio.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The samples of an audio file, read whole as 16-bit signed PCM. Of multi-channel audio only the
 * first channel is kept.
 */
public class AudioFile {
  private final String name;
  private final float fps;
  private final short[] buffer;

  public AudioFile(String fileName) throws IOException {
    File file = new File(fileName);
    name = file.getName();
    try {
      AudioInputStream in = AudioSystem.getAudioInputStream(file);
      AudioFormat source = in.getFormat();
      // Two bytes per channel, little-endian, so the first two bytes of every frame are the first
      // channel's sample.
      AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16,
                                        source.getChannels(), 2 * source.getChannels(),
                                        source.getSampleRate(), false);
      // The stream is wrapped only when the source isn't already in this layout.
      if (!source.matches(pcm)) {
        in = AudioSystem.getAudioInputStream(pcm, in);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[65536];
      for (int n; (n = in.read(chunk)) > 0; ) {
        bytes.write(chunk, 0, n);
      }
      in.close();

      byte[] data = bytes.toByteArray();
      int frameSize = pcm.getFrameSize();
      // Integer division drops a trailing partial frame; for example, stereo has a 4-byte frame,
      // so 10 bytes give 2 samples.
      buffer = new short[data.length / frameSize];
      for (int i = 0; i < buffer.length; i++) {
        int at = i * frameSize;
        // The low byte is masked so it isn't sign-extended, and the high byte carries the sign;
        // for example, bytes 0x00 and 0x80 give -32768.
        buffer[i] = (short) ((data[at] & 0xff) | (data[at + 1] << 8));
      }
      // The conversion keeps the rate, so the source rate is also the rate of the buffer.
      fps = source.getSampleRate();
    } catch (UnsupportedAudioFileException e) {
      throw new IOException("can't read audio file " + fileName + " : " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      // thrown by AudioSystem when no converter to 16-bit PCM exists for the file's encoding
      throw new IOException("can't convert audio file " + fileName + " : " + e.getMessage(), e);
    }
  }

  public short[] getBuffer() {
    return buffer;
  }

  public float getFPS() {
    return fps;
  }

  public String getName() {
    return name;
  }
}
