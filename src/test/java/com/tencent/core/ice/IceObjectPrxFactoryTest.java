package com.tencent.core.ice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qq.jutil.j4log.Logger;
import com.tencent.TestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Proxy handles from ice.xml against an Ice.Process servant in this JVM.
 */
public class IceObjectPrxFactoryTest {
	private static Ice.Communicator server;
	/**
	 * Synchronized because servant calls run on the Ice server threads while tests read the list.
	 */
	private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/** Writes down each message after sleeping fd milliseconds. */
	static class ProcessServant extends Ice._ProcessDisp {
		public void shutdown(Ice.Current current) {
		}

		public void writeMessage(String message, int fd, Ice.Current current) {
			// The servant's own exception reaches the client as Ice.UnknownException, which is how
			// the test for a servant error is driven.
			if (fd < 0) {
				throw new IllegalArgumentException("fd " + fd);
			}
			try {
				// fd is used as a delay, so writeMessage("slow", 3000) sleeps past the client's
				// wait and its message is not in the list when the test checks.
				Thread.sleep(fd);
			} catch (InterruptedException e) {
				// An interrupted sleep drops the message.
				return;
			}
			messages.add(message);
		}
	}

	@BeforeClass
	public static void startServant() {
		Ice.InitializationData data = new Ice.InitializationData();
		data.properties = Ice.Util.createProperties();
		// Four dispatch threads let one sleeping call run without holding up the others.
		data.properties.setProperty("Ice.ThreadPool.Server.Size", "4");
		server = Ice.Util.initialize(data);
		Ice.ObjectAdapter adapter = server.createObjectAdapterWithEndpoints("test", "tcp -h 127.0.0.1 -p 18933");
		adapter.add(new ProcessServant(), Ice.Util.stringToIdentity("proc"));
		adapter.activate();
	}

	@AfterClass
	public static void stopServant() {
		// Drops every cached handle before the communicator is destroyed.
		ObjectPrxFactory.clearCache(null, null);
		server.destroy();
	}

	@Test
	public void plainProxyReachesServant() {
		Ice.ProcessPrx prx = ObjectPrxFactory.getObjectPrx("process");
		// A two-way call returns only after the servant has run, so the message is already in the
		// list.
		prx.writeMessage("plain", 0);
		assertTrue(messages.contains("plain"));
	}

	@Test
	public void wrappedAsyncProxyIsLoggedAndTimesOut() throws Exception {
		List<String> lines = TestSupport.captureLog("ice-test");
		// With the wrap flag, the handle is a java.lang.reflect.Proxy that logs each call to the
		// given logger.
		Ice.ProcessPrx prx = ObjectPrxFactory.getObjectPrx("processAsync", true, Logger.getLogger("ice-test"));
		assertTrue(Proxy.isProxyClass(prx.getClass()));
		prx.writeMessage("async", 0);
		assertTrue(messages.contains("async"));
		assertEquals(1, lines.size());
		// Each log line starts with the name, the method and 0, separated by tabs.
		assertTrue(lines.get(0).startsWith("processAsync\twriteMessage\t0\t"));

		long start = System.currentTimeMillis();
		try {
			prx.writeMessage("slow", 3000);
			fail();
		} catch (Ice.TimeoutException expected) {
		}
		// The call has to give up in under 2500 ms, well before the servant's 3000 ms sleep ends.
		assertTrue(System.currentTimeMillis() - start < 2500);
		assertFalse(messages.contains("slow"));
		assertTrue(lines.get(1).contains("AysncTimeout"));
		// Each kind of failure has its own count: the timeout goes to timoutExceptionTimes, and
		// the servant error to reportExceptionTimes.
		assertEquals(1, counters("processAsync").timoutExceptionTimes);

		try {
			prx.writeMessage("bad", -1);
			fail();
		} catch (Ice.UnknownException expected) {
		}
		assertTrue(lines.get(2).contains("InvocationTargetException:Ice.UnknownException"));
		assertEquals(1, counters("processAsync").reportExceptionTimes);
	}

