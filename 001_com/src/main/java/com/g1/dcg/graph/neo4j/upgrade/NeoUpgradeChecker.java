/*
 * Decides whether a neo4j-backed model on disk needs upgrading and runs the steps it needs. The
 * stored version comes from a version.data file read through ModelVersion, which gives 9.3.0 when
 * the file is absent, and is compared with the target 18.2.0. getPreUpgradeStatus turns that
 * comparison and the configured default schema index provider into an UpgradeStatus.
 * checkAndTryUpdate builds that status and runs an indexed-property size check for
 * lucene+native-2.0. It then runs the 12.1 and 12.2 upgraders the status allows, advances
 * version.data only on success, and writes the status as JSON. An upgrade.failed marker file is
 * cleared at the start of each check and set again when the size check fails.
 */
package com.g1.dcg.graph.neo4j.upgrade;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.upgrade.v12_1.NeoGraph12_1;
import com.g1.dcg.graph.neo4j.upgrade.v12_2.NeoUpgrader12_2;
import com.g1.dcg.graph.neo4j.util.ConstraintDefinitionImpl;
import com.g1.dcg.graph.neo4j.util.IndexDefinitionImpl;
import com.g1.dcg.graph.neo4j.util.RecreateIndexes;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.util.SemaphoreFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;

public class NeoUpgradeChecker {

  /**
   * Marker file in the model directory. checkAndTryUpdate releases it before any check and
   * acquires it again only after a failed lucene+native-2.0 size check.
   */
  public static final String UPGRADE_FAILED_FILE_NAME = "upgrade.failed";
  public static final String INDEXED_PROPERTY_EXCEEDS_MAX_FOR_LUCENENATIVE20_INDEX
          = "The indexed property exceeds maximum length 4039 for lucene+native-2.0 indexes";
  public static final String INDEXED_PROPERTY_SIZE_CHECK_FOR_LUCENENATIVE20_PASSED_FOR_MODEL
          = "The indexed property size check for lucene_native-2.0 indexes passed for model";
  public static final String INDEXED_PROPERTY_SIZE_CHECK_FOR_LUCENENATIVE20_FAILED_FOR_MODEL
          = "The indexed property size check for lucene_native-2.0 indexes failed for model";
  /**
   * File under the model path that receives the serialized UpgradeStatus after any run that found
   * an upgrade required.
   */
  public static final String UPGRADE_STATUS = "upgrade.status";

  /**
   * Result of the pre-upgrade assessment. checkAndTryUpdate later fills in the size-check outcome,
   * the pass flag and the constraint and index lists from the 12.2 upgrade, and its public getters
   * are what the JSON serializer reads.
   */
  public static class UpgradeStatus {
    private final boolean isInvalid;
    private final String invalidMessage;
    private final boolean doUpgrade12_1;
    private final boolean doUpgrade12_2;
    private final String indexProvider;
    private final boolean usesLegacyindex;
    private final boolean toLucenePlusNative20;
    private final boolean toLucenePlusNative10;
    /**
     * Defaults to true, so a status whose size check never ran does not block shouldDo12_1 or
     * shouldDo12_2.
     */
    private boolean indexedPropertySizeCheckForLuceneNative20Passed = true;
    private boolean indexedPropertySizeCheckForLuceneNative20WasRun = false;
    private boolean passed = false;
    private List<ConstraintDefinitionImpl> constraints;
    private List<IndexDefinitionImpl> indexes;

    private UpgradeStatus(boolean isInvalid,
                          String invalidMessage,
                          boolean do121,
                          boolean do122,
                          boolean upgradeAllowed,
                          String indexProvider) {
      this.isInvalid = isInvalid;
      this.doUpgrade12_1 = do121;
      this.doUpgrade12_2 = do122;
      this.invalidMessage = invalidMessage;
      this.indexProvider = indexProvider;
      // Mirrors do121: a model still needing the 12.1 step is treated as using legacy indexes, and
      // that flag is passed to the size check.
      this.usesLegacyindex = do121;
      // Exactly one target flag is set. The provider lucene+native-2.0 selects the 2.0 target; any
      // other provider, including null when the configuration could not be read, selects the other
      // target.
      if (indexProvider != null && indexProvider.equals("lucene+native-2.0")) {
        this.toLucenePlusNative20 = true;
        this.toLucenePlusNative10 = false;
      } else {
        this.toLucenePlusNative20 = false;
        this.toLucenePlusNative10 = true;
      }
    }

