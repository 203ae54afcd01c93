/*
 * Loads kernel.properties through the context class loader once, when the class initializes, and
 * serves string and int lookups from it. reload fills a fresh Properties object and swaps it in
 * only after a complete load, so a failed reload keeps the previous values.
 */
package com.tencent.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileConfig {
	private static final Logger log = Logger.getLogger(FileConfig.class);
	private static Properties configProps = new Properties();
	static {
		reload();
	}
	private FileConfig() {
	}
	public static void reload() {
		Properties tmp = new Properties();
		try {
			// 通过类装载器找到文件。
			InputStream in = new BufferedInputStream(Thread.currentThread()
					.getContextClassLoader().getResourceAsStream(
							"kernel.properties"));
			try {
				tmp.load(in);
			} finally {
				// Closing in finally releases the stream even when load throws.
				in.close();
			}
			configProps = tmp;
		} catch (Exception e) {
			log.error("load config error!", e);
		}
	}
	
	public static String getConfig(String configName) {
		return configProps.getProperty(configName);
	}
    public static String getConfig(String sName, String sDefault) {
        String sRet = configProps.getProperty(sName);
        if (sRet == null) sRet = sDefault;
        return sRet;
    }
	public static int getIntConfig(String configName, int defautInt) {
		int ret = 0;
		try {
			// A missing key passes null to parseInt, which throws; the catch then logs the error
			// and returns the default, as it also does for text such as "abc".
			ret = Integer.parseInt(configProps.getProperty(configName));
		} catch (Exception e) {
			log.error("getIntConfig!", e);
			ret=defautInt;
		}
		return ret;
	}
}
