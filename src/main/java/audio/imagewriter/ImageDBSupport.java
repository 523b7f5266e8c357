/*
 * Stores and looks up audio files, the image sets rendered from them and their transcript events
 * in a relational database reached through JDBC, backed by either SQLite or MySQL. Each public
 * operation opens its own connection through getConnection and closes it when done; the connection
 * settings and table names set in the constructor or setters are the only shared state. Writes add
 * an audio row when a path lookup misses, read the row's id back, then insert image or event rows
 * keyed by that id. Reads join the audio and image tables into AudioInfo objects that cache image
 * file prefixes per type and pps and build file URLs named prefix_index.type. Deletes remove image
 * files from disk before their rows, then remove the audio and event rows, and most failures are
 * printed and become -1, null or empty results rather than exceptions.
 */
package audio.imagewriter;

import audio.image.ImageType;
import audio.image.TranscriptEvent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImageDBSupport implements ImageQuery {

  /**
   * Only seeds the field defaults below; both constructors overwrite them when given SQLITE or
   * MYSQL.
   */
  private static boolean USE_SQLITE = false;
  
  /**
   * Database name: for SQLite it names the database file, for MySQL it qualifies each table name.
   */
  private static final String AUDIO_DB = "audio_images";
  
  private static final String USER = "root";
  private static final String PASSWORD = "YOUR_PASSWORD";
  
  private static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
  
  private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
  private static final String MYSQL_URL = "jdbc:mysql://localhost:3306";
  
  private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
  /**
   * The path sql/audio_images.db is relative, so it resolves against the process working
   * directory.
   */
  private static final String SQLITE_URL = "jdbc:sqlite:sql/" + AUDIO_DB + ".db";
  
  
  private static final boolean DEBUG = false;
  
  private String user;
  private String password;
  
  /**
   * This default and the three table defaults below survive only when the constructor gets a type
   * it does not handle, such as null.
   */
  private String driver = USE_SQLITE ? SQLITE_DRIVER : MYSQL_DRIVER;
  
  private String serverURL = USE_SQLITE ? SQLITE_URL : MYSQL_URL;

  /**
   * The MySQL URL names no database, so MySQL table names carry the database prefix, e.g.
   * audio_images.audio.
   */
  private String audioTable = USE_SQLITE ? "audio" : AUDIO_DB + "." + "audio";

  private String imageTable = USE_SQLITE ? "image" : AUDIO_DB + "." + "image";

  private String eventTable = USE_SQLITE ? "event" : AUDIO_DB + "." + "event";
  
  public enum DBTYPE {SQLITE, MYSQL};
  
  /**
   * Create database support using the default username/password
   * @see #ImageDBSupport(String, String, DBTYPE)
   */
  private ImageDBSupport(DBTYPE dbtype) {
    // Private, so only code in this class, such as main, can use the built-in credentials.
    this(USER, PASSWORD, dbtype);
  }
  
  /**
   * The audio, image and event table names are set for the dbtype.
   */
  public ImageDBSupport(String user, String password, DBTYPE dbtype) {
    this.user = user;
    this.password = password;
    // Sets table names, driver and URL together so that queries and connection always target the
    // same backend.
    if (dbtype == DBTYPE.SQLITE) {
      audioTable = "audio";
      imageTable = "image";
      eventTable = "event";
      driver = SQLITE_DRIVER;
      serverURL = SQLITE_URL;
    } else if (dbtype == DBTYPE.MYSQL) {
      audioTable = AUDIO_DB + "." + "audio";
      imageTable = AUDIO_DB + "." + "image";
      eventTable = AUDIO_DB + "." + "event";
      driver = MYSQL_DRIVER;
      serverURL = MYSQL_URL;
    } else {
      // Nothing is assigned here, so the field defaults derived from USE_SQLITE stay in force.
      System.err.println("unhandled db type : " + dbtype);
    }
  }
  
  
  /**
   * Takes effect on the next operation, because every operation loads the driver and opens a fresh
   * connection.
   */
  public void setDriver(String driver) {
    this.driver = driver;
  }
  
  public void setServerURL(String url) {
    this.serverURL = url;
  }
  
  
  /**
   * Writes one audio file and its image sets: the audio row is inserted only when its path is not
   * yet stored, then every image row is written with that row's database id.
   */
  public void writeToDatabase(ImageWriter.WriteInfo writeInfo) {
    
    try (Connection connection = getConnection()) {
      
      // getAudioFileID opens its own second connection; -1 means no row or a failed lookup.
      int dbAudioID = getAudioFileID(writeInfo.audioInfo.audioFilePath);
      if (dbAudioID == -1) {
        // not in the db yet?  add it...
        insertAudioFileRow(writeInfo, connection);
      }
           
      String audioFilePath = writeInfo.audioInfo.audioFilePath;
      System.out.println("Audio File Path: " + audioFilePath);
      // The id is read back after the insert because the insert statement does not return it; a
      // second -1 means the audio row still is not there, so no image rows are written.
      dbAudioID = getAudioFileID(audioFilePath);
      if (dbAudioID == -1) {
        System.err.println("ERROR : couldn't find "+ writeInfo.audioInfo.audioFilePath + " in database?  write permission error?");
        return;
      }
      
      writeImageRows(writeInfo, connection, dbAudioID);
    } catch (ClassNotFoundException e) {
      System.err.println("check classpath : got " + e);
      e.printStackTrace();
    } catch (SQLException e) {
      System.err.println("db connection issues? : got " + e);
      e.printStackTrace();
    }
    
  }
  
  
  /**
   * Stores transcript events for one audio file and image type, creating the audio row first when
   * needed in the same way as the other overload.
   */
  public void writeToDatabase(ImageWriter.WriteInfo writeInfo, Map<Float, TranscriptEvent> timeToEvent, ImageType type) {
    
    // A null map writes nothing, not even the audio row.
    if (timeToEvent == null) {
      return;
    }
    
    try (Connection connection = getConnection()) {
      
      int dbAudioID = getAudioFileID(writeInfo.audioInfo.audioFilePath);
      if (dbAudioID == -1) {
        // not in the db yet?  add it...
        insertAudioFileRow(writeInfo, connection);
      }
           
      dbAudioID = getAudioFileID(writeInfo.audioInfo.audioFilePath);
      if (dbAudioID == -1) {
        System.err.println("ERROR : couldn't find "+ writeInfo.audioInfo.audioFilePath + " in database?  write permission error?");
        return;
      }
      
      // Only the map values are written, one insert per event; the float keys are not stored.
      for (TranscriptEvent event : timeToEvent.values()) {
        String s = 
          "INSERT INTO "+eventTable+"(" + 
          ImageWriter.EVENT_COLUMN.AUDIOID+","+
          ImageWriter.EVENT_COLUMN.START+","+
          ImageWriter.EVENT_COLUMN.END+","+
          ImageWriter.EVENT_COLUMN.LABEL+","+
          ImageWriter.EVENT_COLUMN.SCORE+","+
          ImageWriter.EVENT_COLUMN.TYPE+")" +
          " values(?,?,?,?,?,?)";
        PreparedStatement stmt = connection.prepareStatement(s);
        stmt.setInt(1, dbAudioID);
        stmt.setObject(2, event.start);
        stmt.setObject(3, event.end);
        stmt.setString(4, String.valueOf(event.event));
        stmt.setObject(5, event.score);
        // The type is stored as its string form; getEventsForAudioID filters on the same string.
        stmt.setString(6, String.valueOf(type));
        int rows = stmt.executeUpdate();
        // A zero row count is only reported; the loop goes on with the next event.
        if (rows == 0) {
          System.err.println("couldn't write event for " + s);
        }
        stmt.close();
      }
    } catch (ClassNotFoundException e) {
      System.err.println("check classpath : got " + e);
      e.printStackTrace();
    } catch (SQLException e) {
      System.err.println("db connection issues? : got " + e);
      e.printStackTrace();
    }
  }
  
  
  /**
   * Each image set builds its own insert SQL for the given audio id; all run on one statement, and
   * an SQLException stops the rest and reaches the caller's catch.
   */
  private void writeImageRows(ImageWriter.WriteInfo writeInfo, Connection connection, int dbAudioID) throws SQLException {
    Statement stmt = connection.createStatement();
    for (ImageWriter.ImageSetFileInfo imageInfo : writeInfo.imageInfo) {
      String s = imageInfo.toSQL(dbAudioID);
      int rows = stmt.executeUpdate(s);
      if (rows == 0) {
        System.err.println("couldn't write image info for " + imageInfo);
      }
    }
    stmt.close();
  }
  
  /**
   * Runs the insert SQL that the audio info builds itself; a zero row count is printed, not
   * thrown.
   */
  private void insertAudioFileRow(ImageWriter.WriteInfo writeInfo, Connection connection) throws SQLException {
    Statement stmt = connection.createStatement();
    String s = writeInfo.audioInfo.toSQL();
    int rows = stmt.executeUpdate(s);
    if (rows == 0) {
      System.err.println("couldn't write audio info for " + writeInfo.audioInfo.audioFilePath);
    }
    stmt.close();
  }
  
  public String getAudioTable() {return audioTable;}

  public String getImageTable() {return imageTable;}
  
  /**
   * Each id is deleted through its own connection, one after another.
   */
  @Override
  public void deleteAllInAudioIDs(Collection<Integer> ids) {
    for (int id : ids) {
      deleteAllByAudioID(id);
    }
  }
  
  /**
   * Each file is handled separately; a file with no stored row just produces error messages.
   */
  @Override
  public void deleteAllInAudioFiles(Collection<File> files) {
    for (File file : files) {
      deleteAllByAudioFile(file);
    }
  }
  
  @Override
  public void deleteAllByAudioFile(File file) {
    // The 0 has no effect, because a non-null file makes the delete look up the id by path.
    deleteAllByAudioID(0, file);
  }
  
  @Override
  public void deleteAllByAudioID(int id) {
    deleteAllByAudioID(id, null);
  }
  
  /**
   * When file is non-null the file path selects the rows for the image and audio tables and id is
   * ignored there; the event delete below uses the id stored for the file.
   */
  public void deleteAllByAudioID(int id, File file) {
    // Deletion order matters: image rows must still exist to find the files on disk, and the audio
    // row must still exist for the path-based image delete, so files go first, then image rows,
    // audio rows and event rows.
    try (Connection connection = getConnection()) {

      Statement stmt = connection.createStatement();
      
      boolean useFile = file != null;
      // The id is looked up before any delete, because the event table has no path column; an
      // unknown path gives -1.
      if (useFile) id = getAudioFileID(file.getPath());
      
      // first remove from disk images
      String sqlFind =
        "select " + ImageWriter.ImageSetFileInfo.COLUMN.IMAGEFILE+"," +
          ImageWriter.ImageSetFileInfo.COLUMN.COUNT+"," +
          ImageWriter.ImageSetFileInfo.COLUMN.IMAGETYPE+" from "+ imageTable +
          " where "+ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID+" = "+id;
      
      if (useFile) {
        // Joined form: the path is bound to the placeholder in getJoinClause, so the path text is
        // never spliced into the SQL.
        sqlFind = 
          "select i." + ImageWriter.ImageSetFileInfo.COLUMN.IMAGEFILE+"," +
            "i." + ImageWriter.ImageSetFileInfo.COLUMN.COUNT+"," +
            "i." +ImageWriter.ImageSetFileInfo.COLUMN.IMAGETYPE+" from "+
            imageTable + " i, " + audioTable+" a " +
            "where " + getJoinClause(file);
      }
      
      // Counts image files whose deletion was attempted, not just ones that existed.
      int rows;
      if (useFile) {
        PreparedStatement findStmt = connection.prepareStatement(sqlFind);
        findStmt.setString(1, file.getPath());
        rows = removeImageFiles(findStmt.executeQuery());
        findStmt.close();
      } else {
        rows = removeImageFiles(stmt, sqlFind);
      }
      // Zero is only reported; the database rows are still removed.
      if (rows == 0) {
        System.err.println("didn't remove any files for " + id + " or " + file);
      }
      
      // now remove from DB
      String sql = "delete from "+imageTable+" where "+ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID+" = "+id;
      if (useFile) {
        // The subquery keeps image rows whose audio id belongs to the audio row with this path,
        // which is why the audio row is deleted only after this statement.
        sql = 
          "delete from "+imageTable+" where exists (select * from " + audioTable + " where " +
            audioTable +"."+ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE+" = ?"
            + " and " +
            audioTable +"."+ImageWriter.AudioFileInfo.COLUMN.AUDIOID+" = " +
            imageTable +"."+ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID+")";
            
      }
      
      rows = useFile ? executeUpdate(connection, sql, file.getPath()) : stmt.executeUpdate(sql);
      if (rows == 0) {
        System.err.println("couldn't delete audio info from image table for " + id + ", " + file);
      }

      
      String sqlAudio = "delete from "+audioTable+" where "+ImageWriter.AudioFileInfo.COLUMN.AUDIOID+" = "+id;
      if (useFile) {
        sqlAudio =
          "delete from "+audioTable+" where "+ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE+" = ?";
      }
      // A path-based delete binds the path; an id-based delete splices the integer into the SQL.
      rows = useFile ? executeUpdate(connection, sqlAudio, file.getPath()) : stmt.executeUpdate(sqlAudio);
      if (rows == 0) {
        System.err.println("couldn't delete audio info from audio table for " + id + ", " + file);
      }

      // Events are always deleted by id, so with a file this is the id found before the other
      // deletes.
      String sqlEvent = "delete from "+eventTable+" where "+ImageWriter.EVENT_COLUMN.AUDIOID+" = "+id;
      rows = stmt.executeUpdate(sqlEvent);
      if (rows == 0) {
        System.err.println("couldn't delete transcript info from " + eventTable + "table for " + id);
      }

      stmt.close();
    } catch (ClassNotFoundException e) {
      System.err.println("check classpath : got " + e);
      e.printStackTrace();
    } catch (SQLException e) {
      System.err.println("db connection issues? : got " + e);
      e.printStackTrace();
    }
  }

  
  /**
   * Prepares a statement with one string parameter at position 1, runs it and returns the affected
   * row count.
   */
  private int executeUpdate(Connection connection, String sql, String param) throws SQLException {
    PreparedStatement stmt = connection.prepareStatement(sql);
    stmt.setString(1, param);
    int rows = stmt.executeUpdate();
    stmt.close();
    return rows;
  }
  
  private int removeImageFiles(Statement stmt, String sqlFind) throws SQLException {
    // The result set is closed by the overload below.
    return removeImageFiles(stmt.executeQuery(sqlFind));
  }
  
  /**
   * Each row gives a prefix, an image count and a file type; prefix /img/a with count 3 and type
   * png yields /img/a_0.png, /img/a_1.png and /img/a_2.png.
   */
  private int removeImageFiles(ResultSet resultSet) throws SQLException {
    int i = 0;
    while (resultSet.next()) {
      String prefix = resultSet.getString(1);
      int countOfImages = resultSet.getInt(2);
      String type = resultSet.getString(3);
      for (int j = 0; j < countOfImages; j++) {
        File file = new File(prefix + "_" +j+"."+type);
        safeDelete(file);
        // Counted whether or not safeDelete succeeded.
        i++;
      }

    }
    resultSet.close();
    return i;
  }
  
  /**
   * The aliases a and i must match those in the caller's FROM clause; the path is bound later at
   * parameter 1.
   */
  private String getJoinClause(File file) {
    return
      "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOID+" = i."+ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID + 
        " and " +
      "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE+" = ?";
  }
  
  /**
   * A missing file or a failed delete is printed and never thrown, so one bad file does not stop
   * the loop.
   */
  private void safeDelete(File file) {
    if (!file.exists()) {
      System.err.println("database says there should be an image file at " + file.getPath() + " but it's not there?");
    } else {
      if (!file.delete()) {
        System.err.println("Couldn't delete " + file.getPath() + " - perhaps another process is reading it (windows)?");
      }
    }
  }
  
  /**
   * Loads the driver class on every call, so a driver missing from the classpath surfaces here as
   * ClassNotFoundException.
   */
  private Connection getConnection() throws ClassNotFoundException, SQLException {
    Class.forName(driver);
    return DriverManager.getConnection(serverURL, user, password);
  }
  
  /**
   * True when a connection can be opened with the current credentials and URL; the connection is
   * closed again at once.
   */
  public boolean isValidUser() {
    try {
      getConnection().close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  @Override
  public int getAudioFileID(String file) {
    // Stays -1 when there is no matching row or when any exception is caught.
    int val = -1; 
    try (Connection connection = getConnection()) {
      
      // Two steps normalize backslashes: C:\x\y.wav is first doubled to C:\\x\\y.wav, then each
      // doubled pair becomes a slash, giving C:/x/y.wav.
      file = replaceBackslashes(file);
      System.out.println(file);
      
      file = file.replace("\\\\", "/");
      
      System.out.println(file);
      
      // The audio id column name is taken from the image column enum; the value is bound as a
      // parameter.
      String sql = 
        "SELECT " +  ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID+ 
          " FROM " + audioTable +
          " WHERE " + ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE + "=?";
      System.out.println("doing "+ sql);
      PreparedStatement stmt = connection.prepareStatement(sql);
      stmt.setString(1, file);
      ResultSet resultSet = stmt.executeQuery();
      // Only the first matching row is used if several rows share the path.
      if (resultSet.next()) {
        val = resultSet.getInt(1);
      }
      stmt.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return val;
  }
  
  private String replaceBackslashes(String s) {
    // A regex pattern matching one backslash, replaced by two literal backslashes; the replacement
    // string needs its own escaping level.
    return s.replaceAll("\\\\", "\\\\\\\\");
  }
  
  
  @Override
  public Collection<AudioInfo> getAllAudioInfo() {
    // With both selection flags false, the 0 and the empty File are ignored and every audio file
    // with waveform images is returned.
    return getAudioInfo(false, 0, false, new File(""));
  }
  
  @Override
  public Collection<Integer> getAllAudioIds() {
    // Each id costs no extra query; they come from the single getAllAudioInfo pass.
    List<Integer> ids = new ArrayList<Integer>();
    for (AudioInfo info : getAllAudioInfo()) {
      ids.add(info.getID());
    }
    return ids;
  }
  
  @Override
  public AudioInfo getAudioInfo(int id) {
    // The empty File is ignored because selection is by id.
    Collection<AudioInfo> audioInfo = getAudioInfo(true, id, false, new File(""));
    if (audioInfo.isEmpty()) {
      System.err.println("No audio data for id " + id);
      return null;
    } else if (audioInfo.size() > 1) {
      System.err.println("Huh? More than one entry for audio id " + id);
    }
    // With several entries, the first in iteration order is returned after the warning.
    return audioInfo.iterator().next();
  }
  
  /**
   * Selection: onlyID wins over onlyFile, and with neither flag set all rows come back; rows are
   * grouped by audio id into one AudioInfo per id.
   */
  private Collection<AudioInfo> getAudioInfo(boolean onlyID, int id, boolean onlyFile, File file) {
    Collection<AudioInfo> info = new ArrayList<AudioInfo>();
    Map<Integer,String> idToName = new HashMap<Integer,String>();
    Map<Integer,Set<CountPPSPair>> idToZooms = new HashMap<Integer,Set<CountPPSPair>>();
    try (Connection connection = getConnection()) {
     String sql = getAudioSQL();
     if (onlyID) sql = getAudioSQLSelectByID(id);
     else if (onlyFile) sql = getAudioSQLSelectByFile(file);
     PreparedStatement stmt = connection.prepareStatement(sql);
     // Only the by-file SQL has a placeholder, so the path is bound only in that case.
     if (!onlyID && onlyFile) stmt.setString(1, file.getPath());
     ResultSet resultSet = stmt.executeQuery();
      // If the query fails, the maps stay partly or wholly empty and the method returns what was
      // collected.
      populateAudioMapsFromQuery(idToName, idToZooms, resultSet);
      stmt.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Map iteration order is a HashMap's, so the order of the returned infos is not sorted by id.
    for (Integer keyID : idToName.keySet()) {
      String pathname = idToName.get(keyID);
      if (pathname == null) {
        System.err.println("huh? can't find " + keyID+" in " + idToName.keySet());
      } else {
        Set<CountPPSPair> countPPSPairs = idToZooms.get(keyID);
        List<Float> ppsLevels = new ArrayList<Float>();
        List<Integer> counts = new ArrayList<Integer>();
        // The TreeSet yields pairs in ascending pps, so the two lists stay parallel: counts.get(i)
        // is the image count at ppsLevels.get(i).
        for (CountPPSPair pair : countPPSPairs) {
          counts.add(pair.count);
          ppsLevels.add(pair.pps);
        }
        info.add(new MyAudioInfo(keyID, new File(pathname), ppsLevels, counts));
      }
    }
    
    return info;
  }
  
  /**
   * Reads columns by position in the order getAudioSQL selects them: id, path, pps, count.
   */
  private void populateAudioMapsFromQuery(Map<Integer, String> idToName, Map<Integer, Set<CountPPSPair>> idToImagePPS, ResultSet resultSet) throws SQLException {
    while (resultSet.next()) {
      int id = resultSet.getInt(1);
      String finalPath = resultSet.getString(2);
      Float oneImagePPS = resultSet.getFloat(3);
      int imageCount = resultSet.getInt(4);
      // A later row for the same id overwrites the path with the same value, since all rows of one
      // id join to one audio row.
      idToName.put(id, finalPath);
      Set<CountPPSPair> imagePPS = idToImagePPS.get(id);
      if (imagePPS == null) {
        idToImagePPS.put(id, imagePPS = new TreeSet<CountPPSPair>());
      }
      // The set compares pairs by pps only, so a second row with an already-seen pps is dropped
      // and the first count is kept.
      imagePPS.add(new CountPPSPair(imageCount, oneImagePPS));
    }
  }
  
  /**
   * Ordering and equality use only pps, which makes a TreeSet of pairs hold at most one pair per
   * pps.
   */
  private static class CountPPSPair implements Comparable<CountPPSPair> {
    int count;
    float pps;
    
    CountPPSPair(int count, float pps) {
      this.count = count;
      this.pps = pps;
    }
    
    public int compareTo(CountPPSPair o) {
      return Float.compare(pps, o.pps);
    }
    
    public boolean equals(Object other) {
      // Casts without checking, so comparing with a non-pair object throws ClassCastException.
      return this.compareTo((CountPPSPair)other) == 0;
    }
  }
  
  
  /**
   * Only waveform rows are joined, so the pps levels and counts reported for an audio file come
   * from its waveform images; audio rows without waveform images are left out.
   */
  private String getAudioSQL() {
    return
      "SELECT DISTINCT " +
        "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOID + ", " +
        "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE + ", " +
        "i."+ImageWriter.ImageSetFileInfo.COLUMN.IMAGEPPS+ ", " +
        "i."+ImageWriter.ImageSetFileInfo.COLUMN.COUNT + 
      " FROM " + audioTable + " a, " + imageTable + " i " +
      "WHERE " +
        "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOID+ " = " + "i."+ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID +
      " AND i."+ImageWriter.ImageSetFileInfo.COLUMN.TYPE+" = '" + ImageType.WAVEFORM + "'";
  }
  
  private String getAudioSQLSelectByFile(File name) {
    // The name argument is not used here; the caller binds the path to the placeholder.
    return getAudioSQL() + " AND " + "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE +" = ?";
  }
  
  private String getAudioSQLSelectByID(int id) {
    return getAudioSQL() + " AND a." + ImageWriter.AudioFileInfo.COLUMN.AUDIOID + " = " + id;
  }
  
  /**
   * Matches pps by splicing its float text into the SQL, so it finds rows whose stored value
   * equals that number; the final condition is by id or by a path placeholder that the caller
   * binds.
   */
  private String getImageSQL(String imageType, boolean onlyID, int id, String filename, float pps) {
    return
      "SELECT DISTINCT " +
        "i."+ImageWriter.ImageSetFileInfo.COLUMN.IMAGEFILE+", " +
        "i."+ImageWriter.ImageSetFileInfo.COLUMN.IMAGETYPE+ 
        " FROM " + audioTable + " a, " + imageTable + " i " +
      "WHERE " +
        "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOID+ " = " + "i."+ImageWriter.ImageSetFileInfo.COLUMN.AUDIOID +
      " AND " + "i."+ImageWriter.ImageSetFileInfo.COLUMN.TYPE+" = '" + imageType + "'" +
      " AND i."+ImageWriter.ImageSetFileInfo.COLUMN.IMAGEPPS + " = " + pps + " AND " +
      (onlyID ? "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOID+" = "+id :
        "a."+ImageWriter.AudioFileInfo.COLUMN.AUDIOFILE+" = ?");
  }
  
  @Override
  public URL getProgressBarImage(File audiofile, int width) {
    // Integer division rounds the width down to a multiple of the thumbnail step; with a step of
    // 50, width 999 gives 950 and width 1000 stays 1000.
    int nearestZoom = (width / ImageWriter.PROGRESS_BAR_THUMB_STEP) * ImageWriter.PROGRESS_BAR_THUMB_STEP;
    return getImage(audiofile, ImageType.PROGRESS, nearestZoom, 0);
  }
  
  @Override
  public URL getProgressBarImage(int audioid, int width) {
    int nearestZoom = (width / ImageWriter.PROGRESS_BAR_THUMB_STEP) * ImageWriter.PROGRESS_BAR_THUMB_STEP;
    return getImage(audioid, ImageType.PROGRESS, nearestZoom, 0);
  }
  
  @Override
  public Collection<Float> getAllPPSLevels(File audiofile) {
    // Uses the first matching audio info; no match gives an empty list.
    Collection<AudioInfo> audioInfo = getAudioInfo(false, 0, true, audiofile);
    return (audioInfo == null || audioInfo.isEmpty()) ?
          Collections.<Float>emptyList() : audioInfo.iterator().next().getPPSLevels();
  }
  
  @Override
  public Collection<Float> getAllPPSLevels(int audioID) {
    // The empty File is ignored because selection is by id.
    Collection<AudioInfo> audioInfo = getAudioInfo(true, audioID, false, new File(""));
    return (audioInfo == null || audioInfo.isEmpty()) ?
          Collections.<Float>emptyList() : audioInfo.iterator().next().getPPSLevels();
  }
  
  
  @Override
  public int getNumImages(int audioID, float imagePPS) {
    // Stays -1 when there is no matching row or when the query fails.
    int retval = -1;
    try (Connection connection = getConnection()) {
      Statement stmt = connection.createStatement();
      String sql = getNumImagesSQL(audioID, imagePPS);
      if (DEBUG) System.out.println(sql);
      ResultSet resultSet = stmt.executeQuery(sql);
      if (resultSet.next()) {
        retval = resultSet.getInt(1);
      }
      stmt.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retval;
  }
  
  /**
   * Counts only waveform images at exactly this pps for one audio id; DISTINCT collapses duplicate
   * rows with the same count.
   */
  public String getNumImagesSQL(int audioID, float imagePPS) {
    return
        "SELECT DISTINCT " + ImageWriter.ImageSetFileInfo.COLUMN.COUNT +
        " FROM " +     imageTable + 
        " WHERE " +     ImageWriter.AudioFileInfo.COLUMN.AUDIOID +        " = " + audioID +
        " AND " +  ImageWriter.ImageSetFileInfo.COLUMN.TYPE +  " = " +         "'" + ImageType.WAVEFORM + "'" +
        " AND " +       ImageWriter.ImageSetFileInfo.COLUMN.IMAGEPPS +
        " = " + imagePPS;
  }
  
  @Override
  public URL getImage(AudioInfo audioInfo, ImageType type, float pps, int index) {
    // Looks in the info's cache first and asks the database only on a miss, storing the answer so
    // later calls at the same type and pps skip the query.
    URL urlAtPPS = audioInfo.getURLAtPPS(type, pps, index);
    if (urlAtPPS == null) {
      AudioInfo.PrefixAndType imageFilePrefix = getImageFilePrefix(type, true, audioInfo.getID(), new File(""), pps);
      // A null prefix is stored too; getURLAtPPS treats it as missing, so the result is null and
      // the next call queries again.
      audioInfo.rememberPrefix(type, pps, imageFilePrefix);
    } 
    return audioInfo.getURLAtPPS(type, pps, index);
  }
  
  @Override
  public Iterator<URL> getImageURLs(AudioInfo audioInfo, ImageType type, float pps) {
    // Fills the same cache as getImage before the iterator is built, so the iterator need not
    // query.
    URL urlAtPPS = audioInfo.getURLAtPPS(type, pps, 0);
    if (urlAtPPS == null) {
      AudioInfo.PrefixAndType imageFilePrefix = getImageFilePrefix(type, true, audioInfo.getID(), new File(""), pps);
      audioInfo.rememberPrefix(type, pps, imageFilePrefix);
    } 
    return audioInfo.getImageURLs(type, pps);
  }
  
  @Override
  public URL getImage(int id, ImageType type, float pps, int index) {
    // Looks the prefix up by audio id; the empty File only satisfies the signature.
    String imageFile = getImageFile(type, true, id, new File(""), pps, index);
    if (imageFile == null) {
      if (DEBUG) System.err.println("Couldn't find image info for " + id + " at " + pps + " of type " + type);
      return null;
    }
    try {
      // The empty host together with the file path yields a file URL with that path.
      return new URL("file", "", imageFile);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  @Override
  public URL getImage(File file, ImageType type, float pps, int index) {
    // Looks the prefix up by path; the 0 id is ignored.
    String imageFile = getImageFile(type, false, 0, file, pps, index);
    if (imageFile == null) {
      if (DEBUG) System.err.println("Couldn't find image info for " + file + " at " + pps + " of type " + type);
      return null;
    }
    try {
      return new URL("file", "", imageFile);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  
  
  private String getImageFile(ImageType type, boolean onlyID, int id, File file, float pps, int index) {
    AudioInfo.PrefixAndType imageFilePrefix = getImageFilePrefix(type, onlyID, id, file, pps);
    // The file name is the prefix, an underscore, the index and the extension, e.g. /img/a, 2 and
    // png give /img/a_2.png.
    return imageFilePrefix != null ? imageFilePrefix.prefix + "_" +index+"."+imageFilePrefix.fileType : null;
  }
  
  /**
   * Returns the prefix and file type of the first matching image row, or null on no match or any
   * failure.
   */
  private AudioInfo.PrefixAndType getImageFilePrefix(ImageType type, boolean onlyID, int id, File file, float pps) {
    AudioInfo.PrefixAndType retval = null;
    try (Connection connection = getConnection()) {
      String sql = getImageSQL(type.toString(), onlyID, id, file.getPath(), pps);
      if (DEBUG) System.out.println(sql);
      PreparedStatement stmt = connection.prepareStatement(sql);
      // Only the by-path query has a placeholder to bind.
      if (!onlyID) stmt.setString(1, file.getPath());
      ResultSet resultSet = stmt.executeQuery();
      if (resultSet.next()) {
        String prefix = resultSet.getString(1);
        String fileType = resultSet.getString(2);
        retval = new AudioInfo.PrefixAndType(prefix, fileType);
      } 
      stmt.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retval;
  }
  
  
  @Override
  public SortedMap<Float, TranscriptEvent> getEventsForAudioID(int audioID, ImageType type) {
    try (Connection connection = getConnection()) {
      Statement stmt = connection.createStatement();
      // Type is matched against the string written by the event insert.
      String sql = "SELECT * FROM " + eventTable + " WHERE " + ImageWriter.EVENT_COLUMN.AUDIOID + "=" + audioID + " AND " + ImageWriter.EVENT_COLUMN.TYPE + "='" + type + "'";
      ResultSet resultSet = stmt.executeQuery(sql);
      System.out.println(sql);
      // Stays null when no rows match, so callers get null rather than an empty map.
      SortedMap<Float, TranscriptEvent> timeToEvent = null;
      while (resultSet.next()) {
        
        System.out.println("There are items in result set.");
        
        if (timeToEvent == null) {
          timeToEvent = new TreeMap<Float, TranscriptEvent>();
        }
        
        // Columns are read by position, relying on the event table's order: start at 2, end at 3,
        // label at 4, score at 5.
        float start = resultSet.getFloat(2);
        float end = resultSet.getFloat(3);
        String label = resultSet.getString(4);
        float score = resultSet.getFloat(5);
        
        // Keyed by start time, so two events starting at the same time leave only the later one
        // read.
        timeToEvent.put(start, new TranscriptEvent(start, end, label, score));
      }
      stmt.close();
      return timeToEvent;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  @Override
  public Collection<ImageType> getImageTypesForAudioID(int audioID) {
    try (Connection connection = getConnection()) {
      Statement stmt = connection.createStatement();
      // The audio id column name comes from the event enum but is used against the image table.
      String sql = "SELECT DISTINCT(" + ImageWriter.ImageSetFileInfo.COLUMN.TYPE +") FROM " + imageTable + " WHERE " + ImageWriter.EVENT_COLUMN.AUDIOID + "=" + audioID;
      ResultSet resultSet = stmt.executeQuery(sql);
      SortedSet<ImageType> types = new TreeSet<ImageType>();
      while (resultSet.next()) {
        String type = resultSet.getString(1);
        // A stored name that is not an ImageType constant throws, and the catch then makes the
        // method return null.
        types.add(ImageType.valueOf(type));
      }
      stmt.close();
      return types;
    } catch (Exception e) {
      e.printStackTrace();      
    }
    return null;
  }
  
  /**
   * Holds one audio file's id, path and parallel pps/count lists, plus a cache of image prefixes
   * filled lazily by the query methods.
   */
  private class MyAudioInfo implements AudioInfo {
    
    private int id;
    private final File file;
    private URL url;
    private List<Float> zooms;
    private List<Integer> counts;
    /**
     * Keyed first by image type, then by pps; a pps with no entry or a null entry means not yet
     * known.
     */
    private Map<ImageType,Map<Float, AudioInfo.PrefixAndType>> typeToPPSToPrefix = new HashMap<ImageType,Map<Float, AudioInfo.PrefixAndType>>();
    
    public MyAudioInfo(int id, File file, List<Float> zooms, List<Integer> counts) {
      this.id = id;
      this.file = file;
      try {
        // A malformed URL leaves url null; construction still goes on.
        url = new URL("file", "", file.getPath());
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      this.zooms = zooms;
      this.counts = counts;
      
      // Throws when the lists differ in length, because getNumImagesAtPPS pairs them by index.
      if (zooms.size() != counts.size()) throw new IllegalArgumentException("huh? something is wrong - "+
      "file " + file + " has "  + zooms.size()+" zooms but "+ counts.size() + " counts - should be the same.");
    }
    
    @Override
    public int getNumImagesAtPPS(float pps) {
      for (int i = 0; i < zooms.size(); i++) {
        // Unboxes the stored Float, so this is an exact numeric match; a pps not in the list falls
        // through to -1.
        if (zooms.get(i) == pps) {
          return counts.get(i);
        }
      }
      return -1;
    }
    
    @Override
    public Iterator<URL> getImageURLs(ImageType type, float pps) {
      return new URLIterator(type, pps);
    }
    
    
    /**
     * Walks indices 0 to maxIndex - 1, building each URL from the cached prefix rather than
     * querying per image.
     */
    private class URLIterator implements Iterator<URL> {
      int index = 0;
      int maxIndex = 0;
      ImageType type;
      float pps;
      public URLIterator(ImageType type, float pps) {
        this.type = type;
        this.pps = pps;
        // The count comes from the waveform rows loaded for this audio, so every type is walked
        // over that many images; an unknown pps gives -1 and an iterator that is empty at once.
        maxIndex = getNumImagesAtPPS(pps);
        // Loads the prefix if missing; if none is found, next() returns null for every index.
        if (getURLAtPPS(type, pps, 0) == null) {
          AudioInfo.PrefixAndType imageFilePrefix = getImageFilePrefix(type, true, getID(), new File(""), pps);
          rememberPrefix(type, pps, imageFilePrefix);
        }
      }
      public boolean hasNext() {
        return index < maxIndex;
      }
      public URL next() {
        // Post-increment returns the URL for the current index before moving on.
        return getURLAtPPS(type, pps, index++);
      }
      public void remove() {
        // Removal is refused with an IllegalArgumentException.
        throw new IllegalArgumentException("Don't call remove");
      }
      
    }
    
    @Override
    public URL getURLAtPPS(ImageType type, float pps, int index) {
      Map<Float, AudioInfo.PrefixAndType> ppsToPrefix = typeToPPSToPrefix.get(type);
      if (ppsToPrefix == null) return null;
      AudioInfo.PrefixAndType prefixAndType = ppsToPrefix.get(pps);
      if (prefixAndType == null) return null;
      // Builds the same prefix_index.type name as getImageFile, without checking the index against
      // the image count.
      String imageFile = prefixAndType.prefix + "_" +index+"."+prefixAndType.fileType;
      try {
        return new URL("file", "", imageFile);
      } catch (MalformedURLException e) {
        e.printStackTrace();
        return null;
      }
    }
    
    @Override
    public void rememberPrefix(ImageType type, float pps, AudioInfo.PrefixAndType prefix) {
      Map<Float, AudioInfo.PrefixAndType> ppsToPrefix = typeToPPSToPrefix.get(type);
      // Creates the inner map on first use of a type and keeps it for later pps values.
      if (ppsToPrefix == null) typeToPPSToPrefix.put(type,ppsToPrefix = new HashMap<Float, AudioInfo.PrefixAndType>());
      ppsToPrefix.put(pps, prefix);
    }
    
    public File getPath() {
      return file;
    }
    
    public URL getURL() {
      return url;
    }
    public Collection<Float> getPPSLevels() {
      return zooms;
    }
    public int getID() {
      return id;
    }
    
    public boolean equals(Object other) {
      // Equal to any AudioInfo with the same id, whatever its path or levels.
      return other instanceof AudioInfo && this.getID() == ((AudioInfo)other).getID();
    }
    
    public String toString() {
      return "AudioInfo : " + id + " : path " + this.getPath() + " url " + this.getURL()+
      " at " + zooms + " counts " + counts;
    }
  }
  
  
  
  //
  // testing
  //
  public static void main(String[] args) {
    // Uses the private constructor and its built-in credentials against MySQL.
    ImageQuery db = new ImageDBSupport(DBTYPE.MYSQL);

    // clear out the entries for the mp3 versions of the test wav files
    List<File> files = new ArrayList<File>();
    File exampleDir = new File("test");
    for (File entry : exampleDir.listFiles()) {
      if (entry.getName().endsWith(".wav")) {
        // Each .wav name is mapped to the same path ending in .mp3, and those mp3 entries are
        // removed before the queries are exercised.
        files.add(new File(entry.getPath().replaceAll("\\.wav$", ".mp3")));
      }
    }
    
    db.deleteAllInAudioFiles(files);
    
    Collection<AudioInfo> allInfo = db.getAllAudioInfo();
    System.out.println("all audio files " + allInfo);
    Collection<Integer> allAudioIds = db.getAllAudioIds();
    System.out.println("all audio ids " + allAudioIds);
    
    for (AudioInfo next : allInfo) {
      System.out.println("types for "+next.getID()+" : " + db.getImageTypesForAudioID(next.getID()));
      doIterTest(next, db);
      AudioInfo audioInfo = db.getAudioInfo(next.getID());
      System.out.println("lookup " + audioInfo + " equals " + next.equals(audioInfo));
      System.out.println("words : " + db.getEventsForAudioID(next.getID(), ImageType.WORD_TRANSCRIPT));
      System.out.println("phones: " + db.getEventsForAudioID(next.getID(), ImageType.PHONE_TRANSCRIPT));
      File audioFile = next.getPath();
      Collection<Float> allZoomFactors = db.getAllPPSLevels(audioFile);
      System.out.println("all zooms for audio file " + audioFile+" : " + allZoomFactors);
      int id = next.getID();
      Collection<Float> allZoomFactors2 = db.getAllPPSLevels(id);
      System.out.println("all zooms for audio id " + allZoomFactors2);
      
      
      // Uses the first pps level returned for this file.
      Float firstZoom = allZoomFactors.iterator().next();
      System.out.println("First zoom " + firstZoom);
      
      URL image = db.getImage(next,ImageType.WAVEFORM, firstZoom, 0);
      System.out.println("waveform for audio id "+ id + " at first zoom " + image);

      image = db.getImage(audioFile, ImageType.WAVEFORM, firstZoom, 0);
      System.out.println("waveform for file "+ audioFile + " at first zoom " + image);
      
      
      image = db.getImage(audioFile, ImageType.SPECTROGRAM, firstZoom, 0);
      System.out.println("spectrogram for file "+ audioFile + " at first zoom "+"  " + image);
      
      
      image = db.getImage(id, ImageType.WAVEFORM, firstZoom, 0);
      System.out.println("waveform for audio id "+ id + " at first zoom " + image);
      
      
      URL progressBarImage = db.getProgressBarImage(audioFile, 1000);
      System.out.println("progress bar for file at width 1000 " + progressBarImage);
      
      // Width 999 rounds down to the step below, showing the nearest-below lookup.
      progressBarImage = db.getProgressBarImage(audioFile, 999);
      System.out.println("progress bar for file at closest below 999 " + progressBarImage);
      
      progressBarImage = db.getProgressBarImage(id, 999);
      System.out.println("progress bar for id at closest below 999 " + progressBarImage);
      
    }
  }

  /**
   * Walks every image type at every pps level to exercise the URL iterators.
   */
  private static void doIterTest(AudioInfo next, ImageQuery db) {
    for (ImageType imageType : ImageType.values()) {
      for (Float pps : next.getPPSLevels()) {
        // Fills the prefix cache first so the iterator walked next has a prefix to build URLs
        // from.
        db.getImageURLs(next, imageType, pps);
        Iterator<URL> imageURLs = next.getImageURLs(imageType, pps);
        while (imageURLs != null && imageURLs.hasNext()) {
          imageURLs.next();
        }
      }
    }
  }
  
}
