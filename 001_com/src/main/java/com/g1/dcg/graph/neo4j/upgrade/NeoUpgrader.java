package com.g1.dcg.graph.neo4j.upgrade;

/**
 * Interface for classes wishing to upgrade neo4j-stored models.
 */
public interface NeoUpgrader {

  /**
   * @throws NeoUpgradeException If the upgrade process fails.
   */
  void upgrade() throws NeoUpgradeException;
}
