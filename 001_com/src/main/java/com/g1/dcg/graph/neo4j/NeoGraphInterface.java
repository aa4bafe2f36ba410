/*
 * Extends Graph with Neo4j-specific access. The default getNeoGraphInterface returns the object
 * itself, so code holding such a Graph reaches these methods through it. The nested factory makes
 * relationship types from plain names.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;

/**
 * A {@link Graph} backed by Neo4j, giving access to the native graph database.
 * <p>
 * The native graph can be reached through this interface,
 * e.g. {@code ((NeoGraphInterface) graph).getNativeGraph()}.
 */
public interface NeoGraphInterface extends Graph {
  
  @Override
  default public NeoGraphInterface getNeoGraphInterface() {
    return this;
  }
  
  
  @Override
  GraphDatabaseService getNativeGraph();

  Integer getOnlineBackupPort();
  
  CloseableIterable<Node> getAllNodesInTx();
  
  @SuppressWarnings("javadoc")
  public static class RelationshipFactory {
    /**
     * Equality and hash depend only on the name, so two types created here for one name are equal
     * and act as the same key in hash sets; the name is also the toString.
     */
    public static RelationshipType newRelationshipType(String relationship) {
      return new RelationshipType() {
        @Override
        public String name() {
          return relationship;
        }

        @Override
        public int hashCode() {
          return relationship.hashCode();
        }

        @Override
        public boolean equals(Object o) {
          if (!(o instanceof RelationshipType)) return false;
          RelationshipType r = (RelationshipType) o;
          return relationship.equals(r.name());
        }

        @Override
        public String toString() {
          return relationship;
        }
      };
    }
  }

  String getLastTxIds();  
  
  NodeInterface toNodeInterface(Node node);
}
