/*
 * Builds two fixed sample graphs and, for each, the metadata operations that declare its node
 * types, edge types and properties. populateGraph creates office and person nodes through
 * newOfficeNode and newPersonNode, then links them through helpers built on addRelation;
 * getMetadataOperations describes the same types and property names. createTinkerGraph and
 * getTinkerMetadataOperations form the second pair: a small vertex graph whose edges carry id and
 * weight properties. Every node and edge is added straight to the given Graph, and each edge links
 * nodes already added earlier in the same call.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A set of utility methods used to generate a sample graph.
 *
 */
public class SampleDataGenerator {
	/**
	 * The method of adding sample data to a graph.
	 * @param g a graph.
	 * @return the input graph that was populated.
	 */
	public static Graph populateGraph(Graph g) {
		DcgNode lanNode = newOfficeNode(g, "East Office", "10.000000", "-20.000000"); // Latitude and Longitude by address
		DcgNode ausNode = newOfficeNode(g, "South Office", "11.000000", "-21.000000");
		DcgNode bouNode = newOfficeNode(g, "West Office", "12.000000", "-22.000000");

		// Each person is added before its OfficeLocation edge is made, so the office nodes above
		// have to exist first. A null title leaves out the JobTitle property, as for kcNode.
		DcgNode pjNode = newPersonNode(g, "Alan Pierce", PSE_TITLE, lanNode);
		DcgNode rgNode = newPersonNode(g, "Nora Quill", PSE_TITLE, ausNode);
		DcgNode bdNode = newPersonNode(g, "Ivan Marsh", MANAGER_TITLE, lanNode);
		DcgNode bcNode = newPersonNode(g, "Olga Trent", MANAGER_TITLE, ausNode);
		DcgNode kcNode = newPersonNode(g, "Hugo Lind", null, bouNode);
		DcgNode ldNode = newPersonNode(g, "Dana Voss", SE_TITLE, lanNode);
		DcgNode bwNode = newPersonNode(g, "Felix Hart", PSE_TITLE, lanNode);
		DcgNode rcNode = newPersonNode(g, "Mira Stone", PSE_TITLE, ausNode);
		DcgNode awNode = newPersonNode(g, "Tessa Cove", SE_TITLE, ausNode);

		// not at an office
		DcgNode ssNode = newPersonNode(g, "Omar Field", SSE_TITLE, null);

		// relationships
		addBiRelation(g, ASSOCIATE, pjNode, rgNode);
		addBiRelation(g, ASSOCIATE, pjNode, ldNode);
		addBiRelation(g, ASSOCIATE, pjNode, bwNode);
		addBiRelation(g, ASSOCIATE, pjNode, rcNode);

		addBiRelation(g, ASSOCIATE, rgNode, rcNode);
		addBiRelation(g, ASSOCIATE, rgNode, awNode);
		addBiRelation(g, ASSOCIATE, awNode, rcNode);

		// ssNode has no office edge but still joins the network through this two-way association.
		addBiRelation(g, ASSOCIATE, pjNode, ssNode);

		// Management edges go one way only, from manager to managed, with Type Manages. kcNode
		// manages both managers, which puts it at the top of the hierarchy.
		addManagementRelation(g, bdNode, pjNode);
		addManagementRelation(g, bdNode, ldNode);
		addManagementRelation(g, bcNode, rgNode);
		addManagementRelation(g, bcNode, rcNode);
		addManagementRelation(g, bcNode, awNode);
		addManagementRelation(g, bcNode, ssNode);
		addManagementRelation(g, kcNode, bdNode);
		addManagementRelation(g, kcNode, bcNode);

		// Dates are plain strings, copied unchanged onto both edges that addHistoricRelation
		// creates.
		addHistoricRelation(g, pjNode, ssNode, "4/1/2001", "8/1/2004");
		addHistoricRelation(g, pjNode, ldNode, "12/1/2000", "8/1/2004");

		return g;
	}

	/**
	 * Adds the same relationship in both directions, giving two edges with subject and object
	 * swapped, for example pjNode to rgNode and rgNode to pjNode.
	 */
	public static void addBiRelation(Graph g, String relationship, DcgNode nodeA, DcgNode nodeB) {
		addRelation(g, relationship, nodeA, nodeB);
		addRelation(g, relationship, nodeB, nodeA);
	}

	/**
	 * Builds the node from the office type and name, and also stores the type in the Type property
	 * so it can be read like any other property.
	 */
	private static DcgNode newOfficeNode(Graph g, String officeName, String latitude, String longitude) {
		DcgNode dcgNode = DcgNode.newNode(OFFICE, officeName);
		dcgNode.put(TYPE, OFFICE);
		dcgNode.put(LATITUDE, latitude);
		dcgNode.put(LONGITUDE, longitude);
		g.addNode(dcgNode);
		return dcgNode;
	}

