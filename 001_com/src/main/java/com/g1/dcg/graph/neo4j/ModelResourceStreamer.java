/*
 * Writes one named resource of one model to a JAX-RS response stream. It asks the graph provider
 * for the resource only when the framework calls write, and sets the thread's context class loader
 * to the provider's loader for the length of that call.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.GraphProvider;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

public class ModelResourceStreamer implements StreamingOutput {
	private final GraphProvider graphManager;
	private final String modelName;
	private final String resource;

	/**
	 * Only stores its arguments; the provider is not called until write runs.
	 */
	public ModelResourceStreamer(
			GraphProvider graphManager,
			String modelName,
			String resource) {
		this.graphManager = graphManager;
		this.modelName = modelName;
		this.resource = resource;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException,
			WebApplicationException {
		// save the original classloader
		ClassLoader contextClassLoader = Thread.currentThread()
				.getContextClassLoader();

		try {
			// change the context classloader to be the classloader of the graph provider implementation
			Thread.currentThread().setContextClassLoader(
					graphManager.getClass().getClassLoader());

			graphManager.getModelResource(
					modelName,
					resource,
					outputStream);
		} catch (RuntimeException e) {
			// Runtime failures become WebApplicationException, while an IOException from the
			// provider passes through as declared.
			throw new WebApplicationException(e);
		} finally {
			// switch back to the original context classloader
			Thread.currentThread()
					.setContextClassLoader(contextClassLoader);
		}
	}
}
