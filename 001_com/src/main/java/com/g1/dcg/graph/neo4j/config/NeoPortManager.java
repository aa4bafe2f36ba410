package com.g1.dcg.graph.neo4j.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out a per-model slot number that fixes a distinct block of coordination ports, shared
 * across all configurations in this JVM.
 */
public class NeoPortManager {
    
	/**
	 * Caps the number of models that can hold a coordination port block at the same time.
	 */
	private static int MAX_MODEL_NUMBERS = 1000;	
	private static final Log log = LogFactory.getLog(NeoPortManager.class);
	
	// All slots are initially available
    private static List<Boolean> ids = new ArrayList<Boolean>(MAX_MODEL_NUMBERS);
    private static Map<String, Integer> modelIDs = new ConcurrentHashMap<>();
    
    static {
        for (int i = 0; i < MAX_MODEL_NUMBERS; i++) {
            ids.add(false);
        }
    }
      
    private NeoPortManager(){
        
    }
    
    /**
     * Finds or creates a port range reserved for the given model, to be used with Neo4j coordination.
     * 
     * @param modelName
     *            Name of the model for which these coordination ports should be used
     * @param basePortString
     *            String specifying the base port number
     * @param clusterSize
     *            Number of nodes expected in each HA cluster for this model
     * 
     * @return Single port number, or a "start-end" port range if the cluster size is greater than one
     */
    static String getPortNumber(final String modelName, final String basePortString, final Integer clusterSize) {
        int modelId;
        // The check and the later put are separate steps, so two callers registering the same new
        // name at once can each reserve a slot.
        if (modelIDs.containsKey(modelName)) {
            modelId = modelIDs.get(modelName);
        }
        else {
        	// Register a new slot for the named model
            modelId = getNextAvailable();
            modelIDs.put(modelName, modelId);
        }
        
        final Integer basePort = Integer.valueOf(basePortString);
        // Each slot owns a block of clusterSize ports, so blocks never overlap while every caller
        // passes the same cluster size; base 5001, slot 2 and size 3 start at 5007.
        final Integer portStart = basePort + modelId * clusterSize;
        // With a cluster size of one the port is returned alone, otherwise as an inclusive range;
        // base 5001, slot 2 and size 3 give "5007-5009".
        final String portRange = (clusterSize == 1) ? String.valueOf(portStart) : "" + portStart + '-' + (portStart + clusterSize - 1);
        log.debug("Cluster port start: " + portRange);
        return portRange;
    }
    
    /**
     * Marks the port slot as available
     *
     * @param modelName
     *            Name of model for which a Neo4j instance will no longer be used
     */
    static void removePortNumber(final String modelName) {
        if (modelIDs.containsKey(modelName)) {
            // Frees the slot so its port block can be reused; an unknown name is ignored.
            ids.set(modelIDs.remove(modelName), false);
        }
    }
    
    /**
     * Reserves the lowest free slot -- must be paired with a removePortNumber call.
     *
     * @return Model number for the next available slot
     */
    private static synchronized int getNextAvailable() {
        int id = 0;
        // Linear scan for the lowest free slot; a freed slot is handed out again to the next new
        // model.
        while (ids.get(id)) {
            id++;
            if(id == MAX_MODEL_NUMBERS){
                break;
            }
        }
        
        // Reached only when every slot from 0 to MAX_MODEL_NUMBERS - 1 is taken.
        if(id >= MAX_MODEL_NUMBERS){
            throw new IllegalArgumentException("You reach maximum numbers of model allowed in clustering configurations");
        }
        
        ids.set(id, true);
        return id;
    }
    
}
