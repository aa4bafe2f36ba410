/*
 * String constants shared by the audit code: query field names, the module name written with every
 * entry, object types, and the additional-data keys that metadata events fill and metadata queries
 * match on.
 */
package com.g1.dcg.graph.audit;

public class GraphAuditField
{
	public static final String MODULE = "module";
	public static final String MODULE_NAME = "Data Hub";
	public static final String OBJECT_ID = "objectId";
	public static final String OBJECT_TYPE = "objectType";

	public static final String MODEL = "Model";
	public static final String ENTITY = "Entity";
	public static final String RELATIONSHIP = "Relationship";
	public static final String PROPERTY = "Property";
	
	public static final String METADATA = "Metadata";
	public static final String METADATA_TYPE = "MetadataType";
	public static final String PROPERTY_TYPE = "PropertyType";
	public static final String PROPERTY_INDEX_TYPE = "IndexType";
	public static final String PARENT = "Parent";
	public static final String PARENT_TYPE = "ParentType";
}
