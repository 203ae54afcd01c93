/*
 * Reloads the settings file, then checks lookups with and without a default, and reading an
 * integer, where site.threads gives the default 80.
 */
package com.tencent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileConfigTest {

	@Test
	public void kernelSettings() {
		FileConfig.reload();
		assertEquals("security", FileConfig.getConfig("site.name"));
		assertNull(FileConfig.getConfig("site.missing"));
		assertEquals("security", FileConfig.getConfig("site.name", "other"));
		assertEquals("other", FileConfig.getConfig("site.missing", "other"));
		assertEquals(8080, FileConfig.getIntConfig("site.port", 80));
		assertEquals(80, FileConfig.getIntConfig("site.threads", 80));
	}
}
