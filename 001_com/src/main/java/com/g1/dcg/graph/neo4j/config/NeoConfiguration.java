package com.g1.dcg.graph.neo4j.config;

import com.g1.dcg.graph.neo4j.registration.ServerDetail;
import com.g1.dcg.graph.util.PropertyUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.backup.OnlineBackupSettings;
import org.neo4j.cluster.ClusterSettings;
import org.neo4j.graphdb.config.Setting;
import org.neo4j.graphdb.factory.GraphDatabaseBuilder;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.kernel.ha.HaSettings;

/**
 * Creates and configures Neo4j embedded graph databases.
 */
public class NeoConfiguration {
	
	public static enum NEO4J_CONFIG_SELECTION_POLICY {
        USE_MODEL_CONFIG_FIRST,
        USE_GLOBAL_CONFIG_ONLY
    }

    /**
     * Default Neo4j properties file name.
     */
    public static final String NEO4J_PROPERTIES = "neo4j.properties";
    
	private static final Log log = LogFactory.getLog(NeoConfiguration.class);

	private final String name;
	private final File propertiesFile;
	private final File physicalPathFile;
	private final String serverIp;
	// Wait until graphDatabaseBuilder is created before setting these values.
	private Map<Setting, String> settingsSetBeforeConfigurationCreated = new HashMap<>();
	private final Properties properties;
    private GraphDatabaseBuilder graphDatabaseBuilder;
    private final NEO4J_CONFIG_SELECTION_POLICY configSelectionPolicy;

    /**
     * Factory method.
     *
     * @param name
     *            Name to use for configured Neo4j instance
     * @param propertiesDir
     *            Directory containing the default neo4j.properties configuration file; this file if it exists is used first if
     *            no configuration was found in the physical path
     * @param physicalPath
     *            Directory where Neo4j database resides; this file if it exists is used first if available
     * @param pconfigurationSelectionPolicy
     *            Policy that determines whether to use model-level or global Neo4j configuration parameters
     *
     * @return Configuration for new Neo4j instance
     */
    public static NeoConfiguration createNeoConfiguration(String name, String propertiesDir, String physicalPath, String serverIp, NEO4J_CONFIG_SELECTION_POLICY pconfigurationSelectionPolicy) {
        return new NeoConfiguration(name, propertiesDir, physicalPath, serverIp, pconfigurationSelectionPolicy);
    }
    
    /**
     * Creates a configuration for high availability mode. This method is
     * typically called when creating a Neo instance for a model with HA entities.
     *
     * @param name
     *            Name to use for configured Neo4j instance
     * @param propertiesDir
     *            Directory containing the default neo4j.properties configuration file; this file if it exists is used first if
     *            no configuration was found in the physical path
     * @param physicalPath
     *            Directory where Neo4j database resides; this file if it exists is used first if available
     * @param serverIp
     *            This platform instance server IP address
     * @param defaultServerId
     *            This platform instance default serverId
     * @param allowCreateCluster
     *            Represent whether this platform is the be the first or join an existing cluster
     * @param platformInstanceIdentifier
     *            Provides name for the slice of the neo4j cluster known only by this platform instance; different platform
     *            instance may have different settings so do not share this value
     * @param policy
     *            Policy that determines whether to use model-level or global Neo4j configuration parameters (e.g. buffer sizes)
     * @return Configuration for the given Neo
     */
    public static NeoConfiguration createHaConfiguration(String name, String propertiesDir, String physicalPath, String serverIp, int defaultServerId, boolean allowCreateCluster, String platformInstanceIdentifier, NEO4J_CONFIG_SELECTION_POLICY policy) {
        final NeoConfiguration ret = new NeoConfiguration(name, propertiesDir, physicalPath, serverIp, policy);
        ret.generateHaSettings(name, defaultServerId, allowCreateCluster, platformInstanceIdentifier);

        return ret;
    }

