/*
 * Represents a virtual graph edge between two nodes, built from a label and the subject and object
 * nodes rather than from stored data. newEdge derives the edge id from those parts. getProperty
 * answers a few reserved "_stp_" keys directly and defers all other keys to the attribute map, and
 * isPermitted checks read rights on a property through the model security.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;

class FederatedEdge extends DcgEdge implements EdgeInterface {

   private final static long serialVersionUID = -4756125304765188993L;
   private final GraphSecurity modelSecurity;
   private final IdGenerator edgeIdGenerator;

   private FederatedEdge(final GraphSecurity modelSecurity, final IdGenerator edgeIdGenerator, final String id) {
      super(id);
      this.modelSecurity = modelSecurity;
      this.edgeIdGenerator = edgeIdGenerator;
   }

   public static FederatedEdge newEdge(final GraphSecurity modelSecurity, final IdGenerator edgeIdGenerator,
                                       final NodeInterface subject, final String label,
                                       final NodeInterface objectType) {
      // The edge's stpId is the bare label, while the id also encodes both endpoints, e.g. label
      // "owns" between stpIds "Table:A" and "Column:B" gives id "owns:Table:A_Column:B".
      final String stp_id = label;
      final String id = stp_id + ':' + subject.getStpId() + '_' + objectType.getStpId();
      final FederatedEdge federatedEdge = new FederatedEdge(modelSecurity, edgeIdGenerator, id);
      federatedEdge.label = label;
      federatedEdge.subject = subject;
      federatedEdge.object = objectType;
      federatedEdge.stpId = stp_id;
      return federatedEdge;
   }

   @Override
   public boolean isVirtual() {
      return true;
   }

   @Override
   public Object get(final String key) {
      return getProperty(key);
   }

   @Override
   public Object getProperty(final String key) {
      if (key.startsWith("_stp_")) {
         // Only _stp_id and _stp_label are computed here; other reserved keys fall through to the
         // attributes like ordinary keys.
         switch (key) {
            case "_stp_id":
               return getStpId();
            case "_stp_label":
               return label;
            default:
               return attributes().get(key);
         }
      }
      return attributes().get(key);
   }

   boolean isPermitted(final String label, final String propKey) {
      // With no model security every property is readable; otherwise read rights are needed on
      // both the general property id and the label-specific one, and the id generator is consulted
      // only in that case.
      return modelSecurity == null || modelSecurity.hasRead(edgeIdGenerator.getPropertyId(propKey))
              && modelSecurity.hasRead(edgeIdGenerator.getTypePropertyId(label, propKey));
   }
}
