package com.g1.dcg.graph.datafederation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphEngine.AccessMode;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.GraphVirtualProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.VirtualNodeType;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigServiceImpl;
import com.g1.dcg.graph.silverlight.SilverlightStringCollectionResponse;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.datetime.Date;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import util.DiscoveryResultUtil;

/**
 * Data federation as the server wires it, over an in-memory H2 database: a model whose entity
 * type Customer lives in the table SALES.CUSTOMER, and whose physical reps are tied to customers
 * by the virtual relationship ownedBy through the table SALES.ACCOUNT. Licensed work starts right
 * behind the licence check, at the engine.
 */
public class DataFederationTest {

    private static final String SOURCE = "federationSales";
    private static final String URL = "jdbc:h2:mem:" + SOURCE + ";DB_CLOSE_DELAY=-1";

    private static GraphManagerImpl graphManager;
    private static GraphEngineFactory engine;
    private static GraphManagerSilverlightConfigServiceImpl configService;
    private static String model;

    @BeforeClass
    public static void createSourceAndModel() throws SQLException {
        System.setProperty("dataSource." + SOURCE + ".url", URL);
        System.setProperty("dataSource." + SOURCE + ".driver", "org.h2.Driver");
        System.setProperty("dataSource." + SOURCE + ".user", "sa");
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA SALES");
            statement.execute("CREATE TABLE SALES.CUSTOMER"
                    + " (CODE VARCHAR(8) PRIMARY KEY, NAME VARCHAR(40), CITY VARCHAR(40), SINCE DATE)");
            statement.execute("INSERT INTO SALES.CUSTOMER VALUES ('C1', 'Ada', 'London', DATE '2020-01-31'),"
                    + " ('C2', 'Bob', 'Paris', DATE '2021-06-15'), ('C3', 'Cy', NULL, NULL)");
            statement.execute("CREATE TABLE SALES.ACCOUNT (CUSTOMER VARCHAR(8), REP INTEGER, TIER VARCHAR(8))");
            statement.execute("INSERT INTO SALES.ACCOUNT VALUES ('C1', 7, 'gold'), ('C3', 7, 'tin'), ('C2', 8, NULL)");
            statement.execute("CREATE TABLE SALES.LEDGER (ENTRY BIGINT, QTY SMALLINT, AMOUNT DECIMAL(10, 2),"
                    + " RATE DOUBLE PRECISION, RATIO REAL, SETTLED BOOLEAN, BOOKED TIMESTAMP, HELD DATE, AT_TIME TIME,"
                    + " NOTE CHAR(4), DATA VARBINARY(8))");
        }

        graphManager = ModuleContext.bean(GraphManagerImpl.class);
        engine = ModuleContext.bean(GraphEngineFactory.class);
        configService = ModuleContext.bean(GraphManagerSilverlightConfigServiceImpl.class);
        model = ModuleContext.newModelName("federation");
        graphManager.createGraph(model);

        NodeIdentifier customer = new NodeIdentifier("Customer");
        NodeIdentifier rep = new NodeIdentifier("Rep");
        EdgeIdentifier ownedBy = new EdgeIdentifier("ownedBy", customer, rep);
        updateMetadata(model, Arrays.asList(
                new AddOperation(customer),
                new PropertyOperations(customer)
                        .addAddOperation("_stp_virtual_datasource", SOURCE)
                        .addAddOperation("_stp_virtual_table", "SALES.CUSTOMER")
                        .addAddOperation("_stp_virtual_primarykey", "CODE")
                        .addAddOperation("CODE", "string", PropertyIndexType.EXACT)
                        .addAddOperation("NAME", "string", PropertyIndexType.EXACT)
                        .addAddOperation("CITY", "string", PropertyIndexType.EXACT)
                        .addAddOperation("SINCE", "date", PropertyIndexType.NONE),
                new AddOperation(rep),
                new PropertyOperations(rep).addAddOperation("REP", "int", PropertyIndexType.EXACT),
                new AddOperation(ownedBy),
                new PropertyOperations(ownedBy)
                        .addAddOperation("_stp_virtual_datasource", SOURCE)
                        .addAddOperation("_stp_virtual_table", "SALES.ACCOUNT")
                        .addAddOperation("_stp_virtual_entity_source_id", "CODE")
                        .addAddOperation("_stp_virtual_edge_source_id", "CUSTOMER")
                        .addAddOperation("_stp_virtual_edge_target_id", "REP")
                        .addAddOperation("_stp_virtual_entity_target_id", "REP")
                        .addAddOperation("TIER", "string")));

