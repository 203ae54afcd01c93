/*
 * Verifies client keys by handing them to a remote TEADecoderService reached through
 * InvokeHessianFactory. init reads a semicolon-separated list of service URLs from ConfManager. It
 * registers itself with ConfManager once, by class and method name, and asks the factory to build
 * a pooled proxy with a 5000 ms read timeout. verifyClientKey looks that proxy up on every call
 * and reports false whenever the proxy is missing or the call throws a runtime exception.
 */
package com.tencent.core.tea;

import com.tencent.config.client.ConfManager;
import com.tencent.util.InvokeHessianFactory;

import org.apache.log4j.Logger;

/**
 * <p>Title: TEADecoder</p>
 * <p>Description:TEA解码：基于KF
 * </p>
 */

public class TEADecoder {
    public static TEADecoder getInstance() {
    	return client;
    }
    private static Logger log = Logger.getLogger(TEADecoder.class);
    private static InvokeHessianFactory ihf = null;
    private static ConfManager cm = null;
    private static boolean isAdd = false;
    /**
     * This field must stay below the other static fields. Static initializers run in text order,
     * so moving it earlier would run init before log is set, and the later ihf = null would then
     * overwrite the factory that init stored.
     */
    private static TEADecoder client = new TEADecoder();
    /**
     * 初始化
     */
    private TEADecoder() {
    	this.init();
    }
    /**
     * 初始化
     */
    public static void init() {
         try {
        	String[] urlAry = null;
        	cm = ConfManager.getInstance();
        	String serverURLs = cm.getStringPara("web_kernel.basic.tea_url", "");
            // isAdd stops repeated init runs from registering the callback more than once.
            if (!isAdd) {
            	cm.addReInitMethod("web_kernel", "basic", "com.tencent.core.tea.TEADecoder", "init");
            	isAdd = true;
            }
        	log.debug("web_kernel.basic.tea_url=" + serverURLs );
            // An empty value leaves urlAry null, so no proxy is built and ihf keeps whatever it
            // held before.
            if(serverURLs.length() > 0) {
        		urlAry = serverURLs.split(";");
        	}
        	if(urlAry != null && urlAry.length > 0) {
        		ihf = InvokeHessianFactory.getInstance();
        		// Running init again with other URLs does not replace the proxy, because the
        		// factory builds only the first proxy registered for an interface name.
        		ihf.initProxy(urlAry, TEADecoderService.class, 5000, log, true);
        	}
        } catch (Exception ex) {
            log.error("", ex);
        }
    }
    /**
     * 验证密码
     * @param clientUin
     * @param clientKey
     * @param clientIp
     * @param clientVersion
     * @return
     */
    public boolean verifyClientKey(java.lang.String clientUin,
        java.lang.String clientKey, java.lang.String clientIp,
        java.lang.String clientVersion) {
        boolean bRet = false;
        try {
        	// If init never set ihf, this line throws a NullPointerException, and the catch below
        	// turns it into a false result.
        	TEADecoderService tds = (TEADecoderService)ihf.getProxy(TEADecoderService.class);
        	log.debug("TEADecoder:tds=" + tds);
        	if(tds!=null) {
        		// If every server refuses the connection, the pooled handler returns null, which
        		// the proxy cannot unbox to boolean; the resulting NullPointerException is caught
        		// below and the result is false.
        		bRet = tds.verifyClientKey(clientUin, clientKey, clientIp, clientVersion);
        	}
        } catch (RuntimeException re) {
            log.debug("TEADecoder.verifyClientKey:clientUin=" + clientUin, re);
        }
        log.info("TEADecoder|verifyClientKey|clientUin=" + clientUin
        + "|clientIp=" + clientIp + "|clientVersion=" + clientVersion
        + "|bRet=" + bRet);
        return bRet;
    }
}