    public boolean shouldDo12_1() {
      // Because the constructor sets exactly one target flag, this reduces to three conditions:
      // the status is valid, 12.1 is needed, and the size check has not failed. For example, a
      // 12.1.0 model whose lucene+native-2.0 check failed returns false.
      return !isInvalid
              && (toLucenePlusNative10 || toLucenePlusNative20)
              && doUpgrade12_1
              && ((indexedPropertySizeCheckForLuceneNative20Passed && toLucenePlusNative20)
              || (indexedPropertySizeCheckForLuceneNative20Passed && toLucenePlusNative10));
    }

    public boolean shouldDo12_2() {
      // Same rule as shouldDo12_1 but keyed on the 12.2 flag, so a valid 12.2.x model with no
      // failed check returns true.
      return !isInvalid
              && (toLucenePlusNative10 || toLucenePlusNative20)
              && doUpgrade12_2
              && ((indexedPropertySizeCheckForLuceneNative20Passed && toLucenePlusNative20)
              || (indexedPropertySizeCheckForLuceneNative20Passed && toLucenePlusNative10));
    }

    public boolean isDoUpgrade12_1() {
      return doUpgrade12_1;
    }

    public boolean isDoUpgrade12_2() {
      return doUpgrade12_2;
    }

    public boolean isInvalid() {
      return isInvalid;
    }

    @JsonGetter
    public String getIndexProvider() {
      return indexProvider;
    }

    public boolean isUsesLegacyindex() {
      return usesLegacyindex;
    }

    public boolean isToLucenePlusNative20() {
      return toLucenePlusNative20;
    }

    public boolean isToLucenePlusNative10() {
      return toLucenePlusNative10;
    }

    public boolean isindexedPropertySizeCheckForLuceneNative20CheckPassed() {
      return indexedPropertySizeCheckForLuceneNative20Passed;
    }

    public boolean isindexedPropertySizeCheckForLuceneNative20WasRun() {
      return indexedPropertySizeCheckForLuceneNative20WasRun;
    }

    public boolean isPassed() {
      return passed;
    }

    public int getCreatedConstraintCount() {
      // Counts only constraints the 12.2 upgrader reports as created; returns 0 when that upgrade
      // did not run and the list was never set.
      if (constraints == null) {
        return 0;
      }

      return (int) constraints.stream().filter(c -> c.isCreated()).count();
    }

    public int getCreatedIndexCount() {
      // Same counting rule as for constraints, applied to the index list from the 12.2 upgrader.
      if (indexes == null) {
        return 0;
      }

      return (int) indexes.stream().filter(c -> c.isCreated()).count();
    }

    public List<ConstraintDefinitionImpl> getConstraints() {
      return constraints;
    }

    public List<IndexDefinitionImpl> getIndexes() {
      return indexes;
    }

    public void setIndexedPropertySizeCheckForLuceneNative20CheckPassed(
            boolean indexedPropertySizeCheckForLuceneNative20CheckPassed) {
      this.indexedPropertySizeCheckForLuceneNative20Passed = indexedPropertySizeCheckForLuceneNative20CheckPassed;
    }

    public void setIndexedPropertySizeCheckForLuceneNative20WasRun(
            boolean indexedPropertySizeCheckForLuceneNative20WasRun) {
      this.indexedPropertySizeCheckForLuceneNative20WasRun = indexedPropertySizeCheckForLuceneNative20WasRun;
    }

    public void setPassed(boolean passed) {
      this.passed = passed;
    }

    public void setConstraints(List<ConstraintDefinitionImpl> constraints) {
      this.constraints = constraints;
    }

    public void setIndexes(List<IndexDefinitionImpl> indexes) {
      this.indexes = indexes;
    }
  }

  private static final Log log = LogFactory.getLog(NeoUpgradeChecker.class);
  /**
   * Target version 18.2.0. A stored version below it, compared by major, then minor, then
   * revision, counts as requiring upgrade.
   */
  public static final int MODEL_MAJOR_VERSION = 18;
  public static final int MODEL_MINOR_VERSION = 2;
  public static final int MODEL_REVISION = 0;

