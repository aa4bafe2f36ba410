/*
 * Builds security ids for one graph and one container kind, entity or relationship, by joining the
 * graph name, a bracketed kind and a type or property name. For graph "G" with entities, the base
 * is "G[Entity]." and getTypeId("Person") gives "G[Entity].Person".
 */
package com.g1.dcg.graph.security;

public class IdGenerator {
    private static final String PROPERTIES   = "Properties";
    private static final String ENTITY       = "Entity";
    private static final String RELATIONSHIP = "Relationship";

    private final String graphName;
    private final String containerType;
    private final String idBase;

    private IdGenerator(String graphName, String containerType) {
        this.graphName = graphName;
        this.containerType = containerType;
        idBase = graphName + "[" + containerType + "].";
    }

    public static IdGenerator newEntityIdGenerator(String graphName) {
        return new IdGenerator(graphName, ENTITY);
    }

    public static IdGenerator newRelationshipIdGenerator(String graphName) {
        return new IdGenerator(graphName, RELATIONSHIP);
    }

    public String getTypeId(String type) {
        return idBase + type;
    }

    public String getPropertyId(String propertyType) {
        // Adds "Property" to the kind instead of using the shared base, so getPropertyId("name")
        // gives "G[EntityProperty].name".
        return graphName + "[" + containerType + "Property]." + propertyType;
    }

    public String getPropertiesId() {
        return graphName + "[" + containerType + PROPERTIES + "]";
    }

    public String getTypePropertiesId(String type) {
        return idBase + type + "[" + PROPERTIES + "]";
    }

    /**
     * Example: getTypePropertyId("Person", "name") gives "G[Entity].Person[Properties].name";
     * getTypePropertiesId("Person") stops before ".name".
     */
    public String getTypePropertyId(String type, String propertyType) {
        return idBase + type + "[" + PROPERTIES + "]." + propertyType;
    }
}
