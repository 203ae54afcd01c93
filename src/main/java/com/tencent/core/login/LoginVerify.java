/*
 * Checks a user's login state, and logs users out, through a remote Hessian service that may sit
 * at several addresses. init reads a semicolon-separated address list from the configuration
 * manager, builds one proxy per address into lvs, and replaces urlAry. verifyCookie pulls the uin
 * and skey cookies from a request and passes them to verify. verify and logout each start at a
 * random address and move on to the next one when a call throws. urlAry and lvs are static and
 * shared by every caller.
 */
package com.tencent.core.login;

import com.qq.thessian.client.HessianProxyFactory;
import com.tencent.config.client.ConfManager;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LoginVerify {
	private static final Logger logger = Logger.getLogger(LoginVerify.class);

	private static Random ran = new Random();

	private static final long READ_TIME_OUT = 10000;

	//url分隔符
	private static final String SEP_STR = ";";

	/**
	 * Volatile, so readers see the array that init wrote last. Its length bounds the retry loops
	 * in verify and logout, and its indexes match lvs.
	 */
	private static volatile String[] urlAry = null;

	private static HessianProxyFactory factory = null;

	/**
	 * Holds one proxy per entry of urlAry, at the same index. An entry stays null when its address
	 * was malformed; calling it then throws, and the retry loops catch that and move on.
	 */
	private static LoginVerifyService[] lvs = null;

	private static LoginVerify client = new LoginVerify();

	static{
		// Runs after the field initializers above, so their null values cannot overwrite what init
		// sets. init never reads its two arguments.
		init("","");
	}
	public static LoginVerify getInstance(){
		return client;
	}

	private LoginVerify(){

	}

	public static void init(String path, String file){
		factory = new HessianProxyFactory();
		factory.setReadTimeout(READ_TIME_OUT);
		String loginurl = "";
		ConfManager cm = ConfManager.getInstance();
		if(cm != null){
			cm.addReInitMethod("web_kernel", "basic", "com.tencent.core.login.LoginVerify", "init");
			
			loginurl = cm.getStringPara("web_kernel.basic.login_url",
					"http://172.16.58.63:8181/service/login_verify");
		}
		logger.debug("LoginVerify.verify:loginurl=" + loginurl);
		// split drops trailing empty strings: "a;b;" gives two URLs.
		// The proxies are built before lvs, then urlAry, is replaced, so a request running
		// meanwhile never meets an unfilled proxy array.
		String[] urls = loginurl.split(SEP_STR);
		if(urls != null && urls.length > 0){
			LoginVerifyService[] services = new LoginVerifyService[urls.length];
			for(int i = 0; i < urls.length; i++){
				try {
					//调用相关的Hessian服务来完成调用
					services[i] = (LoginVerifyService)factory.create(LoginVerifyService.class, urls[i]);
				} catch (MalformedURLException e) {
					logger.error("", e);
				}
			}
			lvs = services;
		}
		urlAry = urls;

	}

	/**
	 * Returns null when the request has no cookies, lacks a non-empty uin or skey, or verify
	 * yields no bean. Exceptions are logged, not thrown.
	 */
	public LoginInfoBean verifyCookie(HttpServletRequest request, int appid){

		LoginInfoBean info = null;

		Cookie[] cookies = request.getCookies();

		String uin = null;

		String skey = null;

		try{
			if (cookies != null) {

				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName() != null && "uin".equals(cookies[i].getName())) {
						uin = cookies[i].getValue();
					}

					if (cookies[i].getName() != null && "skey".equals(cookies[i].getName())) {
						skey = cookies[i].getValue();

					}
				}

				//转换成QQ号， cookie中的uin将"o" 之后才是QQ号
				int QQnum = 0;
				// The uin cookie holds the number after a leading "o": "o12345" gives 12345. A
				// value without the "o", or with a non-numeric rest such as "oabc", leaves QQnum
				// at 0.
				if(uin != null && uin.startsWith("o")){
					try{
						QQnum = Integer.parseInt(uin.substring(1));
					}catch(Exception e){
						QQnum = 0;
					 }
				}

				// The check uses the raw cookie strings, so verify is still called with 0 when the
				// uin could not be parsed.
				if (uin != null && skey != null && uin.length() > 0 && skey.length() > 0){
					// getHeader gives null when this header is absent, and that null is passed on
					// as the client IP.
					String IP = request.getHeader("X-Forwarded-For-Pound");
					info = LoginVerify.getInstance().verify(QQnum, skey, IP, appid);
				}

			}
		}catch(Exception e){
			logger.error("", e);
		}

		return info;

	}

	//随机选取一个服务地址校验登录态，调用失败时依次轮换到下一个地址
	public LoginInfoBean verify(int uin, String skey, String clientIP,int AppID){

		LoginInfoBean lf = null;
		Map  result = null;
		try{
			int index = 0;
			
			int i=0;
			// Each address is tried at most once. With three URLs and a random start of 2, the
			// order is 2, 0, 1. The first call that returns without throwing ends the loop.
			while( i < urlAry.length){
				if(i == 0){
					index = ran.nextInt(urlAry.length);
				}else{
					index = (index + 1) % urlAry.length;
				}
				logger.debug("LoginVerify.verify: index=" + index + ", url=" + urlAry[index]);
				try{
					result = lvs[index].verify(uin,skey, clientIP,AppID);
					logger.debug("LoginVerify.verify:result " + result );	
				    logger.debug("LoginVerify.verify:result：qqlogin "+ result.get("qqlogin") );
				
					break;
				}catch(Exception e){
					logger.error("", e);
				}
				i++;
			}
			try
			{
				// If every call threw, result is still null, so this line throws and the catch
				// below leaves lf null. An iRet that is not an Integer throws a ClassCastException
				// with the same outcome.
				if((Integer)result.get("iRet") == 1 ){
					if(result.get("qqlogin") != null){
						if(result.get("qqlogin") instanceof LoginInfoBean){
							lf = (LoginInfoBean)result.get("qqlogin");
						}else{
							try
							{
								lf = (LoginInfoBean)result.get("qqlogin");
							}catch(Exception e){
								// A map reply is copied key by key into a new bean. The mobile
								// field is not copied.
								Map map = (Map)result.get("qqlogin");
								lf = new LoginInfoBean();
								lf.setPUin((Integer)map.get("pUin"));
								lf.setPFace((Integer)map.get("pFace"));
								lf.setSzNick((String)map.get("szNick"));
								lf.setPLogintime((Integer)map.get("pLogintime"));
								lf.setPAge((Integer)map.get("pAge"));
								lf.setPGender((Integer)map.get("pGender"));
								lf.setPLastaccesstime((Integer)map.get("pLastaccesstime"));
							
								lf.setPResult((Integer)map.get("pResult"));
								lf.setIErrMsgLen((Integer)map.get("iErrMsgLen"));
								lf.setSzPassport((String)map.get("szPassport"));
								lf.setSzMail((String)map.get("szMail"));
								lf.setSzErrMsg((String)map.get("szErrMsg"));
					            lf.setPassport((byte[])map.get("Passport"));
							}
						}
						logger.info("LoginVerify.verify:login success! qqNumber:" + lf.getPUin());
					}
				}
			}catch(Exception e){
				logger.error("", e);
			}
		}catch(Exception e){
			logger.error("", e);
		}

		return lf;

	}

	/*************************************************************************************************************************************
	 * 登出
	 * @param uin -[in],待登出的QQ号码
	 * @return the returned instance of type int
	 * -100 : RPC异常
	 *************************************************************************************************************************************/
	public int logout(int uin,int AppID,String clientIP,String skey){

		// -100 is returned when every address throws, or when urlAry itself cannot be read.
		int iRet = -100;

		try{
			int index = 0;

			int i=0;
			// Uses the same rotation as verify: a random start, then the following indexes with
			// wraparound, each at most once.
			while( i < urlAry.length){
				if(i == 0){
					index = ran.nextInt(urlAry.length);
				}else{
					index = (index + 1) % urlAry.length;
				}
				logger.debug("LoginVerify.logout: url " + urlAry[index]);
				try{
					iRet = lvs[index].logout(uin,AppID,clientIP,skey);
					logger.debug("LoginVerify.logout: iRet = " + iRet);	
				
					break;
				}catch(Exception e){
					logger.error("", e);
				}
				i++;
			}
		}catch(Exception e){
			logger.error("LoginVerify.logout:",e);
		}
		return iRet;
	}
}