  /**
   * Builds the status without writing anything to disk. The invalid flag and message are set only
   * when an upgrade is required, and a later rule overwrites the message set by an earlier one.
   */
  public static UpgradeStatus getPreUpgradeStatus(NeoGraphInterface graph,
                                                  String modelName,
                                                  String modelPath,
                                                  boolean upgradeAllowed) {
    // Reads version.data from modelPath; when the file is missing the version stays at 9.3.0.
    ModelVersion modelVersion = new ModelVersion(new File(modelPath), modelName);

    boolean invalid = false;
    String invalidMessage = null;
    boolean do121 = false;
    boolean do122 = false;
    String providerName = null;

    // Any failure reading the configuration is logged and leaves providerName null.
    try {
      providerName = graph.getConfiguration()
              .getProperties()
              .getProperty("dbms.index.default_schema_provider");
    } catch (Exception e) {
      log.error("exception getting config for " + modelName, e);
    }

    if (modelVersion.requiresUpgrade(
            NeoUpgradeChecker.MODEL_MAJOR_VERSION,
            NeoUpgradeChecker.MODEL_MINOR_VERSION,
            NeoUpgradeChecker.MODEL_REVISION)) {
      // HA_MODE only marks the status invalid here, while checkAndTryUpdate throws for the same
      // case.
      if (GraphEngineFactory.HA_MODE) {
        invalid = true;
        invalidMessage = "Cannot upgrade model in High-Availability mode. Please refer to documentation.";
      }
      // A model without a version file reads as 9.3.0, so it lands here and is marked invalid.
      if (modelVersion.getMajorVersion() <= 9) {
        invalid = true;
        invalidMessage = "Cannot upgrade versions prior to 10.0";
      }
      // This version requires upgrade to 12.1
      if (modelVersion.getMajorVersion() < 12
              || (modelVersion.getMajorVersion() == 12 && modelVersion.getMinorVersion() < 1)
              || (modelVersion.getMajorVersion() == 12
              && modelVersion.getMinorVersion() == 1
              && modelVersion.getRevision() == 0)) {
        // 12.1 is needed for any version up to and including 12.1.0. For example, 11.4.2 and
        // 12.1.0 set do121, but 12.1.1 does not.
        do121 = true;
      }
      // This version requires upgrade to 12.2
      if ((modelVersion.getMajorVersion() < 12)
              || (modelVersion.getMajorVersion() == 12 && modelVersion.getMinorVersion() <= 2)) {
        // 12.2 is needed for anything below 13.0. For example, 12.2.7 sets do122 but not do121,
        // while 13.0.0 sets neither even though it still requires upgrade to 18.2.0.
        do122 = true;
      }
    }

    return new NeoUpgradeChecker.UpgradeStatus(invalid,
            invalidMessage,
            do121,
            do122,
            upgradeAllowed,
            providerName);
  }

  public static void setNewModelVersion(File path, String modelName) {
    // Writes 18.2.0 to version.data under path, replacing any existing file and creating the
    // directory (one level) if it is absent. Write failures surface as a RuntimeException.
    new ModelVersion(path,
            modelName,
            NeoUpgradeChecker.MODEL_MAJOR_VERSION,
            NeoUpgradeChecker.MODEL_MINOR_VERSION,
            NeoUpgradeChecker.MODEL_REVISION);
  }

  public static boolean requiresUpgrade(String modelName, File modelPath) {

    // Reads the stored version again on every call. Returns true for any version below 18.2.0,
    // including the 9.3.0 default when no file exists.
    ModelVersion modelVersion = new ModelVersion(modelPath, modelName);

    return modelVersion.requiresUpgrade(
            NeoUpgradeChecker.MODEL_MAJOR_VERSION,
            NeoUpgradeChecker.MODEL_MINOR_VERSION,
            NeoUpgradeChecker.MODEL_REVISION);
  }

