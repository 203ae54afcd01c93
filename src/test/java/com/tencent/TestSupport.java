/*
 * Helpers that let tests stand in for a servlet request, read back log output, start several calls
 * together and change settings on the fly. request answers a handful of HttpServletRequest methods
 * from a map and cookies. captureLog collects a logger's messages in memory. atOnce holds
 * submitted tasks behind a latch. setConf rewrites confmanager.properties on the class path and
 * calls ConfManager.reload, keeping the file's first contents in originalConf. restoreConf writes
 * those contents back, so every test that calls setConf must later call restoreConf.
 */
package com.tencent;

import com.tencent.config.client.ConfManager;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helpers: a fake request, captured log lines, and changes to the stand-in config center's file.
 */
public final class TestSupport {
	/**
	 * Holds the file as setConf first read it, and is never cleared, so each setConf starts from
	 * those bytes: setConf("a","1") followed by setConf("b","2") leaves a at its first value.
	 */
	private static byte[] originalConf;

	private TestSupport() {
	}

	/** A request whose parameters and headers come from values, sent from 127.0.0.1. */
	public static HttpServletRequest request(final Map<String, String> values, final Cookie... cookies) {
		// Only the methods named below are answered; every other request method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getCookies":
						// An empty cookie array becomes null, which is what getCookies returns for
						// a request that carries no cookies.
						return cookies.length == 0 ? null : cookies;
					case "getParameter":
					case "getHeader":
						// Parameters and headers share one map, so a key such as
						// X-Forwarded-For-Pound answers both getHeader and getParameter.
						return values.get(args[0]);
					case "getRemoteHost":
						return "127.0.0.1";
					default:
						return null;
					}
				});
	}

	/** The messages logged from now on under loggerName. */
	public static List<String> captureLog(String loggerName) {
		// Synchronized because the appender runs on whatever thread logs, while the test reads the
		// list.
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		// The appender stays attached for the rest of the JVM, and each call adds another one, so
		// capturing the same logger twice feeds both lists.
		Logger.getLogger(loggerName).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return lines;
	}

	/** The results of call, run by threads threads that all start at the same moment. */
	public static <T> List<T> atOnce(int threads, final Callable<T> call) throws Exception {
		// Every task blocks on this latch until all have been submitted, so the calls begin
		// together; the pool has as many threads as tasks, so none waits for a free thread.
		final CountDownLatch start = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		List<Future<T>> futures = new ArrayList<Future<T>>();
		for (int i = 0; i < threads; i++) {
			futures.add(pool.submit(() -> {
				start.await();
				return call.call();
			}));
		}
		start.countDown();
		List<T> results = new ArrayList<T>();
		for (Future<T> future : futures) {
			// get rethrows a task's failure wrapped in ExecutionException, so one failing call
			// fails the whole helper.
			results.add(future.get());
		}
		pool.shutdown();
		return results;
	}

	/** Sets parameters of confmanager.properties (key, value, key, value...) and reloads. */
	public static void setConf(String... keyValues) throws Exception {
		Path file = confFile();
		if (originalConf == null) {
			originalConf = Files.readAllBytes(file);
		}
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(originalConf));
		// Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			props.setProperty(keyValues[i], keyValues[i + 1]);
		}
		try (OutputStream out = Files.newOutputStream(file)) {
			// store writes its own escaping and a comment line, so the file's layout differs from
			// the first contents until restoreConf.
			props.store(out, null);
		}
		// reload rereads the file and runs the registered reload methods, so the classes under
		// test pick up the new values without a restart.
		ConfManager.getInstance().reload();
	}

	/** Puts confmanager.properties back and reloads. */
	public static void restoreConf() throws Exception {
		// Without an earlier setConf there is nothing to put back, and nothing is reloaded.
		if (originalConf != null) {
			Files.write(confFile(), originalConf);
			ConfManager.getInstance().reload();
		}
	}

	/**
	 * Turns the class-path resource into a file path, which works only while
	 * confmanager.properties sits in a directory rather than inside a jar.
	 */
	private static Path confFile() throws Exception {
		return Paths.get(Thread.currentThread().getContextClassLoader().getResource("confmanager.properties").toURI());
	}
}
