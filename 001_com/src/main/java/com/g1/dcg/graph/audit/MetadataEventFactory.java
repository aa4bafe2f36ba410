/*
 * Builds metadata audit events for one model, turning entity types, relationship labels and
 * property names into object ids through two IdGenerators. Type events carry the type's id.
 * Property events carry the property's id, plus the owning type's id as parent when a type or
 * label is given. Each method fixes its event name as Create, Update or Delete.
 */
package com.g1.dcg.graph.audit;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.security.IdGenerator;

public class MetadataEventFactory
{
	private final String modelName;
	private final IdGenerator entityIdGenerator;
	private final IdGenerator relationshipIdGenerator;
	
	public MetadataEventFactory(String modelName)
	{
		this.modelName = modelName;
		// Entity and relationship names go through separate generators, both built from this model
		// name.
		this.entityIdGenerator = IdGenerator.newEntityIdGenerator(modelName);
		this.relationshipIdGenerator = IdGenerator.newRelationshipIdGenerator(modelName);
	}

	public MetadataEvent newCreateEntityEvent(String type)
	{
		// The object id is the type's id from the entity generator; the event adds nothing beyond
		// model and metadata type.
		return new EntityMetadataEvent(modelName, entityIdGenerator.getTypeId(type), "Create");
	}

	public MetadataEvent newUpdateEntityEvent(String type)
	{
		return new EntityMetadataEvent(modelName, entityIdGenerator.getTypeId(type), "Update");
	}

	public MetadataEvent newDeleteEntityEvent(String type)
	{
		return new EntityMetadataEvent(modelName, entityIdGenerator.getTypeId(type), "Delete");
	}
	
	public MetadataEvent newCreateRelationshipEvent(String label)
	{
		// Relationship labels are turned into ids by the relationship generator in the same way.
		return new RelationshipMetadataEvent(modelName, relationshipIdGenerator.getTypeId(label), "Create");
	}

	public MetadataEvent newUpdateRelationshipEvent(String label)
	{
		return new RelationshipMetadataEvent(modelName, relationshipIdGenerator.getTypeId(label), "Update");
	}

	public MetadataEvent newDeleteRelationshipEvent(String label)
	{
		return new RelationshipMetadataEvent(modelName, relationshipIdGenerator.getTypeId(label), "Delete");
	}

	public MetadataEvent newEntityCreatePropertyEvent(String type, String propertyName, String valueType, PropertyIndexType indexType)
	{
		// The object id is the property's id. The value type, the owning type's id as parent and
		// the index type are passed on; IndexType is written only when non-null.
		return new EntityPropertyMetadataEvent(
				modelName, entityIdGenerator.getPropertyId(propertyName), "Create", valueType, entityIdGenerator.getTypeId(type), 
				indexType);
	}

	public MetadataEvent newEntityUpdatePropertyEvent(String propertyName, String valueType, PropertyIndexType indexType)
	{
		// Update takes no type, so the parent is null.
		return new EntityPropertyMetadataEvent(
				modelName, entityIdGenerator.getPropertyId(propertyName), "Update", valueType, null, indexType);
	}

	public MetadataEvent newEntityDeletePropertyEvent(String type, String propertyName)
	{
		// Delete passes null value and index types, leaving only the property id and parent.
		return new EntityPropertyMetadataEvent(
				modelName, entityIdGenerator.getPropertyId(propertyName), "Delete", null, entityIdGenerator.getTypeId(type), null);
	}

	public MetadataEvent newRelationshipCreatePropertyEvent(String label, String propertyName, String valueType)
	{
		// Relationship property events take no index type.
		return new RelationshipPropertyMetadataEvent(
				modelName, relationshipIdGenerator.getPropertyId(propertyName), "Create", valueType, relationshipIdGenerator.getTypeId(label));
	}

	public MetadataEvent newRelationshipUpdatePropertyEvent(String propertyName, String valueType)
	{
		return new RelationshipPropertyMetadataEvent(
				modelName, relationshipIdGenerator.getPropertyId(propertyName), "Update", valueType, null);
	}

	public MetadataEvent newRelationshipDeletePropertyEvent(String label, String propertyName)
	{
		return new RelationshipPropertyMetadataEvent(
				modelName, relationshipIdGenerator.getPropertyId(propertyName), "Delete", null, relationshipIdGenerator.getTypeId(label));
	}
}
