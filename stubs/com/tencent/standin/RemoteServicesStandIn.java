/*
 * Stand-in for the remote login, picture/SMS verification, custom face and client key services,
 * which can't be had here. It publishes LoginVerifyService at /login, PicVerifyService at /pic,
 * QQCustomFaceService at /face and TEADecoderService at /tea over Hessian on 127.0.0.1, and answers
 * from its seed data (standin.properties beside this class) and from the state it keeps.
 * Run: RemoteServicesStandIn <port>
 */
package com.tencent.standin;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;
import com.tencent.core.face.QQCustomFaceService;
import com.tencent.core.login.LoginInfoBean;
import com.tencent.core.login.LoginVerifyService;
import com.tencent.core.picVerify.PicVerifyService;
import com.tencent.core.picVerify.Result;
import com.tencent.core.tea.TEADecoderService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteServicesStandIn implements LoginVerifyService, PicVerifyService, QQCustomFaceService, TEADecoderService {

	private final Properties seed = new Properties();
	/** session key by uin; logout drops the entry */
	private final Map<Integer, String> sessions = new ConcurrentHashMap<Integer, String>();
	/** picture code by picture id */
	private final Map<String, String> pictures = new ConcurrentHashMap<String, String>();
	/** SMS code by mobile */
	private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new RemoteServicesStandIn().start(Integer.parseInt(args[0]));
		System.out.println("stand-in services on http://127.0.0.1:" + args[0] + "/{login,pic,face,tea}");
	}

	public RemoteServicesStandIn start(int port) throws IOException {
		InputStream in = RemoteServicesStandIn.class.getResourceAsStream("standin.properties");
		seed.load(in);
		in.close();
		for (String name : seed.stringPropertyNames()) {
			if (name.startsWith("skey.")) {
				sessions.put(Integer.valueOf(name.substring(5)), seed.getProperty(name));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		publish("/login", LoginVerifyService.class);
		publish("/pic", PicVerifyService.class);
		publish("/face", QQCustomFaceService.class);
		publish("/tea", TEADecoderService.class);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The last SMS code sent to mobile; the text message itself is only printed. */
	public String getSentSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	private void publish(String path, Class<?> api) {
		final HessianSkeleton skeleton = new HessianSkeleton(this, api);
		server.createContext(path, exchange -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				skeleton.invoke(exchange.getRequestBody(), out);
				exchange.sendResponseHeaders(200, out.size());
				out.writeTo(exchange.getResponseBody());
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
	}

	private String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	public Map verify(int uin, String skey, String clientIP, int AppID) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (skey != null && skey.equals(sessions.get(uin))) {
			LoginInfoBean bean = new LoginInfoBean();
			bean.pUin = uin;
			bean.pLogintime = (int) (System.currentTimeMillis() / 1000);
			bean.szNick = seed.getProperty("nick." + uin);
			result.put("iRet", 1);
			result.put("qqlogin", bean);
		} else {
			result.put("iRet", 0);
		}
		return result;
	}

	public int logout(int uin, int AppID, String clientIP, String skey) {
		return skey != null && sessions.remove(uin, skey) ? 0 : 1;
	}

	/** {picture id, code}; the code stands in for the picture. */
	public String[] getPicVerify() {
		String id = UUID.randomUUID().toString();
		String code = randomDigits(4);
		pictures.put(id, code);
		return new String[] {id, code};
	}

	public Result verify(String szCode, int appId, int ip, short port, String sessionid) {
		Result res = new Result();
		if (szCode != null && sessionid != null && szCode.equals(pictures.get(sessionid))) {
			res.status = Result.VERIFY_OK;
		} else {
			res.msg = "wrong verify code";
		}
		return res;
	}

	public int getSMSVerify(String mobile, String picContent, String picId) {
		if (picContent == null || picId == null || !picContent.equals(pictures.get(picId))) {
			return 1;
		}
		String code = randomDigits(6);
		smsCodes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		return 0;
	}

	public int reqOpen(String mobile, String smsCode) {
		return smsCode != null && smsCode.equals(smsCodes.get(mobile)) ? 0 : 1;
	}

	public String getCustomFaceUrl(int uin) {
		return seed.getProperty("face." + uin);
	}

	public boolean verifyClientKey(String clientUin, String clientKey, String clientIp, String clientVersion) {
		return clientKey != null && clientKey.equals(seed.getProperty("clientkey." + clientUin));
	}
}