  public static boolean hasDataFile(String modelName, String modelPath) {
    // Tests only whether version.data exists. Building ModelVersion also parses the file when it
    // is present, so a first line that is not numeric throws here.
    ModelVersion modelVersion = new ModelVersion(new File(modelPath), modelName);
    return modelVersion.hasDataFile();
  }
  /**
   * Checks if an upgrade is required and then upgrades the store as required.
   *
   * @param modelName Name of the graph model, used for logging.
   * @param upgradeAllowed Does the store allow upgrades to occur
   */
  public static void checkAndTryUpdate(NeoGraphInterface graph,
                                       String modelName,
                                       String modelPath,
                                       NamedQueryProvider namedQueryProvider,
                                       boolean upgradeAllowed) {

    // The status is built before anything changes, so its flags reflect the version on disk at
    // entry.
    NeoUpgradeChecker.UpgradeStatus status = getPreUpgradeStatus(graph,
            modelName,
            modelPath,
            upgradeAllowed);

    // first remove failure marker file
    SemaphoreFile f = new SemaphoreFile(new File(modelPath),
            NeoUpgradeChecker.UPGRADE_FAILED_FILE_NAME);
    // Clears any marker left by an earlier call, so the marker remains after this call only if
    // this call's size check fails.
    f.releaseQuietly();

    boolean indexedPropertySizeCheckForLuceneNative20Passed = true;
    boolean indexedPropertySizeCheckForLuceneNative20WasRun = false;

    NeoUpgradeException neoUpgradeException = null;

    Collection<String> badPropertyList = new ArrayList<String>();

    // The size check runs only when some upgrade step is pending and the provider is exactly
    // lucene+native-2.0. Otherwise it counts as passed and not run.
    if ((status.isDoUpgrade12_1() || status.isDoUpgrade12_2())
            && "lucene+native-2.0".equals(status.getIndexProvider())) {
      // Throws GraphException before the check if upgrades are not allowed.
      NeoUpgradeChecker.checkAllowUpgrade(modelName, upgradeAllowed);

      // Offending properties are appended to badPropertyList so they can be logged below.
      indexedPropertySizeCheckForLuceneNative20Passed = RecreateIndexes.indexedPropertySizeCheckForLuceneNative20(
              graph.getNeoGraphInterface(),
              modelName,
              status.getIndexProvider(),
              status.isUsesLegacyindex(),
              badPropertyList);
      indexedPropertySizeCheckForLuceneNative20WasRun = true;
    }
    // Stored in the status before shouldDo12_1 and shouldDo12_2 are consulted, because both depend
    // on the passed flag.
    status.setIndexedPropertySizeCheckForLuceneNative20CheckPassed(indexedPropertySizeCheckForLuceneNative20Passed);
    status.setIndexedPropertySizeCheckForLuceneNative20WasRun(indexedPropertySizeCheckForLuceneNative20WasRun);

    // A failed check logs each bad property, flags the graph and acquires the marker, but does not
    // return; the version handling below still runs.
    if (indexedPropertySizeCheckForLuceneNative20WasRun & !indexedPropertySizeCheckForLuceneNative20Passed) {
      log.error(INDEXED_PROPERTY_SIZE_CHECK_FOR_LUCENENATIVE20_FAILED_FOR_MODEL + " " + modelName);

      badPropertyList.stream().forEach(x ->
              log.error(INDEXED_PROPERTY_SIZE_CHECK_FOR_LUCENENATIVE20_FAILED_FOR_MODEL + " " + x));
      graph.setUpgradeToLuceneNative20Failed();
      f = new SemaphoreFile(new File(modelPath),
              NeoUpgradeChecker.UPGRADE_FAILED_FILE_NAME);

      f.acquireQuietly();

    } else if (indexedPropertySizeCheckForLuceneNative20WasRun & indexedPropertySizeCheckForLuceneNative20Passed) {
      log.info(INDEXED_PROPERTY_SIZE_CHECK_FOR_LUCENENATIVE20_PASSED_FOR_MODEL + " " + modelName);
    }

    // Re-reads version.data. Nothing has written it since getPreUpgradeStatus, so it matches the
    // version the status was built from.
    ModelVersion modelVersion = new ModelVersion(new File(modelPath), modelName);

    if (modelVersion.requiresUpgrade(NeoUpgradeChecker.MODEL_MAJOR_VERSION,
            NeoUpgradeChecker.MODEL_MINOR_VERSION,
            NeoUpgradeChecker.MODEL_REVISION)) {
      // Unlike getPreUpgradeStatus, which only marks these cases invalid, this code throws. Any
      // version below 11.0, including the 9.3.0 default for a missing file, is rejected.
      if (GraphEngineFactory.HA_MODE) {
        throw new GraphException("Cannot upgrade model in High-Availability mode. Please refer to documentation.");
      }
      if (modelVersion.getMajorVersion() < 11) {
        throw new IllegalStateException("Cannot upgrade versions prior to 11.0");
      }
      // This version requires upgrade to 12.1
      if (status.shouldDo12_1()) {
        // Throws GraphException when upgrades are disallowed; otherwise NeoGraph12_1 upgrades the
        // graph in place.
        NeoUpgradeChecker.checkAllowUpgrade(modelName, upgradeAllowed);
        if (indexedPropertySizeCheckForLuceneNative20WasRun && !(indexedPropertySizeCheckForLuceneNative20WasRun
                && indexedPropertySizeCheckForLuceneNative20Passed)) {
          log.warn(
                  "upgrade 12.1 will not be performed."
                          + "The indexed property size check for lucene_native-2.0 indexes failed for model "
                          + modelName);

        } else {
          log.warn("upgrade 12.1. Upgrading legacy indexes to labels and schema " + "indexes: " + modelName);
          new NeoGraph12_1(graph).upgrade();
          log.warn("upgrade 12.1 completed for model " + modelName);
        }
      }

      // This version requires upgrade to 12.2
      if (status.shouldDo12_2()) {
        NeoUpgradeChecker.checkAllowUpgrade(modelName, upgradeAllowed);
        log.warn("upgrade 12.2. " + "Upgrading to latest indexes for model " + modelName);
        try {
          if (indexedPropertySizeCheckForLuceneNative20WasRun && !(indexedPropertySizeCheckForLuceneNative20WasRun
              && indexedPropertySizeCheckForLuceneNative20Passed)) {
            log.warn(
                    "upgrade 12.2 will not be performed."
                            + "The indexed property size check for lucene_native-2.0 indexes failed for model "
                            + modelName);

          } else {
            // Constraints are checked by the 12.2 upgrader only when the size check did not run.
            // Since 12.2 is pending here, that happens exactly when the provider is not
            // lucene+native-2.0.
            boolean checkConstraints = !indexedPropertySizeCheckForLuceneNative20WasRun;
            NeoUpgrader12_2 up = new NeoUpgrader12_2(graph, status.getIndexProvider(), checkConstraints);
            up.upgrade();
            log.warn("upgrade 12.2 completed for model " + modelName);
            // These lists feed the created-constraint and created-index counts in the status file.
            status.setConstraints(up.getConstraints());
            status.setIndexes(up.getIndexes());
          }
        } catch (NeoUpgradeException ex) {
          // Only NeoUpgradeException is captured, which keeps version.data at its old value. Any
          // other exception from the upgraders propagates and skips the status file.
          neoUpgradeException = ex;
        }
      }
      // version.data advances to 18.2.0 only when no upgrade exception occurred and the size check
      // did not fail. A 13.x model with no pending steps also reaches here and is simply
      // restamped.
      if (neoUpgradeException == null) {
        if (indexedPropertySizeCheckForLuceneNative20WasRun && !indexedPropertySizeCheckForLuceneNative20Passed) {
          log.warn(INDEXED_PROPERTY_SIZE_CHECK_FOR_LUCENENATIVE20_FAILED_FOR_MODEL
                  + " " + modelName
                  + ". The version.data file will not be updated.");
        } else {
          modelVersion.setVersion(NeoUpgradeChecker.MODEL_MAJOR_VERSION,
                  NeoUpgradeChecker.MODEL_MINOR_VERSION,
                  NeoUpgradeChecker.MODEL_REVISION);
          status.setPassed(true);
          log.info("the version.data file was updated for model " + modelName);
        }
      } else {
        log.warn("model failed upgrade. version file will not be updated");
        status.setPassed(false);
      }
      ObjectMapper mapper = new ObjectMapper();
      // With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties produces output
      // instead of an exception. Errors while writing are logged and not rethrown.
      mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS,
              false);
      try {
        // write status file
        String json = mapper.writeValueAsString(status);
        File upgradeStatusFile = new File(modelPath, UPGRADE_STATUS);
        // Overwrites any status file left by an earlier run.
        FileUtils.writeStringToFile(upgradeStatusFile, json);
      } catch (Exception ex) {
        log.error("exception writing upgrade status file", ex);
      }
    }
  }

  /**
   * Throws GraphException naming the neo4j allow_store_upgrade setting when upgrades are not
   * enabled, and returns silently otherwise.
   */
  private static void checkAllowUpgrade(String modelName, boolean upgradeEnabled) {
    if (!upgradeEnabled) {
      throw new GraphException("Model " + modelName + " requires upgrade. Must set "
              + GraphDatabaseSettings.allow_store_upgrade.name()
              + " to true in neo4j.properties file.");
    }
  }
}
