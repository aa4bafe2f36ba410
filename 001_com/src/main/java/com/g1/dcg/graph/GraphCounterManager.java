package com.g1.dcg.graph;

import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.SerializedStore;

/**
 * Keeps per-model node and edge counts, both cached and in the database, keyed by model name.
 */
public interface GraphCounterManager {

   /**
    * Update the cached counts from GraphMetadataImpl object
    *
    * @param modelName
    * @param graphMetadata
    */
   void updateCounters(String modelName, GraphMetadataImpl graphMetadata);

   /**
    * Update the cached counts
    *
    * @param modelName
    * @param graphMetadata
    */
   void updateCashedCounters(String modelName, GraphMetadataImpl graphMetadata);

   /**
    * Update the database counts from GraphMetadataImpl object
    *
    * @param modelName
    * @param graphMetadata
    */
   void updateDatabaseCounters(String modelName, GraphMetadataImpl graphMetadata);

   /**
    * Get the counters from the graph metadata
    *
    * @param modelName
    * @param graphMetadata can be null
    */
   GraphCounts getCounters(String modelName, GraphMetadataImpl graphMetadata);

   /**
    * Lets the manager drop whatever it holds for the named model when that graph is closed.
    */
   void closeGraph(String modelName);

   /**
    * set serialized store for this model
    *
    * @param modelName
    */
   void setSerializedStore(String modelName, SerializedStore serializedStore);

   /**
    * Recomputes the counters for the model from the given metadata.
    */
   void refreshCounters(String modelName, GraphMetadataImpl graphMetadataImpl);
}
