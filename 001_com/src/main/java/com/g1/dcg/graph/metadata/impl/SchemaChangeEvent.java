/*
 * Serializable holder of a single model name, created empty or with the name given.
 */
package com.g1.dcg.graph.metadata.impl;

import java.io.Serializable;

class SchemaChangeEvent implements Serializable
{
    public String modelName;

    public SchemaChangeEvent( )
    {
    }

    public SchemaChangeEvent( String modelName )
    {
        this.modelName = modelName;
    }
}
