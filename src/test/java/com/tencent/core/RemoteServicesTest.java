/*
 * Checks LoginVerify, PicVerify, QQCustomFace and TEADecoder against an HTTP server that runs on
 * port 18931 for the whole class. Its seeded data includes uin 10001 with session key @k10001 and
 * nick alice. Tests that point the services elsewhere change confmanager.properties through
 * TestSupport.setConf and put it back in finally. stopServices restores the file once more before
 * stopping the server, so later classes do not run on changed URLs.
 */
package com.tencent.core;

import static com.tencent.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.TestSupport;
import com.tencent.core.face.QQCustomFace;
import com.tencent.core.login.LoginInfoBean;
import com.tencent.core.login.LoginVerify;
import com.tencent.core.picVerify.PicVerify;
import com.tencent.core.picVerify.Result;
import com.tencent.core.tea.TEADecoder;
import com.tencent.standin.RemoteServicesStandIn;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, picture/SMS, face and client key checks against the stand-in remote services that
 * confmanager.properties names.
 */
public class RemoteServicesTest {
	private static RemoteServicesStandIn services;

	@BeforeClass
	public static void startServices() throws Exception {
		// The port has to match the URLs in confmanager.properties, since the classes under test
		// read their addresses from there.
		services = new RemoteServicesStandIn().start(18931);
	}

	@AfterClass
	public static void stopServices() throws Exception {
		TestSupport.restoreConf();
		services.stop();
	}

	@Test
	public void loginCheckFromCookies() {
		Map<String, String> header = Collections.singletonMap("X-Forwarded-For-Pound", "10.1.2.3");
		LoginInfoBean info = LoginVerify.getInstance().verifyCookie(
				request(header, new Cookie("uin", "o10001"), new Cookie("skey", "@k10001")), 1);
		assertEquals(10001, info.getPUin());
		assertEquals("alice", info.getSzNick());
		// A key that belongs to another uin gives null, not an exception.
		assertNull(LoginVerify.getInstance().verifyCookie(
				request(header, new Cookie("uin", "o10001"), new Cookie("skey", "@k10002")), 1));
		// With no cookies, getCookies gives null, and the check still ends in null.
		assertNull(LoginVerify.getInstance().verifyCookie(request(header), 1));
	}

	@Test
	public void loginInfoSentAsMapIsRebuilt() throws Exception {
		// This second server on port 18934 replaces the qqlogin bean in the login reply with a map
		// of its public fields, so the client has to rebuild a LoginInfoBean from a map.
		RemoteServicesStandIn mapServices = new RemoteServicesStandIn() {
			public Map verify(int uin, String skey, String clientIP, int AppID) {
				Map result = super.verify(uin, skey, clientIP, AppID);
				Object bean = result.get("qqlogin");
				if (bean != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					for (Field f : LoginInfoBean.class.getFields()) {
						try {
							map.put(f.getName(), f.get(bean));
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
					}
					result.put("qqlogin", map);
				}
				return result;
			}
		}.start(18934);
		try {
			// Only the login URL moves to the second server; the other services stay on 18931.
			TestSupport.setConf("web_kernel.basic.login_url", "http://127.0.0.1:18934/login");
			LoginInfoBean info = LoginVerify.getInstance().verify(10001, "@k10001", "10.1.2.3", 1);
			assertEquals(10001, info.getPUin());
			assertEquals("alice", info.getSzNick());
		} finally {
			TestSupport.restoreConf();
			mapServices.stop();
		}
	}

	@Test
	public void logoutEndsTheSession() {
		// 0 means success, and the next line shows that @k10002 no longer verifies. The test uses
		// uin 10002 so the session of 10001, which the other tests rely on, stays valid.
		assertEquals(0, LoginVerify.getInstance().logout(10002, 1, "10.1.2.3", "@k10002"));
		assertNull(LoginVerify.getInstance().verify(10002, "@k10002", "10.1.2.3", 1));
	}

	@Test
	public void refusedServicesAfterReload() throws Exception {
		try {
			// Nothing accepts connections on port 1, so every call fails before any reply.
			TestSupport.setConf("web_kernel.basic.login_url", "http://127.0.0.1:1/login",
					"web_kernel.basic.pic_url", "http://127.0.0.1:1/pic");
			// When the service cannot be reached, logout and reqOpen return -100, while verify and
			// getPicVerify return null.
			assertEquals(-100, LoginVerify.getInstance().logout(10001, 1, "10.1.2.3", "@k10001"));
			assertNull(LoginVerify.getInstance().verify(10001, "@k10001", "10.1.2.3", 1));
			assertNull(PicVerify.getInstance().getPicVerify());
			assertEquals(-100, PicVerify.getInstance().reqOpen("13800000000", "123456"));
		} finally {
			TestSupport.restoreConf();
		}
		// After restoreConf reloads, the original URL answers again, so a reload also works back
		// to the first settings.
		assertEquals(10001, LoginVerify.getInstance().verify(10001, "@k10001", "10.1.2.3", 1).getPUin());
	}

	@Test
	public void pictureAndSmsVerification() {
		PicVerify pv = PicVerify.getInstance();
		// pic[0] is the session sent back as the verifysession cookie, and pic[1] is the code the
		// user would type.
		String[] pic = pv.getPicVerify();
		Cookie session = new Cookie("verifysession", pic[0]);
		// Appending 0 gives a code that cannot equal the right one.
		Result wrong = pv.verify(1, request(Collections.singletonMap("verifycode", pic[1] + "0"), session));
		assertEquals(Result.VERIFY_FAIL, wrong.status);
		Result right = pv.verify(1, request(Collections.singletonMap("verifycode", pic[1]), session));
		assertEquals(Result.VERIFY_OK, right.status);

		// The SMS request takes the picture code and session, and getSentSmsCode reads back the
		// code the server recorded for that number.
		assertEquals(0, pv.getSMSVerify("13800000000", pic[1], pic[0]));
		String smsCode = services.getSentSmsCode("13800000000");
		// A wrong SMS code gives some non-zero result, and the right code still gives 0
		// afterwards, so a failed attempt does not use up the code.
		assertNotEquals(0, pv.reqOpen("13800000000", smsCode + "0"));
		assertEquals(0, pv.reqOpen("13800000000", smsCode));
	}

	@Test
	public void customFaceUrlPassesARefusedUrl() {
		// face_url lists a refused port before the live server
		for (int i = 0; i < 10; i++) {
			// Each of ten calls must return the live server's answer.
			assertEquals("http://127.0.0.1/face/10001.png", QQCustomFace.getInstance().getCustomFaceUrl(10001));
		}
		// A uin that has no custom face gives null.
		assertNull(QQCustomFace.getInstance().getCustomFaceUrl(99999));
	}

	@Test
	public void clientKeyCheck() {
		// The client key is tied to its uin: ck-10002 sent with uin 10001 fails.
		assertTrue(TEADecoder.getInstance().verifyClientKey("10001", "ck-10001", "10.1.2.3", "1.0"));
		assertFalse(TEADecoder.getInstance().verifyClientKey("10001", "ck-10002", "10.1.2.3", "1.0"));
	}
}
