/*
 * Fetches a user's custom face URL through a remote proxy whose server URLs come from the
 * web_kernel.basic.face_url setting, split on semicolons. The single instance is built at class
 * load, and building it runs init, which also registers itself with ConfManager to run again on
 * reload.
 */
package com.tencent.core.face;

import com.tencent.config.client.ConfManager;
import com.tencent.util.InvokeHessianFactory;

import org.apache.log4j.Logger;

public class QQCustomFace {

	private static Logger log = Logger.getLogger(QQCustomFace.class);
	
	private static InvokeHessianFactory ihf = null;
	
	public static QQCustomFace getInstance() {
		return client;
	}
	
	public String getCustomFaceUrl(int uin) {
		String url = null;
		try {
			// If init never found a URL, ihf is null and this throws NullPointerException, which
			// is caught, so the method returns null.
			QQCustomFaceService qfs = (QQCustomFaceService)ihf.getProxy(QQCustomFaceService.class);
			url = qfs.getCustomFaceUrl(uin);
		}catch (RuntimeException e) {
			log.debug("", e);
		}
		
		log.info("QQCustomFace|getCustomFaceUrl|uin=" + uin + "|url=" + url);
		return url;
	}
	
	private static ConfManager cm = null;
	private static boolean isAdd = false;
	/**
	 * Keep this after ihf, cm and isAdd: static initializers run in textual order, so a field
	 * initialized below this line would undo what init sets.
	 */
	private static QQCustomFace client = new QQCustomFace(); 
	private QQCustomFace(){
		init();
	}
	
	public static void init() {
		try {
			String[] urlAry = null;
			cm = ConfManager.getInstance();
			String serverURLs = cm.getStringPara("web_kernel.basic.face_url", "");
			if(!isAdd) {
				cm.addReInitMethod("web_kernel", "basic", "com.tencent.core.face.QQCustomFace", "init");
				isAdd = true;
			}
			
			log.debug("web_kernel.basic.face_url=" + serverURLs);
			if(serverURLs.length() > 0) {
				urlAry = serverURLs.split(";");
			}
			
			if(urlAry != null && urlAry.length > 0) {
				ihf = InvokeHessianFactory.getInstance();
				ihf.initProxy(urlAry, QQCustomFaceService.class, 5000, log, true);
			}
		}catch (Exception e) {
			log.error("", e);
		}
	}
}