	/**
	 * Creates a ServerDetail for this config.
	 */
	public ServerDetail newServerDetail() {
		return new ServerDetail(getServerId(), getServerHostPort(), getClusterServer(), getInitialHosts());

	}

    /**
     * Immediately reclaims shared HA-related resources for the given model.
     *
     * @param modelName
     *            Name of model
     */
    public static void releasePortForModel(String modelName) {
        NeoPortManager.removePortNumber(modelName);
    }

    private NeoConfiguration(String name, String propertiesDir, String physicalPath, String serverIp, NEO4J_CONFIG_SELECTION_POLICY pconfigurationSelectionPolicy) {
        this.name = name;
        this.physicalPathFile = new File(physicalPath);
        this.serverIp = serverIp;
        this.configSelectionPolicy = pconfigurationSelectionPolicy;

        // May be null; loadProperties is then handed null, and the schema provider default below
        // is still applied.
        this.propertiesFile = getPropertiesFile(propertiesDir, physicalPath, configSelectionPolicy);

        if (this.propertiesFile == null) {
            log.warn("The neo4j.properties file was not found in " + propertiesDir + ".");
        }

        this.properties = PropertyUtils.loadProperties(this.propertiesFile);

        // Sets a default schema provider in the in-memory properties, and queues it for the
        // builder, only when the file does not set one.
        if (this.properties.getProperty("dbms.index.default_schema_provider") == null) {
            setConfigurationValue(GraphDatabaseSettings.default_schema_provider, "lucene+native-2.0");
        }
    }

    /**
     * Determine which of the neo4j.properties files to use, if any.
     *
     * @param propertiesDir
     *            Directory containing default neo4j.properties configuration file
     * @param bestFile
     *            Preferred neo4j.properties location (generally the model's data directory)
     * @param configSelectionPolicy
     *            Policy that determines whether to always use the global Neo4j configuration parameters (e.g. buffer sizes), or
     *            those specified in model-level configuration files
     *
     * @return The properties file, or null if none was found.
     */
    public static File getPropertiesFile(String propertiesDir, String bestFile, NEO4J_CONFIG_SELECTION_POLICY configSelectionPolicy) {
        final File physicalPathFile = new File(bestFile);
        File myPropertiesFile = new File(physicalPathFile, NEO4J_PROPERTIES);
       
        // The model-first policy looks up the model directory first and then propertiesDir; the
        // global-only policy uses propertiesDir alone; a null policy throws NullPointerException.
        if (configSelectionPolicy.equals(NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST)) {
            // If not in the data directory, look in the program directory
            // for a file that sits on the top of the model directory tree
            if (!myPropertiesFile.exists()) {
                myPropertiesFile = new File(propertiesDir, NEO4J_PROPERTIES);
                if (!myPropertiesFile.exists()) {
                    // If still not found, we return null.
                    myPropertiesFile = null;
                }
            }
        } else if (configSelectionPolicy.equals(NEO4J_CONFIG_SELECTION_POLICY.USE_GLOBAL_CONFIG_ONLY)) {
          
            myPropertiesFile = new File(propertiesDir, NEO4J_PROPERTIES);

            if (!myPropertiesFile.exists()) {
                myPropertiesFile = null;
            }
        }

        return myPropertiesFile;
    }


