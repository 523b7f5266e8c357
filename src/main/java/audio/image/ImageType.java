package audio.image;

/**
 * The kinds of image written for an audio file. The constant's name is stored in the database and
 * read back with valueOf, and lowercased for folder names.
 */
public enum ImageType {
  /**
   * Stored rows are read back with valueOf, so renaming a constant orphans them.
   */
  WAVEFORM, SPECTROGRAM, WORD_TRANSCRIPT, PHONE_TRANSCRIPT, SPEECH_TRANSCRIPT, PROGRESS
}
