/*
 * Starts a Jetty server that holds only ConfigServlet with init order 1, so the servlet's init
 * runs during server.start. That init switches Configuration to read its XML from the config
 * parameter web.ice.proxys. CENTER_XML is the shape that parameter takes, with %s filled by a
 * proxy id in the reload test. putBack undoes the switch and the file changes, so later classes
 * start in file mode with the first confmanager.properties.
 */
package com.tencent.core.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.tencent.TestSupport;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfigServlet in a servlet container (no connector: nothing listens), Ice settings from the
 * stand-in config center, and reload.
 */
public class ConfigCenterTest {
	/**
	 * The config named center supplies the Ice properties, and proxy centerPrx points at it
	 * through ref; the asserts below rely on the nesting ice, then ice-proxys, then config or
	 * proxy.
	 */
	private static final String CENTER_XML = "<ice><ice-proxys><config name=\"center\"><Ice><Default><Timeout>5000</Timeout>"
			+ "</Default></Ice></config><proxy name=\"centerPrx\" ref=\"center\"><id>%s</id></proxy></ice-proxys></ice>";
	private static Server container;

	private static Server startServlet(String isUseConfigCenter) throws Exception {
		Server server = new Server();
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(ConfigServlet.class, "/config");
		holder.setInitParameter(ConfigServlet.CONF_NAME, "web.ice.proxys");
		holder.setInitParameter(ConfigServlet.IS_CONF_TAG, isUseConfigCenter);
		// A non-negative init order makes the container initialize the servlet at start instead of
		// on its first request, and that init is what applies the parameters.
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		return server;
	}

	@BeforeClass
	public static void startContainer() throws Exception {
		container = startServlet("true");
	}

	@AfterClass
	public static void putBack() throws Exception {
		container.stop();
		// These switches are static and outlive the container, so they are reset by hand.
		Configuration.setConfigCenter(false);
		Configuration.setConfName("foo.ice.foo");
		TestSupport.restoreConf();
	}

	@Test
	public void servletSwitchesToConfigCenter() {
		assertEquals("web.ice.proxys", Configuration.getConfName());
		assertTrue(Configuration.isConfigCenter());
		Configuration config = Configuration.getConfig("centerPrx");
		assertEquals("proc:tcp -h 127.0.0.1 -p 18935", config.getProperty("id"));
		// The nested elements Ice, Default and Timeout are joined with dots into the Ice property
		// name.
		assertEquals("5000", config.getIceProperties().getProperty("Ice.Default.Timeout"));
	}

	@Test
	public void servletLeavesFileMode() throws Exception {
		// A second servlet started with false switches the same static state back to file mode,
		// where ice.xml's process entry is found; finally turns the config mode back on for the
		// other tests.
		Server server = startServlet("false");
		try {
			assertFalse(Configuration.isConfigCenter());
			assertNotNull(Configuration.getConfig("process"));
		} finally {
			server.stop();
			Configuration.setConfigCenter(true);
		}
	}

	@Test
	public void reloadReadsNewSettings() throws Exception {
		// Kept so that the handle built after the change can be compared with it.
		Ice.ObjectPrx before = ObjectPrxFactory.getObjectPrx("centerPrx");
		assertNotNull(before);
		try {
			String newId = "proc2:tcp -h 127.0.0.1 -p 18935";
			TestSupport.setConf("web.ice.proxys", String.format(CENTER_XML, newId));
			assertEquals(newId, Configuration.getConfig("centerPrx").getProperty("id"));
			Ice.ObjectPrx after = ObjectPrxFactory.getObjectPrx("centerPrx");
			// The reload must drop the cached handle, so a new proxy is built whose identity name,
			// proc2, comes from the new id.
			assertNotSame(before, after);
			assertEquals("proc2", after.ice_getIdentity().name);

			// XML without the ice-proxys wrapper leaves the previous settings, newId, in force.
			TestSupport.setConf("web.ice.proxys", "<ice><proxy name=\"centerPrx\" ref=\"center\"><id>x</id></proxy></ice>");
			assertEquals(newId, Configuration.getConfig("centerPrx").getProperty("id"));
			// A proxy whose ref names no config is also turned away, and newId stays.
			TestSupport.setConf("web.ice.proxys", "<ice><ice-proxys><proxy name=\"centerPrx\" ref=\"none\"><id>x</id></proxy></ice-proxys></ice>");
			assertEquals(newId, Configuration.getConfig("centerPrx").getProperty("id"));
		} finally {
			TestSupport.restoreConf();
		}
	}
}
