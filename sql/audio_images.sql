-- MariaDB/MySQL schema of the audio_images database that ImageDBSupport addresses (DBTYPE.MYSQL).
CREATE DATABASE IF NOT EXISTS audio_images;

CREATE TABLE IF NOT EXISTS audio_images.audio (
  audioID INT AUTO_INCREMENT PRIMARY KEY,
  audioFile VARCHAR(1024) NOT NULL
);

-- imagepps is a DOUBLE so that a level stored as 5.33 equals the literal 5.33 in lookups.
CREATE TABLE IF NOT EXISTS audio_images.image (
  audioID INT NOT NULL,
  count INT NOT NULL,
  imageFile VARCHAR(1024) NOT NULL,
  type VARCHAR(32) NOT NULL,
  imagepps DOUBLE NOT NULL,
  imageType VARCHAR(8) NOT NULL
);

-- getEventsForAudioID reads columns 2 to 5 by position: keep this column order.
CREATE TABLE IF NOT EXISTS audio_images.event (
  audioID INT NOT NULL,
  start FLOAT NOT NULL,
  end FLOAT NOT NULL,
  label VARCHAR(255) NOT NULL,
  score FLOAT NOT NULL,
  type VARCHAR(32) NOT NULL
);