	/**
	 * Fills in the HA settings not already in the properties; each value already present is kept
	 * except ha_server.
	 */
	private void generateHaSettings(String name, int defaultServerId, boolean allowCreateCluster, String platformInstanceIdentifier) {
		final String clusterSizeString = getNonNullConfig("ha.host.coordination.servers_per_machine");
		// Throws NumberFormatException if the servers-per-machine value is not an integer; it sets
		// how many ports each model's block holds.
		final Integer clusterSize = Integer.valueOf(clusterSizeString);

		// A cluster name in the file is kept, so several models loaded from one file end up in the
		// same cluster.
		if (this.properties.containsKey(ClusterSettings.cluster_name.name())) {
			log.warn("Configuration for model " + name + " already contains host coordination: " + this.properties.get(ClusterSettings.cluster_name.name()));
		}
		else {
			// If we have multiple models sharing the same HA values, name the cluster for the specific entity, not these
			// HA settings.
			setClusterName(name);
		}

		final String serverPorts = getNonNullConfig("ha.host.data.ports");
		// The HA data address is this server's IP joined to the configured ports value, which
		// replaces any ha_server already in the properties.
		setConfigurationValue(HaSettings.ha_server, this.serverIp + ':' + serverPorts);

		// set server id if the configuration does not have one
		if (this.properties.get(ClusterSettings.server_id.name()) == null) {
			setServerId(String.valueOf(defaultServerId));
		}

		// A cluster_server already in the file is kept; otherwise a port block is reserved for
		// this model and held until releasePortForModel is called.
		if (getClusterServer() == null) {
			// Reserve a coordination port range for this model.
			final String portRange = NeoPortManager.getPortNumber(name, getNonNullConfig("ha.host.coordination.base_port"), clusterSize);
			setClusterServer(this.serverIp + ":" + portRange);
		}

		if (getInitialHosts() == null) {
			// Reads back the cluster server set just above or found in the file, so it must run
			// after that step.
			final String clusterHostPorts = getNonNullConfig(ClusterSettings.cluster_server.name());
			final StringBuilder initialHosts = new StringBuilder();

			appendClusterHostPorts(initialHosts, platformInstanceIdentifier, clusterHostPorts);

			setConfigurationValue(ClusterSettings.initial_hosts, initialHosts.toString());
		}

		// A value from the file is kept; the argument only fills a missing one.
		if (getAllowCreateCluster() == null) {
			setAllowCreateCluster(allowCreateCluster);
		}
	}

	/**
	 * Returns the raw property value; only an absent key throws, and an empty value passes.
	 */
	private String getNonNullConfig(String key) {
		final String value = (String) this.properties.get(key);
		if (value == null) {
			throw new IllegalArgumentException("Missing required configuration setting: " + key);
		}
		return value;
	}

    /**
     * Configure and return a GraphDatabaseBuilder that can be used to create an embedded database. The builder is kept by
     * this configuration, so later configuration changes are applied to it directly. Note that a builder is needed to create
     * a new Neo4j instance.
     *
     * @param graphDatabaseFactory
     *            The GraphDatabaseFactory to use to obtain a GraphDatabaseBuilder
     *
     * @return A new GraphDatabaseBuilder that can be used to create a new Neo4j instance
     */
    public GraphDatabaseBuilder configureGraphDatabaseBuilder(GraphDatabaseFactory graphDatabaseFactory) {
        // Replaces any earlier builder; settings made after this call go straight to the new
        // builder.
        this.graphDatabaseBuilder = graphDatabaseFactory.newEmbeddedDatabaseBuilder(this.physicalPathFile);

        // Load the properties file, if any
        if (this.propertiesFile != null) {
            if (log.isDebugEnabled()) {
                log.debug(this.name + ": Loading configuration from " + this.propertiesFile);
            }

            this.graphDatabaseBuilder.loadPropertiesFromFile(this.propertiesFile.getAbsolutePath());
            // The constructor always fills this key, so this branch runs only if it has since been
            // removed through setConfig with null.
            if (this.properties.getProperty("dbms.index.default_schema_provider") == null) {
                this.graphDatabaseBuilder.setConfig(GraphDatabaseSettings.default_schema_provider, "lucene+native-2.0");
            }

            if (log.isDebugEnabled()) {
                log.debug(this.name + " configuration: " + this.properties);
            }
        }

		// Configure settings that could not previously be set
		for (final Map.Entry<Setting, String> setting : this.settingsSetBeforeConfigurationCreated.entrySet()) {
			this.graphDatabaseBuilder.setConfig(setting.getKey(), setting.getValue());
		}

        // Set last, so it replaces any transaction timeout from the file or from earlier setConfig
        // calls.
        this.graphDatabaseBuilder.setConfig(GraphDatabaseSettings.transaction_timeout, "1000000m");

        return this.graphDatabaseBuilder;
    }

