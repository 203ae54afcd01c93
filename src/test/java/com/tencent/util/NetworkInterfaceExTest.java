package com.tencent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NetworkInterfaceExTest {

	@Test
	public void localAddressByPattern() {
		assertEquals("127.0.0.1", NetworkInterfaceEx.getLocalAddressStr("127\\..*"));
		assertEquals("127.0.0.1", NetworkInterfaceEx.getLocalAddressInet("127\\..*").getHostAddress());
		assertNull(NetworkInterfaceEx.getLocalAddressStr("300\\..*"));
	}
}