	/**
	 * Returns the node after adding it. When officeNode is non-null, it also adds an
	 * OfficeLocation edge from the person to that office.
	 */
	public static DcgNode newPersonNode(Graph g, String personName, String title, DcgNode officeNode) {
		DcgNode dcgNode = DcgNode.newNode(PERSON, personName);
		dcgNode.put(TYPE, PERSON);
		if (title != null) {
			dcgNode.put(TITLE, title);
		}
		g.addNode(dcgNode);

		if (officeNode != null) {
			addRelation(g, OFFICE_LOCATION, dcgNode, officeNode);
		}

		return dcgNode;
	}

	/**
	 * Adds a pair of FormerRelationship edges: manager to managed with Type Manages, and managed
	 * to manager with Type ManagedBy. Both edges carry the same StartDate and EndDate.
	 */
	public static void addHistoricRelation(Graph g, DcgNode manager, DcgNode managed, String start, String end) {
		DcgEdge dcgEdge = DcgEdge.newEdge(HISTORICAL, manager, managed);
		dcgEdge.put(TYPE, MANAGES);
		dcgEdge.put(START, start);
		dcgEdge.put(END, end);
		g.addEdge(dcgEdge);
		dcgEdge = DcgEdge.newEdge(HISTORICAL, managed, manager);
		dcgEdge.put(TYPE, MANAGED_BY);
		dcgEdge.put(START, start);
		dcgEdge.put(END, end);
		g.addEdge(dcgEdge);
	}

	/**
	 * The edge label and its Type property are set to the same relationship string.
	 */
	private static void addRelation(Graph g, String relationship, DcgNode subject, DcgNode object) {
		// create edge
		DcgEdge dcgEdge = DcgEdge.newEdge(relationship, subject, object);
		// set relationship
		dcgEdge.put(TYPE, relationship);
		// add to graph
		g.addEdge(dcgEdge);
	}

	private static void addManagementRelation(Graph g, DcgNode manager, DcgNode managed) {
		addRelation(g, MANAGES, manager, managed);
	}

	private static final String MANAGED_BY = "ManagedBy";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String TYPE = "Type";
	private static final String TITLE = "JobTitle";
	private static final String PSE_TITLE = "Principal Software Engineer";
	private static final String SE_TITLE = "Software Engineer";
	private static final String SSE_TITLE = "Software Engineer";
	public static final String MANAGER_TITLE = "Manager";
	public static final String MANAGES = "Manages";
	public static final String HISTORICAL = "FormerRelationship";
	private static final String START = "StartDate";
	private static final String END = "EndDate";

	public static final String ASSOCIATE = "AssociatesWith";
	public static final String OFFICE_LOCATION = "OfficeLocation";

	public static final String PERSON = "person";
	public static final String OFFICE = "office";

	/**
	 * @return the number of nodes that are populated by the above sample data method.
	 */
	public static int expectedNodeCount() {
		// Worked count: populateGraph adds 3 office nodes and 10 person nodes, which gives 13.
		// This value has to change whenever nodes are added or removed there.
		return 13;
	}

	/**
	 * Returns an ordered list holding an AddOperation for each node or edge type, each followed by
	 * a PropertyOperations for that type. Node types come before the edge types that reference
	 * them. The property names are literals that match TYPE, LATITUDE, LONGITUDE and TITLE, and
	 * each edge identifier names its label and its source and target node types, matching how
	 * populateGraph builds edges.
	 */
	public static Collection<GraphOperation> getMetadataOperations() {
		Collection<GraphOperation> metadataOperations = new ArrayList<>();
		NodeIdentifier officeNode = new NodeIdentifier(OFFICE);
		metadataOperations.add(new AddOperation(officeNode));
		metadataOperations.add(new PropertyOperations(officeNode)
		.addAddOperation("Type", "string", PropertyIndexType.EXACT)
		.addAddOperation("Latitude", "string", PropertyIndexType.EXACT)
		.addAddOperation("Longitude", "string", PropertyIndexType.EXACT));

		NodeIdentifier personNode = new NodeIdentifier(PERSON);
		metadataOperations.add(new AddOperation(personNode));
		metadataOperations.add(new PropertyOperations(personNode)
		.addAddOperation("Type", "string", PropertyIndexType.EXACT)
		.addAddOperation("JobTitle", "string", PropertyIndexType.EXACT));

		EdgeIdentifier edgeIdentifier = new EdgeIdentifier(OFFICE_LOCATION, personNode, officeNode);
		metadataOperations.add(new AddOperation(edgeIdentifier));
		metadataOperations.add(new PropertyOperations(edgeIdentifier)
		.addAddOperation("Type", "string"));

		edgeIdentifier = new EdgeIdentifier(ASSOCIATE, personNode, personNode);
		metadataOperations.add(new AddOperation(edgeIdentifier));
		metadataOperations.add(new PropertyOperations(edgeIdentifier)
		.addAddOperation("Type", "string"));

		edgeIdentifier = new EdgeIdentifier(MANAGES, personNode, personNode);
		metadataOperations.add(new AddOperation(edgeIdentifier));
		metadataOperations.add(new PropertyOperations(edgeIdentifier)
		.addAddOperation("Type", "string"));

		// The literal matches HISTORICAL, the label addHistoricRelation uses. Person to person
		// covers both directions of those edges.
		edgeIdentifier = new EdgeIdentifier("FormerRelationship", personNode, personNode);
		metadataOperations.add(new AddOperation(edgeIdentifier));
		metadataOperations.add(new PropertyOperations(edgeIdentifier)
		.addAddOperation("Type", "string")
		.addAddOperation("StartDate", "string")
		.addAddOperation("EndDate", "string"));

		return metadataOperations;
	}

