-- SQLite schema for DBTYPE.SQLITE, whose URL is jdbc:sqlite:sql/audio_images.db:
--   sqlite3 sql/audio_images.db < sql/audio_images_sqlite.sql
CREATE TABLE IF NOT EXISTS audio (
  audioID INTEGER PRIMARY KEY AUTOINCREMENT,
  audioFile TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS image (
  audioID INTEGER NOT NULL,
  count INTEGER NOT NULL,
  imageFile TEXT NOT NULL,
  type TEXT NOT NULL,
  imagepps REAL NOT NULL,
  imageType TEXT NOT NULL
);

-- getEventsForAudioID reads columns 2 to 5 by position: keep this column order.
CREATE TABLE IF NOT EXISTS event (
  audioID INTEGER NOT NULL,
  start REAL NOT NULL,
  end REAL NOT NULL,
  label TEXT NOT NULL,
  score REAL NOT NULL,
  type TEXT NOT NULL
);
