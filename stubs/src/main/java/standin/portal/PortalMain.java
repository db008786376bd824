/*
 * Reads the Service-Component descriptors named in the bundle manifest, instantiates each
 * component and registers it under every interface it provides. It then starts an embedded Jetty
 * web app that compiles JSPs and maps the portal pages and captcha image to PortalServlet. Last,
 * it hands the servlet the portlet, filters and header CSS, and initializes the portlet with its
 * component properties; if several components are portlets, the last one wins.
 */
package standin.portal;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.registry.RegistryUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import javax.portlet.Portlet;
import javax.portlet.filter.PortletFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Liferay Portal hosting this one portlet bundle: reads the bundle's component
 * descriptors (Service-Component, OSGI-INF) and registers the components as OSGi would, sets the
 * kernel singletons, inits the portlet and serves its page in an embedded Jetty with JSP support.
 * Settings: portal.port (default 8080), portal.bundle (default target/classes).
 */
public class PortalMain {

	private static final Log log = LogFactoryUtil.getLog(PortalMain.class);

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("portal.port", 8080)).join();
	}

	public static Server start(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		if (root.getHandlers().length == 0) {
			root.addHandler(new java.util.logging.ConsoleHandler());
		}
		PortalServices.init();
		Path bundle = Paths.get(System.getProperty("portal.bundle", "target/classes"));
		Manifest manifest;
		try (InputStream in = Files.newInputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in);
		}
		Portlet portlet = null;
		Map<String, Object> portletProperties = null;
		List<PortletFilter> filters = new ArrayList<>();
		for (String descriptor : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
			Element component = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(bundle.resolve(descriptor.trim()).toFile()).getDocumentElement();
			Map<String, Object> properties = new LinkedHashMap<>();
			properties.put("component.name", component.getAttribute("name"));
			NodeList nodes = component.getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element property = (Element)nodes.item(i);
				properties.put(property.getAttribute("name"), property.hasAttribute("value") ?
					property.getAttribute("value") : property.getTextContent().trim().split("\\s*\\n\\s*"));
			}
			// Unlike OSGi Declarative Services, each component is only built with its no-argument
			// constructor; it gets no references injected and no activate call.
			Object instance = Class.forName(((Element)component.getElementsByTagName("implementation").item(0))
				.getAttribute("class")).getDeclaredConstructor().newInstance();
			nodes = component.getElementsByTagName("provide");
			for (int i = 0; i < nodes.getLength(); i++) {
				String service = ((Element)nodes.item(i)).getAttribute("interface");
				RegistryUtil.getRegistry().registerService(service, instance, properties);
				log.info("Registered component " + properties.get("component.name") + " as " + service + " " + properties);
			}
			if (instance instanceof Portlet) {
				portlet = (Portlet)instance;
				portletProperties = properties;
			} else if (instance instanceof PortletFilter) {
				filters.add((PortletFilter)instance);
			}
		}
		Server server = new Server(port);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(bundle.resolve("META-INF/resources").toString());
		context.setDefaultsDescriptor(null);
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
			".*/pluto-taglib-[^/]*\\.jar$|.*/taglibs-standard-impl-[^/]*\\.jar$");
		context.setAttribute("org.eclipse.jetty.containerInitializers",
			List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(context), true);
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		jsp.setInitOrder(0);
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		jsp.setInitParameter("fork", "false");
		context.addServlet(jsp, "*.jsp");
		context.addServlet(new ServletHolder("portal", new PortalServlet()), "/web/guest/*");
		context.addServlet(new ServletHolder("captcha", new PortalServlet()), "/c/portal/captcha/get_image");
		context.addServlet(new ServletHolder("default", DefaultServlet.class), "/");
		server.setHandler(context);
		server.start();
		PortalServlet.portlet = portlet;
		PortalServlet.filters = filters;
		PortalServlet.headerCss = String.valueOf(portletProperties.get("com.liferay.portlet.header-portlet-css"));
		portlet.init(PortletObjects.config(PortletObjects.context(context.getServletContext()), portletProperties));
		log.info("Stand-in portal started: http://localhost:" + port + PortletObjects.PAGE);
		return server;
	}
}
