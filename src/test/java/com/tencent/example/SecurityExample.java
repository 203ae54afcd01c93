/*
 * Runs a login check, a custom face lookup, a client key check, a logout and a second login check
 * for one user, in that order, printing each result. The order matters because logout ends the
 * session, so the last check is expected to print not logged in. The services must already be
 * listening at the addresses in confmanager.properties.
 */
package com.tencent.example;

import com.tencent.core.face.QQCustomFace;
import com.tencent.core.login.LoginInfoBean;
import com.tencent.core.login.LoginVerify;
import com.tencent.core.tea.TEADecoder;

/**
 * A web application's server-side checks against the remote services that confmanager.properties
 * names (the stand-in server: RemoteServicesStandIn 18931).
 * Arguments: uin session-key client-key (default: 10001 @k10001 ck-10001, seeded in the stand-in).
 */
public class SecurityExample {

	public static void main(String[] args) {
		// A first argument that is not a number throws NumberFormatException.
		int uin = Integer.parseInt(args.length > 0 ? args[0] : "10001");
		String skey = args.length > 1 ? args[1] : "@k10001";
		String clientKey = args.length > 2 ? args[2] : "ck-10001";
		// Every call uses this client address and app id 1.
		String clientIp = "127.0.0.1";
		int appId = 1;

		LoginInfoBean info = LoginVerify.getInstance().verify(uin, skey, clientIp, appId);
		System.out.println("login check: " + (info == null ? "not logged in" : "uin " + info.getPUin() + ", nick " + info.getSzNick()));

		String face = QQCustomFace.getInstance().getCustomFaceUrl(uin);
		System.out.println("custom face URL: " + face);

		boolean keyOk = TEADecoder.getInstance().verifyClientKey(String.valueOf(uin), clientKey, clientIp, "1.0");
		System.out.println("client key check: " + keyOk);

		int code = LoginVerify.getInstance().logout(uin, appId, clientIp, skey);
		System.out.println("logout: " + code);

		info = LoginVerify.getInstance().verify(uin, skey, clientIp, appId);
		System.out.println("login check after logout: " + (info == null ? "not logged in" : "uin " + info.getPUin()));
	}
}