        // What GraphManagerImpl.updateGraph does behind its licence check.
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.SHARED_WRITE)) {
            graph.updateGraph(Arrays.asList(new AddOperation(rep("r7", 7)), new AddOperation(rep("r8", 8))));
        }
    }

    @Test
    public void listsTheJdbcDataSources() {
        SilverlightStringCollectionResponse sources = configService.listDataSources();
        assertTrue(sources.isSuccess());
        assertTrue(sources.getReturnValues().contains(SOURCE));
    }

    @Test
    public void listsSchemasTablesAndFieldsOfASource() {
        assertTrue(configService.listDataSourceSchemas(SOURCE).getReturnValues().contains("SALES"));
        assertEquals(Arrays.asList("SALES.ACCOUNT", "SALES.CUSTOMER", "SALES.LEDGER"),
                configService.listDataSourceSchemaTables(SOURCE, "SALES").getReturnValues());
        // Each field with the platform type its SQL type maps to.
        assertEquals("[ENTRY:long, QTY:integer, AMOUNT:bigdecimal, RATE:double, RATIO:float, SETTLED:boolean,"
                        + " BOOKED:datetime, HELD:date, AT_TIME:time, NOTE:string, DATA:unsupported]",
                configService.listDataSourceTableFields(SOURCE, "SALES.LEDGER").getReturnValues().toString());
    }

    @Test
    public void definesAVirtualEntityTypeThatReadsItsRowsFromTheTable() {
        NodeType customer = graphManager.getDetailedMetadata(model).getNodeTypes().stream()
                .filter(type -> type.getType().equals("Customer")).findFirst().get();
        Map<String, String> settings = ((VirtualNodeType) customer).getVirtualProperties().stream()
                .collect(Collectors.toMap(GraphVirtualProperty::getName, GraphVirtualProperty::getValue));
        assertEquals(SOURCE, settings.get("_stp_virtual_datasource"));
        assertEquals("SALES.CUSTOMER", settings.get("_stp_virtual_table"));

        assertEquals("[Customer:C1 Ada London, Customer:C2 Bob Paris, Customer:C3 Cy null]",
                nodes("_stp_type", "Customer", false, node -> node.getStpId() + " " + node.getProperty("NAME")
                        + " " + node.getProperty("CITY")).toString());
    }

    @Test
    public void readsANodeWithItsFederatedValues() {
        // What GraphManagerImpl.getNodesEdgesAsDataMap does behind its licence check.
        Map<String, Object> result = new HashMap<>();
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY)) {
            DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, result,
                    Collections.singletonList(DcgNode.newNode("Customer:C2")), Collections.emptyList(),
                    ModuleContext.bean("dataMapFactory", DataMapFactory.class), false);
        }
        @SuppressWarnings("unchecked")
        List<DataMap> nodes = (List<DataMap>) ((DataMap) result.get("result")).get("nodes");
        assertEquals(1, nodes.size());
        DataMap node = nodes.get(0);
        assertEquals("Customer:C2", node.get("_stp_id"));
        assertEquals("Bob", node.get("NAME"));
        assertEquals("Paris", node.get("CITY"));
        assertEquals(new Date(2021, 6, 15), node.get("SINCE"));
    }

    @Test
    public void aMissingVirtualEntityIsAnsweredLikeAMissingStoredOne() {
        assertFalse(graphManager.nodeExists(model, "Rep:r9"));
        assertFalse(graphManager.nodeExists(model, "Customer:C9"));
        Map<String, Object> result = new HashMap<>();
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY)) {
            DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, result,
                    Arrays.asList(DcgNode.newNode("Customer:C2"), DcgNode.newNode("Customer:C9")), Collections.emptyList(),
                    ModuleContext.bean("dataMapFactory", DataMapFactory.class), false);
        }
        assertEquals(1, ((List<?>) ((DataMap) result.get("result")).get("nodes")).size());
    }

    @Test
    public void followsAVirtualRelationshipFromAVirtualAndFromAPhysicalNode() {
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY)) {
            NodeInterface ada = graph.getNode("Customer:C1");
            try (CloseableIterable<EdgeInterface> edges = graph.getOutEdges(ada, "ownedBy", null)) {
                List<String> reps = new ArrayList<>();
                for (EdgeInterface edge : edges) {
                    reps.add(edge.getObject().getStpId() + " " + edge.getProperty("TIER"));
                }
                assertEquals("[Rep:r7 gold]", reps.toString());
            }
            // All relationships of a physical node, the virtual ones among them.
            NodeInterface r7 = graph.getNode("Rep:r7");
            try (CloseableIterable<EdgeInterface> edges = graph.getInEdgesInTx(r7, null, null)) {
                List<String> customers = new ArrayList<>();
                for (EdgeInterface edge : edges) {
                    customers.add(edge.getSubject().getStpId() + " " + edge.getSubject().getProperty("NAME")
                            + " " + edge.getProperty("TIER"));
                }
                Collections.sort(customers);
                assertEquals("[Customer:C1 Ada gold, Customer:C3 Cy tin]", customers.toString());
            }
        }
    }

    @Test
    public void aValueALabelOrAPatternSelectsTheMatchingRows() {
        Function<NodeInterface, String> name = node -> (String) node.getProperty("NAME");
        assertEquals("[Bob]", nodes("CITY", "Paris", false, name).toString());
        assertEquals("[Bob]", nodes("_stp_label", "C2", false, name).toString());
        assertEquals("[Bob]", nodes("NAME", "B*", true, name).toString());
        assertEquals("[Ada]", nodes("NAME", "*a", true, name).toString());
        assertEquals("[Cy]", nodes("NAME", "*y*", true, name).toString());
    }

    @Test
    public void aPrefixOfTheIdSelectsTheRowsOfItsVirtualType() {
        assertEquals("[Customer:C1]", nodes("_stp_id", "Customer:C1*", true, NodeInterface::getStpId).toString());
    }

    @Test
    public void listingAllRelationshipsIncludesTheVirtualOnes() {
        List<String> edges = new ArrayList<>();
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY);
             CloseableIterable<EdgeInterface> all = graph.listEdges()) {
            for (EdgeInterface edge : all) {
                edges.add(edge.getSubject().getStpId() + "->" + edge.getObject().getStpId());
            }
        }
        Collections.sort(edges);
        assertEquals("[Customer:C1->Rep:r7, Customer:C2->Rep:r8, Customer:C3->Rep:r7]", edges.toString());
    }

    @Test
    public void listingAnUnknownDataSourceReportsItByName() {
        SilverlightStringCollectionResponse schemas = configService.listDataSourceSchemas("noSuchSource");
        assertFalse(schemas.isSuccess());
        assertTrue(schemas.getErrorMessage(), schemas.getErrorMessage().contains("noSuchSource"));
    }

    @Test
    public void aTypeOverAnUnknownSourceOrOverATableWithoutItsKeyColumnHasNoNodes() {
        String broken = ModuleContext.newModelName("federation");
        graphManager.createGraph(broken);
        NodeIdentifier ghost = new NodeIdentifier("Ghost");
        NodeIdentifier keyless = new NodeIdentifier("Keyless");
        updateMetadata(broken, Arrays.asList(
                new AddOperation(ghost),
                new PropertyOperations(ghost)
                        .addAddOperation("_stp_virtual_datasource", "noSuchSource")
                        .addAddOperation("_stp_virtual_table", "SALES.CUSTOMER")
                        .addAddOperation("_stp_virtual_primarykey", "CODE")
                        .addAddOperation("NAME", "string", PropertyIndexType.EXACT),
                new AddOperation(keyless),
                new PropertyOperations(keyless)
                        .addAddOperation("_stp_virtual_datasource", SOURCE)
                        .addAddOperation("_stp_virtual_table", "SALES.ACCOUNT")
                        .addAddOperation("_stp_virtual_primarykey", "CODE")
                        .addAddOperation("REP", "int", PropertyIndexType.EXACT)));
        try (AutoReturningGraph graph = engine.borrowGraph(broken, false, false, AccessMode.READ_ONLY)) {
            assertEquals(0, count(graph.get("_stp_type", "Ghost", false)));
            assertEquals(0, count(graph.get("_stp_type", "Keyless", false)));
            assertEquals(0, count(graph.listNodes()));
        }
    }

    private static NodeIdentifier rep(String name, int number) {
        NodeIdentifier rep = new NodeIdentifier("Rep:" + name);
        rep.addProperty("REP", number);
        return rep;
    }

    /**
     * What GraphManagerImpl.updateMetadata does behind its licence check.
     */
    private static void updateMetadata(String modelName, List<GraphOperation> operations) {
        try (AutoReturningGraph graph = engine.borrowGraph(modelName, false, false, AccessMode.LOCK_WRITE)) {
            engine.getGraphMetadataManager(modelName).updateMetadata(operations);
        }
    }

    private static TreeSet<String> nodes(String key, Object value, boolean pattern,
            Function<NodeInterface, String> show) {
        TreeSet<String> shown = new TreeSet<>();
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY);
             CloseableIterable<NodeInterface> nodes = graph.get(key, value, pattern)) {
            for (NodeInterface node : nodes) {
                shown.add(show.apply(node));
            }
        }
        return shown;
    }

    private static int count(CloseableIterable<NodeInterface> nodes) {
        try (CloseableIterable<NodeInterface> closing = nodes) {
            int count = 0;
            for (NodeInterface ignored : closing) {
                count++;
            }
            return count;
        }
    }
}