	@Test
	public void concurrentFirstCallsWaitForThePool() throws Exception {
		ObjectPrxFactory.clearCache(null, null);
		// Four threads ask for the same name right after the cache is cleared; each must get a
		// handle, not null, while another thread may still be building the pool.
		for (Ice.ProcessPrx prx : TestSupport.<Ice.ProcessPrx>atOnce(4, () -> ObjectPrxFactory.getObjectPrx("process"))) {
			assertNotNull(prx);
		}
	}

	@Test
	public void tooManyErrorsLockTheName() {
		assertNotNull(ObjectPrxFactory.getObjectPrx("process"));
		for (int i = 0; i < 31; i++) {
			ObjectPrxFactory.reportException("process", new Ice.TimeoutException());
		}
		// 31 timeouts on their own still leave the name usable.
		assertNotNull(ObjectPrxFactory.getObjectPrx("process"));
		for (int i = 0; i < 31; i++) {
			ObjectPrxFactory.reportException("process", new Ice.ConnectionRefusedException());
		}
		// 31 refused connections lock the name, so getObjectPrx returns null until clearCache.
		assertNull(ObjectPrxFactory.getObjectPrx("process"));
		ObjectPrxFactory.clearCache(null, null);
		assertNotNull(ObjectPrxFactory.getObjectPrx("process"));
	}

	@Test
	public void aSlowTrickleOfErrorsDoesNotLock() throws Exception {
		ObjectPrxFactory.clearCache(null, null);
		for (int i = 0; i < 61; i++) {
			ObjectPrxFactory.reportException("process", new Ice.TimeoutException());
			ObjectPrxFactory.reportException("process", new Ice.ConnectionRefusedException());
			// As if the reports so far had come 30 s earlier.
			ObjectPrxFactory.PrxExceptionObject peo = counters("process");
			// Moving both times back 30 s after each pair spreads 61 pairs over about half an
			// hour, so the counts age out instead of reaching the limit.
			peo.lastTimeOutExceptionTime -= 30000;
			peo.lastExceptionReportTime -= 30000;
		}
		assertNotNull(ObjectPrxFactory.getObjectPrx("process"));
	}

	@SuppressWarnings("unchecked")
	private static ObjectPrxFactory.PrxExceptionObject counters(String name) throws Exception {
		Field field = ObjectPrxFactory.class.getDeclaredField("prxExceptionHash");
		field.setAccessible(true);
		return ((Map<String, ObjectPrxFactory.PrxExceptionObject>) field.get(null)).get(name);
	}

	@Test
	public void unknownOrIncompleteNames() {
		// unknown has no entry in ice.xml and noId has one without an id; both give null rather
		// than an exception.
		assertNull(ObjectPrxFactory.getObjectPrx("unknown"));
		assertNull(ObjectPrxFactory.getObjectPrx("noId"));
	}

	@Test
	public void settingsFromIceXml() {
		Configuration.init();
		Configuration config = Configuration.getConfig("processAsync");
		// processAsync gets its Ice property from nested elements, ref local, and connection-count
		// read as the int 2; a name with no config gives null.
		assertEquals("5000", config.getIceProperties().getProperty("Ice.Default.Timeout"));
		assertEquals("local", config.getRef());
		assertEquals(2, config.getPropertyAsInt("connection-count"));
		assertNull(Configuration.getConfig("noConfig"));
	}

	@Test
	public void reloadKeepsKnownNamesVisible() throws Exception {
		// Each of 300 reloads replaces the parsed settings while the main thread keeps looking up
		// process; any null would mean a reader saw the table between two states.
		Thread reloads = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				Configuration.init();
			}
		});
		reloads.start();
		int misses = 0;
		while (reloads.isAlive()) {
			if (Configuration.getConfig("process") == null) {
				misses++;
			}
		}
		assertEquals(0, misses);
	}
}
