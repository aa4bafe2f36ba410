package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.util.FileUtils;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.graph.util.SemaphoreFile;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class <code>SerializedStore</code> manages the on-disk store for the graph metadata and caches the metadata in memory for performance.
 */
public class SerializedStore
{
    private static final String LOCK_FILE_NAME = "metadata.lock";

    private static final String DATA_FILE_NAME = "metadata.data";

    private static final Log log = LogFactory.getLog( SerializedStore.class );

    private final File path;

    private final SemaphoreFile lockFile;

    private final File dataFile;

    private GraphMetadataImpl graphMetadata;

    private final GraphMetadataImpl emptyMetadata;

    /**
     * @param path      the directory location of the store.
     * @param graphName the human-relevant model name.
     * @throws MetadataException if the store location is invalid.
     */
    SerializedStore( File path, String graphName ) throws MetadataException
    {
        graphMetadata = null;

        if ( !path.isDirectory() )
            throw new MetadataException( "Invalid path: " + path );
        this.path = path;
        dataFile = new File( path, DATA_FILE_NAME );
        lockFile = new SemaphoreFile( path, LOCK_FILE_NAME, log );

        emptyMetadata = new GraphMetadataImpl(graphName);

        loadFromFile( graphName );
    }

    /**
     * @return a copy of the cached graph metadata; a copy of the empty metadata if not initialized.
     */
    public GraphMetadataImpl getGraphMetadata()
    {
        // Always returns a copy, so callers can modify the result without touching the cached
        // metadata.
        return graphMetadata == null ? new GraphMetadataImpl( emptyMetadata ) : new GraphMetadataImpl( graphMetadata );
    }

    /**
     * @param graphMetadata updates the cached model.
     */
    public void setGraphMetadata( GraphMetadataImpl graphMetadata )
    {
        this.graphMetadata = graphMetadata;
    }

    /**
     * @return the cached graph counts; the empty metadata counts if not initialized.
     */
    public GraphCounts getGraphCounts()
    {
        // Unlike getGraphMetadata, this returns the counts object itself and not a copy.
        return graphMetadata==null ? emptyMetadata.getGraphCounts() :  graphMetadata.getGraphCounts();
    }

    /**
     * Persists the in-memory metadata to disk.
     */
    public void save()
    {
        try
        {
            if ( graphMetadata != null )
            {
                FileUtils.serializeObjectToFile( "metadata", graphMetadata, dataFile, log );
            }
        }
        catch ( GraphException e )
        {
            LogUtil.logExceptionAsWarning( log, "Unable to save metadata store", e );
        }
    }

    /**
     * Persists the in-memory metadata to disk and release any file locks.
     */
    public void close()
    {
        // If serializing throws, the catch runs and the lock is not released.
        try
        {
            if ( graphMetadata != null ) {
                FileUtils.serializeObjectToFile( "metadata", graphMetadata, dataFile, log );
            }
            lockFile.releaseQuietly();
        }
        catch ( GraphException e )
        {
            LogUtil.logExceptionAsWarning( log, "Unable to write metadata store", e );
        }
    }

    /**
     * Loads the metadata from disk and caches it. Also removes a leftover lock file in case the previous process died uncleanly.
     *
     * @param graphName the human-relevant model name.
     */
    private void loadFromFile( String graphName )
    {
        graphMetadata = null;

        if ( lockFile.exists() )
        {
            log.warn( "Store not properly shutdown. Removing lock file: " + lockFile );
            lockFile.releaseQuietly();
        }

        if ( dataFile.exists() )
        {
            try
            {
                graphMetadata = (GraphMetadataImpl) FileUtils.deserializeObjectFromFile( dataFile, "metadata", log, false );
                // The name passed in overrides whatever name was stored, so renaming the graph
                // still loads its old data.
                graphMetadata.setGraphName( graphName );
            }
            catch ( GraphException e )
            {
                LogUtil.logExceptionAsWarning( log, "Unable to read metadata store", e );
                deleteDataFile(); // remove the file so the next call will overwrite it
            }
        }
    }

    private void deleteDataFile()
    {
        // If the file cannot be deleted now, it is scheduled for deletion when the JVM exits, so a
        // corrupt file does not survive a restart.
        if ( dataFile.exists() && !dataFile.delete() )
        {
            dataFile.deleteOnExit();
            log.warn( "Unable to remove existing metadata data file: " + dataFile.getAbsolutePath() );
        }
    }

    /**
     * Locks the metadata store for exclusive access.
     *
     * @throws MetadataException if the lock can't be acquired.
     */
    void lock() throws MetadataException
    {
        try
        {
            lockFile.acquire();
        }
        catch ( RuntimeException e )
        {
            throw new MetadataException( "Unable to lock metadata store: " + path.getAbsolutePath(), e );
        }
    }

    /**
     * @return <code>true</code> if there is no metadata in memory cache.
     */
    boolean missingMetadata()
    {
        return graphMetadata == null;
    }
}
