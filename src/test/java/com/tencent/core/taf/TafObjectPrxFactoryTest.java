/*
 * Checks the TAF ObjectPrxFactory with proxies made from FooPrxHelper: pooling, the logging
 * wrapper, error counts that lock a name or drop its pool, and the tab-separated call log. clear
 * runs before every test, so each starts with an empty cache and no locked names. The fail method
 * rethrows whatever exception it is given, which lets a test pick the kind of error the factory
 * sees.
 */
package com.tencent.core.taf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qq.jutil.j4log.Logger;
import com.qq.taf.proxy.exec.TafCallTimeoutException;
import com.qq.taf.proxy.exec.TafException;
import com.qq.taf.proxy.exec.TafServerNoServantException;
import com.tencent.TestSupport;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TafObjectPrxFactoryTest {

	@Before
	public void clear() {
		ObjectPrxFactory.clearCache();
	}

	@Test
	public void pooledAndWrappedProxies() {
		FooPrx raw = ObjectPrxFactory.getObjectPrx("foo");
		assertTrue(raw instanceof FooPrxHelper);
		// A second call with the same name returns the same pooled instance.
		assertSame(raw, ObjectPrxFactory.getObjectPrx("foo"));
		assertNull(ObjectPrxFactory.getObjectPrx("unknown"));

		List<String> lines = TestSupport.captureLog("taf-test");
		// The wrapped proxy logs one line per call, starting with the name, the method and 0.
		FooPrx wrapped = ObjectPrxFactory.getObjectPrx("foo", true, Logger.getLogger("taf-test"));
		assertEquals("echo:hi", wrapped.echo("hi"));
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("foo\techo\t0\t"));
	}

	@Test
	public void tooManyErrorsLockTheName() {
		FooPrx wrapped = ObjectPrxFactory.getObjectPrx("foo", true, null);
		// Errors raised through the wrapper are counted and rethrown unchanged, and 31
		// TafExceptions lock foo until clearCache.
		for (int i = 0; i < 31; i++) {
			try {
				wrapped.fail(new TafException());
				fail();
			} catch (TafException expected) {
			}
		}
		assertNull(ObjectPrxFactory.getObjectPrx("foo"));
		ObjectPrxFactory.clearCache();
		assertNotNull(ObjectPrxFactory.getObjectPrx("foo"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSlowTrickleOfErrorsDoesNotLock() throws Exception {
		Field field = ObjectPrxFactory.class.getDeclaredField("prxExceptionHash");
		field.setAccessible(true);
		for (int i = 0; i < 61; i++) {
			ObjectPrxFactory.reportException("foo", new TafCallTimeoutException());
			ObjectPrxFactory.reportException("foo", new TafException());
			// As if the reports so far had come 30 s earlier.
			ObjectPrxFactory.PrxExceptionObject peo = ((Map<String, ObjectPrxFactory.PrxExceptionObject>) field.get(null)).get("foo");
			// Moving both times back 30 s after each pair lets the counts age out instead of
			// reaching the limit.
			peo.lastTimeOutExceptionTime -= 30000;
			peo.lastExceptionReportTime -= 30000;
		}
		assertNotNull(ObjectPrxFactory.getObjectPrx("foo"));
	}

	@Test
	public void concurrentFirstCallsWaitForThePool() throws Exception {
		for (FooPrx prx : TestSupport.<FooPrx>atOnce(4, () -> ObjectPrxFactory.getObjectPrx("foo"))) {
			assertNotNull(prx);
		}
	}

	@Test
	public void noServantReportsDropThePool() {
		FooPrx before = ObjectPrxFactory.getObjectPrx("foo");
		// 15 no-servant reports keep the pooled instance; the 16th drops the pool, so the next
		// call builds a new one.
		for (int i = 0; i < 15; i++) {
			ObjectPrxFactory.reportException("foo", new TafServerNoServantException());
		}
		assertSame(before, ObjectPrxFactory.getObjectPrx("foo"));
		ObjectPrxFactory.reportException("foo", new TafServerNoServantException());
		FooPrx after = ObjectPrxFactory.getObjectPrx("foo");
		assertNotNull(after);
		assertNotSame(before, after);
	}

	@Test
	public void invocationLog() {
		List<String> own = TestSupport.captureLog("taf-log");
		List<String> invoke = TestSupport.captureLog("ice_invoke");
		// An empty argument or result is written as void: the first call logs void for its
		// arguments, and the second logs void for its result.
		ObjectPrxFactory.log("foo.echo", "", "0", "echo:hi", "3", Logger.getLogger("taf-log"));
		ObjectPrxFactory.log("echo", "hi", "0", "", "3", Logger.getLogger("taf-log"));
		assertEquals("foo.echo\tvoid\t0\techo:hi\t3", own.get(0));
		assertEquals("echo\thi\t0\tvoid\t3", own.get(1));
		assertEquals(1, invoke.size());
		// Only the dotted name also reaches ice_invoke, split at the dot into foo and echo, with
		// fields in the order name, method, 0, time 3, then the empty argument as void.
		assertEquals("foo\techo\t0\t3\tvoid", invoke.get(0));
	}
}