	/**
	 * Sets HA cluster values to use when starting this embedded Neo4j instance. Call this method before creating a new Neo4j
	 * instance using this entity.
	 *
	 * @param clusterName
	 * @param serverDetail
	 * @param allowCreateCluster
	 *            whether a Neo instance should be able to create a new cluster or must join an existing cluster
	 */
	public void setServerDetails(String clusterName, ServerDetail serverDetail, boolean allowCreateCluster) {
		setClusterName(clusterName);
		setServerId(serverDetail.serverId);
		setServerHostPort(serverDetail.serverHostPort);
		setClusterServer(serverDetail.clusterHostPort);
		setInitialHosts(serverDetail.initialHosts);
		setAllowCreateCluster(allowCreateCluster);
	}

	/**
	 * Sets the cluster name that this computer should use when participating in a Neo4j cluster.
	 *
	 * @param clusterName
	 *            Name for this platform when taking part in HA; can join a specific cluster by using the same name as another
	 *            platform
	 */
	private void setClusterName(String clusterName) {
		setConfigurationValue(ClusterSettings.cluster_name, clusterName);
	}

	private String getServerId() {
		return (String) this.properties.get(ClusterSettings.server_id.name());
	}

	/**
	 * Sets the id that this computer should use when participating in a Neo4j cluster.
	 *
	 * @param serverId
	 *            Id for this platform when taking part in HA
	 */
	private void setServerId(String serverId) {
		setConfigurationValue(ClusterSettings.server_id, serverId);
	}

	private String getServerHostPort() {
		return (String) this.properties.get(HaSettings.ha_server.name());
	}

	/**
	 * @param serverHostPort
	 *            "host:port"
	 */
	private void setServerHostPort(String serverHostPort) {
		setConfigurationValue(HaSettings.ha_server, serverHostPort);
	}

	private String getClusterServer() {
		return (String) this.properties.get(ClusterSettings.cluster_server.name());
	}

	/**
	 * @param clusterHostPort
	 *            "host:port".
	 */
	private void setClusterServer(String clusterHostPort) {
		setConfigurationValue(ClusterSettings.cluster_server, clusterHostPort);
	}

	/**
	 * @param servers
	 *            set of peers that should be used initially to try to join the cluster
	 */
	public void setInitialHosts(Map<String, ServerDetail> servers) {
		final StringBuilder initialHosts = new StringBuilder();
		// Each peer's host-port range is expanded into single entries; a peer without a cluster
		// host-port throws before anything is set.
		for (final Map.Entry<String, ServerDetail> serverDetailEntry : servers.entrySet()) {
			final String otherMachineHostPort = serverDetailEntry.getKey();
			final ServerDetail otherServerDetail = serverDetailEntry.getValue();
			final String clusterHostPorts = otherServerDetail.clusterHostPort; // host/port-range
			if (clusterHostPorts == null) {
				throw new IllegalArgumentException("Missing cluster host/port-range server: " + otherMachineHostPort);
			}
			appendClusterHostPorts(initialHosts, otherMachineHostPort, clusterHostPorts);
		}

		setInitialHosts(initialHosts.toString());
	}

	public String getInitialHosts() {
		return (String) this.properties.get(ClusterSettings.initial_hosts.name());
	}

	private void setInitialHosts(String initialHosts) {
		setConfigurationValue(ClusterSettings.initial_hosts, initialHosts);
	}

	public String getClusterServerName() {
		return (String) this.properties.get(ClusterSettings.cluster_server.name());
	}

	public String getOnlineBackServer() {
		return (String) this.properties.get(OnlineBackupSettings.online_backup_server.name());
	}

