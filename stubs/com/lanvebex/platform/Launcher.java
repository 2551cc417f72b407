// Stand-in for the PLM platform server's start: loads the objects file and serves the plug-in's REST application on Jetty and Jersey.
package com.lanvebex.platform;

import com.lanvebex.doentitywebservices.v2.ENODerivedOutputEntityWSModeler;

import jakarta.ws.rs.ApplicationPath;

import java.nio.file.Path;

import matrix.db.BusinessObject;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class Launcher {
	public static final String OBJECTS_FILE = "plm.objects";
	public static final String PORT = "plm.port";
	public static final String FCS_URL = "plm.fcsUrl";

	/** The file server URL written into tickets. */
	public static String fcsUrl() {
		return System.getProperty(FCS_URL);
	}

	/** Starts the server on the port (0 for a free one) with the objects of the file. */
	public static Server start(int port, Path objectsFile) throws Exception {
		BusinessObject.loadObjects(objectsFile);
		Class<ENODerivedOutputEntityWSModeler> application = ENODerivedOutputEntityWSModeler.class;
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(application))),
				application.getAnnotation(ApplicationPath.class).value() + "/*");
		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		if (fcsUrl() == null)
			System.setProperty(FCS_URL, "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fcs");
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger(PORT, 8080), Path.of(System.getProperty(OBJECTS_FILE, "stubs/objects.json")));
		server.join();
	}
}
