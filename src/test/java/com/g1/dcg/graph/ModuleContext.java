package com.g1.dcg.graph;

import com.pb.spectrum.platform.server.GraphModuleHost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The module as the server starts it, once for all tests, on a fresh hub directory of its own
 * (surefire's hub.dir).
 */
public final class ModuleContext {

    private static final AtomicInteger models = new AtomicInteger();
    private static ClassPathXmlApplicationContext context;

    private ModuleContext() {
    }

    /**
     * The first call wipes hub.dir and loads the context. The method is synchronized so that
     * concurrent first calls load it only once. The shutdown hook closes the context when the JVM
     * exits.
     */
    public static synchronized <T> T bean(Class<T> type) {
        if (context == null) {
            try {
                FileUtils.deleteDirectory(new File(System.getProperty("hub.dir")));
                context = GraphModuleHost.loadContext();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(context::close));
        }
        return context.getBean(type);
    }

    public static <T> T bean(String name, Class<T> type) {
        // Called only to make sure the context is loaded before it is read.
        bean(GraphEngineFactory.class);
        return context.getBean(name, type);
    }

    /**
     * A model name no other test uses.
     */
    public static String newModelName(String prefix) {
        // The counter is JVM-wide, so the names never repeat within a run: ha1, ha2 and so on.
        return prefix + models.incrementAndGet();
    }
}
