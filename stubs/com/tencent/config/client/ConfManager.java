/*
 * Stand-in for the config-center client, which no registry serves. Parameters come from the
 * properties file confmanager.properties on the context class path; reload() reads that file
 * again and then runs every method registered with addReInitMethod.
 */
package com.tencent.config.client;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ConfManager {
	private static final Logger log = Logger.getLogger(ConfManager.class);
	private static final String FILE = "confmanager.properties";
	private static final ConfManager instance = new ConfManager();

	private volatile Properties params = load();
	/**
	 * product, section, class name and method name of each reload method, each once.
	 */
	private final CopyOnWriteArrayList<List<String>> reInitMethods = new CopyOnWriteArrayList<List<String>>();

	public static ConfManager getInstance() {
		return instance;
	}

	public String getStringPara(String name, String defaultValue) {
		return params.getProperty(name, defaultValue);
	}

	public void addReInitMethod(String product, String section, String className, String methodName) {
		reInitMethods.addIfAbsent(Arrays.asList(product, section, className, methodName));
	}

	/**
	 * Calls the static methodName(product, section) where the class declares one, else the static
	 * methodName(). The loop runs over a snapshot, so a method that registers itself again is safe.
	 */
	public void reload() {
		params = load();
		for (List<String> m : reInitMethods) {
			try {
				Class<?> c = Class.forName(m.get(2));
				try {
					c.getDeclaredMethod(m.get(3), String.class, String.class).invoke(null, m.get(0), m.get(1));
				} catch (NoSuchMethodException e) {
					c.getDeclaredMethod(m.get(3)).invoke(null);
				}
			} catch (Exception e) {
				log.error("reload " + m, e);
			}
		}
	}

	private static Properties load() {
		Properties props = new Properties();
		try {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILE);
			if (in != null) {
				props.load(in);
				in.close();
			} else {
				log.warn(FILE + " not found on the class path");
			}
		} catch (Exception e) {
			log.error("load " + FILE, e);
		}
		return props;
	}
}