	/**
	 * Populates the graph with TinkerPop's example data.
	 * @param g a graph.
	 */
	public static void createTinkerGraph(Graph g) {
		// Vertex ids 1 to 6 are passed into the node itself, while edges 7 to 12 keep their id
		// only as a property, as the edge helper below shows.
		DcgNode marko = newPersonVertex(g, "1", "marko", 29);
		DcgNode vadas = newPersonVertex(g, "2", "vadas", 27);
		DcgNode lop = newProjectVertex(g, "3", "lop", "java");
		DcgNode josh = newPersonVertex(g, "4", "josh", 32);
		DcgNode ripple = newProjectVertex(g, "5", "ripple", "java");
		DcgNode peter = newPersonVertex(g, "6", "peter", 35);

		addRelation(g, "7", "knows", marko, vadas, 0.5f);
		addRelation(g, "8", "knows", marko, josh, 1.0f);
		addRelation(g, "9", "created", marko, lop, 0.4f);
		addRelation(g, "10", "created", josh, ripple, 1.0f);
		addRelation(g, "11", "created", josh, lop, 0.4f);
		addRelation(g, "12", "created", peter, lop, 0.2f);
	}

	/**
	 * Stores age as an int value, matching the int type declared for age in
	 * getTinkerMetadataOperations.
	 */
	private static DcgNode newPersonVertex(Graph g, String id, String name, int age) {
		DcgNode dcgNode = DcgNode.newNode("vertex", id);
		dcgNode.put("name", name);
		dcgNode.put("age", age);
		g.addNode(dcgNode);
		return dcgNode;
	}

	/**
	 * Project vertices share the vertex type with people but carry lang instead of age, so each
	 * vertex has only one of the two properties.
	 */
	private static DcgNode newProjectVertex(Graph g, String id, String name, String lang) {
		DcgNode dcgNode = DcgNode.newNode("vertex", id);
		dcgNode.put("name", name);
		dcgNode.put("lang", lang);
		g.addNode(dcgNode);
		return dcgNode;
	}

	/**
	 * Overload for the example graph: it stores an id and a weight as edge properties and sets no
	 * Type property. The weight is a float, matching the declared float type.
	 */
	private static void addRelation(Graph g, String id, String relationship, DcgNode subject, DcgNode object, float weight) {
		// create edge
		DcgEdge dcgEdge = DcgEdge.newEdge(relationship, subject, object);
		// set ID
		dcgEdge.put("id", id);
		// set weight
		dcgEdge.put("weight", weight);
		// add to graph
		g.addEdge(dcgEdge);
	}

	/**
	 * Declares one vertex type holding name, lang and age, plus knows and created edges between
	 * vertices, each with id and weight. Together these cover every property that
	 * createTinkerGraph writes.
	 */
	public static Collection<GraphOperation> getTinkerMetadataOperations() {
		Collection<GraphOperation> metadataOperations = new ArrayList<>();

		NodeIdentifier vertex = new NodeIdentifier("vertex");
		metadataOperations.add(new AddOperation(vertex));
		metadataOperations.add(new PropertyOperations(vertex)
				.addAddOperation("name", "string", PropertyIndexType.EXACT)
				.addAddOperation("lang", "string", PropertyIndexType.EXACT)
				.addAddOperation("age", "int", PropertyIndexType.EXACT));

		EdgeIdentifier edgeIdentifier = new EdgeIdentifier("knows", vertex, vertex);
		metadataOperations.add(new AddOperation(edgeIdentifier));
		metadataOperations.add(new PropertyOperations(edgeIdentifier)
				.addAddOperation("id", "string")
				.addAddOperation("weight", "float"));

		edgeIdentifier = new EdgeIdentifier("created", vertex, vertex);
		metadataOperations.add(new AddOperation(edgeIdentifier));
		metadataOperations.add(new PropertyOperations(edgeIdentifier)
				.addAddOperation("id", "string")
				.addAddOperation("weight", "float"));

		return metadataOperations;
	}
}
