package audio.image;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * A spectrogram: each pixel column is the magnitude spectrum of a Hann-windowed stretch of audio
 * centred on that column's time, 0 Hz at the bottom up to half the frame rate at the top, with
 * the log magnitude as brightness.
 */
public class SpectrumImage extends AudioImage {
  /**
   * FastFourierTransformer only takes power-of-two lengths. 512 gives 257 magnitudes, from 0 Hz up
   * to half the frame rate.
   */
  private static final int FFT_SIZE = 512;
  /**
   * The range of decibels below the loudest point that is drawn; quieter is black.
   */
  private static final double DB_RANGE = 80;

  public SpectrumImage(short[] audio, float framesPerSecond, int width, int height, int displayStart,
                       int displayEnd) {
    super(width, height);
    int w = getWidth();
    int h = getHeight();
    int bins = FFT_SIZE / 2;
    FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
    double[][] decibels = new double[w][bins + 1];
    // The loudest value is taken over the whole image, so every tile cut from it shares one
    // brightness scale.
    double loudest = Double.NEGATIVE_INFINITY;
    long frames = displayEnd - displayStart;
    double[] hann = new double[FFT_SIZE];
    for (int i = 0; i < FFT_SIZE; i++) {
      // The Hann window is symmetric over all 512 points and zero at both ends.
      hann[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1));
    }

    for (int x = 0; x < w; x++) {
      // This is the middle frame of column x. For example, 8000 frames over 50 columns put column
      // 0's centre at frame 80.
      int centre = displayStart + (int) ((x + 0.5) * frames / w);
      double[] window = new double[FFT_SIZE];
      for (int i = 0; i < FFT_SIZE; i++) {
        int at = centre - FFT_SIZE / 2 + i;
        // Window slots before displayStart or past displayEnd stay zero, so audio outside the
        // range is never read.
        if (at >= displayStart && at < displayEnd) {
          // Dividing by 32768 scales 16-bit samples to -1..1.
          window[i] = hann[i] * audio[at] / 32768.0;
        }
      }
      Complex[] spectrum = fft.transform(window, TransformType.FORWARD);
      for (int bin = 0; bin <= bins; bin++) {
        // Adding 1e-9 keeps log10 finite for a silent window.
        decibels[x][bin] = 20 * Math.log10(spectrum[bin].abs() + 1e-9);
        loudest = Math.max(loudest, decibels[x][bin]);
      }
    }

    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        // the bottom row is 0 Hz, the top row half the frame rate
        int bin = Math.round((h - 1 - y) * (float) bins / Math.max(1, h - 1));
        // The loudest point maps to 1 and 80 dB below it to 0; clamping makes everything quieter
        // black.
        double level = (decibels[x][bin] - (loudest - DB_RANGE)) / DB_RANGE;
        int grey = (int) Math.round(255 * Math.max(0, Math.min(1, level)));
        setRGB(x, y, (grey << 16) | (grey << 8) | grey);
      }
    }
  }

  public IMAGE_FORMAT getFormat() {
    return IMAGE_FORMAT.JPG;
  }

  public ImageType getName() {
    return ImageType.SPECTROGRAM;
  }
}
