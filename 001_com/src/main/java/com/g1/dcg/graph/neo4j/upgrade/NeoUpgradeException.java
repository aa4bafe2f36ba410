/*
 * Upgrade failure type that extends GraphException and can record, as an UPGRADE_LOCATION, which
 * upgrade step raised it. checkAndTryUpdate catches it from the 12.2 upgrader so that version.data
 * stays unchanged.
 */
package com.g1.dcg.graph.neo4j.upgrade;

import com.g1.dcg.graph.GraphException;

public class NeoUpgradeException extends GraphException {
  public static enum UPGRADE_LOCATION {
    UPGRADE_110, UPGRADE_122, UPGRADE_123, UNKNOWN
  }

  /**
   * Stays UNKNOWN for every constructor except the one taking a location, so isUpgrade123Failure
   * is true only when UPGRADE_123 was passed explicitly.
   */
  private UPGRADE_LOCATION upgradeLocation = UPGRADE_LOCATION.UNKNOWN;

  public NeoUpgradeException() {
    super();
  }

  public NeoUpgradeException(String message) {
    super(message);
  }

  public NeoUpgradeException(String message, Throwable cause) {
    super(message, cause);
  }

  public NeoUpgradeException(Throwable cause) {
    super(cause);
  }

  public NeoUpgradeException(Throwable cause, UPGRADE_LOCATION upgradeLocation) {
    super(cause);
    this.upgradeLocation = upgradeLocation;
  }

  public UPGRADE_LOCATION getUpgradeLocation() {
    return upgradeLocation;
  }

  public boolean isUpgrade123Failure() {
    return upgradeLocation == UPGRADE_LOCATION.UPGRADE_123;
  }
}