	/**
	 * Expands "host:min-max" into "host:min,...,host:max" and appends to any existing entries;
	 * "h:5001-5003" adds h:5001,h:5002,h:5003, and "h:5001" adds one entry.
	 */
	private void appendClusterHostPorts(StringBuilder initialHosts, String platformInstanceIdentifier, String clusterHostPorts) {

		// The first colon splits host from ports, so a host that itself contains a colon is split
		// at the wrong place.
		final int colonIndex = clusterHostPorts.indexOf(':');
		if (colonIndex == -1) {
			throw new IllegalArgumentException("Invalid cluster host/port-range server (" + platformInstanceIdentifier + "): " + clusterHostPorts);
		}

		final String clusterHost = clusterHostPorts.substring(0, colonIndex);
		final String clusterPortRange = clusterHostPorts.substring(colonIndex + 1);

		final Integer clusterPortMin;
		final Integer clusterPortMax;
		final int hyphenIndex = clusterPortRange.indexOf('-');
		if (hyphenIndex == -1) {
			clusterPortMin = Integer.valueOf(clusterPortRange);
			clusterPortMax = clusterPortMin;
		}
		else {
			// Non-numeric bounds throw NumberFormatException; if max is below min, nothing is
			// appended.
			clusterPortMin = Integer.valueOf(clusterPortRange.substring(0, hyphenIndex));
			clusterPortMax = Integer.valueOf(clusterPortRange.substring(hyphenIndex + 1));
		}

		for (int clusterPort = clusterPortMin; clusterPort <= clusterPortMax; clusterPort++) {
			if (initialHosts.length() > 0) {
				initialHosts.append(',');
			}
			initialHosts.append(clusterHost);
			initialHosts.append(':');
			initialHosts.append(clusterPort);
		}
	}

	private String getAllowCreateCluster() {
		// Read by its literal key, which has to be the same name that allow_init_cluster writes.
		return (String) this.properties.get("ha.allow_init_cluster");
	}

	private void setAllowCreateCluster(boolean allowCreateCluster) {
		setConfigurationValue(ClusterSettings.allow_init_cluster, Boolean.toString(allowCreateCluster));
	}
    /**
     * Returns the value of the given Neo4j configuration key.
     *
     * @param key
     *            Configuration property key
     *
     * @return Configuration property value, or null if not set
     */
    public String getConfig(Setting key) {
        return (String) this.properties.get(key.name());
    }

    /**
     * Sets the value of the given Neo4j configuration key. Note that this method can be called before creating the Neo4j
     * configuration. In that case, this custom property will be kept until the Neo4j configuration is created. At that time, it
     * will be set. This method can be used before or after creating the Neo4j configuration.
     *
     * @param key
     *            Property key to set
     * @param value
     *            Property value to set (a null value deletes the property)
     */
    public void setConfig(Setting key, String value) {
        setConfigurationValue(key, value);
    }

    /**
     * Sets a configuration value before or after the Neo4j configuration is created.
     *
     * @param key
     *            Property key
     * @param value
     *            Property value
     */
	private void setConfigurationValue(Setting key, String value) {
		// Before a builder exists values are queued and replayed by configureGraphDatabaseBuilder;
		// a null value is queued as well.
		if (this.graphDatabaseBuilder == null) {
			this.settingsSetBeforeConfigurationCreated.put(key, value);
		}
		else {
			this.graphDatabaseBuilder.setConfig(key, value);
		}

		// The local properties are always updated, so getters see the value whether or not a
		// builder exists yet.
		if (value == null) {
            this.properties.remove(key.name());
        }
		else {
            this.properties.put(key.name(), value);
        }
    }

    /**
     * Returns whether upgrades are allowed. Defaults to false.
     */
    public boolean upgradeAllowed() {
    	// Boolean.valueOf returns false when the value is missing or is not "true".
    	return Boolean.valueOf(getConfig(GraphDatabaseSettings.allow_store_upgrade));
    }

    /**
     * Returns all directly set neo4j.properties options for this configuration.
     *
     * @return Configuration properties
     */
    public Properties getProperties() {
        // Returns the live object, so changes made to it skip the builder and any queued settings.
        return this.properties;
    }
}
