package com.g1.dcg.graph.neo4j.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * Holds the model version stored as one "major.minor.revision" line in version.data under the
 * model directory.
 */
class ModelVersion {

  private static final String DATA_FILE_NAME = "version.data";
  private final String modelName;
  private final File dataFile;
  /**
   * Default used when version.data is absent, so a model with no file reads as 9.3.0 and is
   * treated as too old to upgrade.
   */
  private int majorVersion = 9;
  private int minorVersion = 3;
  private int revision = 0;

  /**
   * Connects to the version.data file at the specified location and loads the model version
   * from it, if the file exists.
   *
   * @param path Directory to locate the version file in.
   * @param modelName Simple name of the graph model, used for error messages only.
   */
  ModelVersion(File path, String modelName) {
    this.modelName = modelName;
    dataFile = new File(path, DATA_FILE_NAME);

    // A missing file is not an error; the defaults stay in place.
    loadFromFile(modelName);
  }

  ModelVersion(File path, String modelName, int majorVersion, int minorVersion) {
    this(path, modelName, majorVersion, minorVersion, 0);
  }


  /**
   * Creates or overwrites the version.data file at the specified location
   * using the specified model version.
   *
   * @param path Directory to locate the version file in.
   * @param modelName Simple name of the graph model, used for error messages only.
   * @param majorVersion Value to set major version.
   * @param minorVersion Value to set minor version.
   * @param revision Value to set revision
   */
  ModelVersion(File path, String modelName, int majorVersion, int minorVersion, int revision) {
    this.modelName = modelName;

    // Only the last directory level is created; mkdir's result is ignored, so a missing parent
    // makes the write below fail with an IOException.
    if (!path.exists()) {
      path.mkdir();
    }
    dataFile = new File(path, DATA_FILE_NAME);

    setVersion(majorVersion, minorVersion, revision);
  }

  // Loads existing information from file.
  private void loadFromFile(String graphName) {
    if (dataFile.exists()) {
      // the first line holds the version as "major[.minor[.revision]]"
      try (FileReader fileReader = new FileReader(dataFile);
          LineNumberReader reader = new LineNumberReader(fileReader);) {
        // An empty file makes readLine return null and this throws a NullPointerException; a
        // non-numeric part throws NumberFormatException; neither is caught here.
        String version = reader.readLine();
        // Accepts "18", "18.2" or "18.2.0"; omitted parts become 0, so "12.1" loads as 12.1.0.
        int i = version.indexOf('.');
        if (i == -1) {
          majorVersion = Integer.valueOf(version);
          minorVersion = 0;
          revision = 0;
        } else {
          majorVersion = Integer.valueOf(version.substring(0, i));
          String substring = version.substring(i + 1);
          i = substring.indexOf('.');
          if (i == -1) {
            minorVersion = Integer.valueOf(substring);
            revision = 0;
          } else {
            minorVersion = Integer.valueOf(substring.substring(0, i));
            revision = Integer.valueOf(substring.substring(i + 1));
          }
        }
      } catch (FileNotFoundException e) {
        throw new RuntimeException(
            "Unable to locate " + graphName + " model version file: " + dataFile.getAbsolutePath(),
            e);
      } catch (IOException e) {
        throw new RuntimeException(
            "Unable to open " + graphName + " model version file: " + dataFile.getAbsolutePath(), e);
      }
    }
  }

  int getMajorVersion() {
    return majorVersion;
  }

  int getMinorVersion() {
    return minorVersion;
  }

  int getRevision() {
    return revision;
  }

  // Sets the file to the specified value
  void setVersion(int majorVersion, int minorVersion, int revision) {
    if (dataFile.exists()) {
      boolean ok = dataFile.delete();
      if (!ok) {
        throw new RuntimeException(
            "Unable to delete " + modelName + " version file: " + dataFile.getAbsolutePath());
      }
    }
    try (FileWriter fileWriter = new FileWriter(dataFile);
        PrintWriter writer = new PrintWriter(fileWriter);) {

      // Always writes all three parts, e.g. 18, 2, 0 becomes "18.2.0".
      String version = "" + majorVersion + "." + minorVersion + "." + revision;

      writer.println(version);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(
          "Unable to locate " + modelName + " model version file: " + dataFile.getAbsolutePath(),
          e);
    } catch (IOException e) {
      throw new RuntimeException(
          "Unable to open " + modelName + " model version file: " + dataFile.getAbsolutePath(), e);
    }
  }

  /**
   * @param desiredMajorVersion Version to check
   * @return true if the model requires an upgrade in order to be used.
   */
  boolean requiresUpgrade(int desiredMajorVersion, int desiredMinorVersion, int desiredRevision) {

    return ((getMajorVersion() < desiredMajorVersion)
        || (getMajorVersion() == desiredMajorVersion
            && (getMinorVersion() < desiredMinorVersion))
        || (getMajorVersion() == desiredMajorVersion
            && getMinorVersion() == desiredMinorVersion
            && getRevision() < desiredRevision));
  }

  /**
   * @return true if the version data file exists for this version.
   */
  boolean hasDataFile() {
    return dataFile.exists();
  }

  /** @return A human readable version of the version. */
  @Override
  public String toString() {
    return "" + getMajorVersion() + '.' + getMinorVersion() + '.' + getRevision();
  }
}
