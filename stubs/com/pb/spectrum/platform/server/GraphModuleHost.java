/*
 * Stand-in for the platform server's loader of this module: gives the module a hub directory of its
 * own (system property hub.dir, default target/hub) with the shipped hub.properties and
 * neo4j.properties, loads the module's Spring context (the platform services and the module's
 * classes, started with start()), publishes the beans marked @Manager on 127.0.0.1 (SOAP for
 * @WebService, REST for @Path) on the port of the system property graph.http.port (default 8181),
 * which is also the port the platform information gives for this server, exports the
 * @ManagedResource beans to the platform MBean server, and runs until stopped.
 */
package com.pb.spectrum.platform.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.platform.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.jws.WebService;
import javax.ws.rs.Path;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class GraphModuleHost {

    public static final String HUB_DIR_PROPERTY = "hub.dir";
    public static final String HTTP_PORT_PROPERTY = "graph.http.port";
    private static final String HOST = "127.0.0.1";
    private static final String SOAP_PATH = "/services/";
    private static final String REST_PATH = "/managers/NetworkAnalysisRuntime";

    private GraphModuleHost() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String port = System.getProperty(HTTP_PORT_PROPERTY, "8181");
        if (System.getProperty(PlatformInfo.HTTP_PORT_PROPERTY) == null) {
            System.setProperty(PlatformInfo.HTTP_PORT_PROPERTY, port);
        }
        if (System.getProperty(PlatformInfo.HOST_PROPERTY) == null) {
            System.setProperty(PlatformInfo.HOST_PROPERTY, HOST);
        }
        ClassPathXmlApplicationContext context = loadContext();
        String baseAddress = "http://" + HOST + ':' + port;
        List<Server> servers = new ArrayList<>();
        List<Object> resources = new ArrayList<>();
        for (Object bean : context.getBeansWithAnnotation(Manager.class).values()) {
            WebService webService = bean.getClass().getAnnotation(WebService.class);
            if (webService != null) {
                JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
                factory.setServiceBean(bean);
                factory.setAddress(baseAddress + SOAP_PATH + webService.serviceName());
                servers.add(factory.create());
                System.out.println("SOAP " + factory.getAddress() + "?wsdl");
            } else if (bean.getClass().isAnnotationPresent(Path.class)) {
                resources.add(bean);
            }
        }
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setServiceBeans(resources);
        // Request bodies such as NewNodeParams are read into their package-private fields.
        factory.setProvider(new JacksonJsonProvider(new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.NON_PRIVATE)));
        factory.setAddress(baseAddress + REST_PATH);
        servers.add(factory.create());
        for (Object resource : resources) {
            System.out.println("REST " + factory.getAddress() + resource.getClass().getAnnotation(Path.class).value());
        }
        System.out.println("Hub directory " + System.getProperty(HUB_DIR_PROPERTY) + "; stop with Ctrl-C");

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servers.forEach(Server::destroy);
            context.close();
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * Gives the module its hub directory with the shipped settings, then loads and starts its
     * context.
     */
    public static ClassPathXmlApplicationContext loadContext() throws IOException {
        File hubDir = new File(System.getProperty(HUB_DIR_PROPERTY, "target/hub")).getAbsoluteFile();
        System.setProperty(HUB_DIR_PROPERTY, hubDir.getPath());
        putIfMissing("hub.properties", hubDir);
        putIfMissing("neo4j.properties", new File(GraphEngineFactory.HUB_DB_DIR));
        return new ClassPathXmlApplicationContext("graph-module-context.xml");
    }

    /**
     * Puts the shipped settings file of that name into the directory unless one is there.
     */
    private static void putIfMissing(String name, File dir) throws IOException {
        File file = new File(dir, name);
        if (!file.exists()) {
            dir.mkdirs();
            try (InputStream in = GraphModuleHost.class.getResourceAsStream("/" + name)) {
                Files.copy(in, file.toPath());
            }
        }
    }
}
