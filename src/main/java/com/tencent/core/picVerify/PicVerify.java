package com.tencent.core.picVerify;

import com.qq.thessian.client.HessianProxyFactory;
import com.tencent.config.client.ConfManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Client for picture and SMS verification. It uses the same random start and wraparound retry over
 * configured URLs as LoginVerify.
 */
public class PicVerify {
	private static final Logger logger = Logger.getLogger(PicVerify.class);

	private static Random ran = new Random();

	private static final long READ_TIME_OUT = 10000;

	//url分隔符
	private static final String SEP_STR = ";";

	private static volatile String[] urlAry = null;

	private static HessianProxyFactory factory = null;

	private static PicVerifyService[] pvs = null;

	/**
	 * This must stay below urlAry, factory and pvs. Static initializers run in text order, so an
	 * earlier position would let their "= null" overwrite what init sets.
	 */
	private static PicVerify client = new PicVerify();

	public static PicVerify getInstance(){
		return client;
	}

	private PicVerify(){
		// init runs once when the singleton is built at class load. The ConfManager reload also
		// calls init again.
		init("","");
	}

	public static void init(String path, String file){
		factory = new HessianProxyFactory();
		factory.setReadTimeout(READ_TIME_OUT);
		String picurl = "";
		ConfManager cm = ConfManager.getInstance();
		if(cm != null){
			cm.addReInitMethod("web_kernel", "basic", "com.tencent.core.picVerify.PicVerify", "init");

			picurl = cm.getStringPara("web_kernel.basic.pic_url",
					"http://172.16.58.63:8181/service/pic_verify");
		}
		logger.debug("PicVerify.verify:picurl=" + picurl);
		// The proxies are built before pvs, then urlAry, is replaced, so a request running
		// meanwhile never meets an unfilled proxy array.
		String[] urls = picurl.split(SEP_STR);
		if(urls != null && urls.length > 0){
			PicVerifyService[] services = new PicVerifyService[urls.length];
			for(int i = 0; i < urls.length; i++){
				try {
					//调用相关的Hessian服务来完成调用
					services[i] = (PicVerifyService)factory.create(PicVerifyService.class, urls[i]);
				} catch (MalformedURLException e) {
					logger.error("", e);
				}
			}
			pvs = services;
		}
		urlAry = urls;

	}

	public Result verify(int appId, HttpServletRequest request){

		Result res = new Result();

		String szCode = request.getParameter("verifycode");

		String sessionid = null;
		Cookie[] cookies = request.getCookies();

		// Only the first "verifysession" cookie is used, and its name is matched ignoring case.
		for(int i=0; cookies!=null && i<cookies.length; i++){
			Cookie cookie = cookies[i];
			if("verifysession".equalsIgnoreCase(cookie.getName())){
				sessionid = cookie.getValue();
				break;
			}
		}

		// The remote host is resolved to its address. An unknown host, or an IPv6 address that the
		// service's int cannot hold, leaves ips at 0.
		String uHost=request.getRemoteHost();
		int ips=0;
		try {
			InetAddress ia=InetAddress.getByName(uHost);
			byte[] address=ia instanceof Inet4Address ? ia.getAddress() : new byte[4];
			ips= ips| ((address[0]<<24));
			ips= ips| (((address[1] & 0xFF)<<16));
			ips= ips| (((address[2] & 0xFF)<<8));
			ips= ips| (address[3] & 0xFF);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		int uPort=0;
		try{
			// The port sent is always 80.
			uPort = 80;
			logger.debug("uPort:"+uPort);
			int index = 0;

			int i=0;
			while( i < urlAry.length){
				if(i == 0){
					index = ran.nextInt(urlAry.length);
				}else{
					index = (index + 1) % urlAry.length;
				}
				logger.debug("PicVerify.verify: index=" + index + ", url=" + urlAry[index]);
				try{
					logger.debug("szCode="+szCode);
					// If every URL throws, res stays the default Result, whose status is
					// VERIFY_FAIL.
					res = pvs[index].verify(szCode,appId,ips,(short)uPort,sessionid);

					break;
				}catch(Exception e){
					logger.error("", e);
				}
				i++;
			}
			logger.debug("res " + res.status);
		}catch(Exception e){
			logger.error("", e);
		}

		return res;
	}

	/*
	 * @function    获取验证图片信息
	 * @return      the returned instance of type String[]
	 */
	public String[] getPicVerify(){
		// Stays null when every URL throws.
		String[] res = null;

		try{
			int index = 0;

			int i=0;
			while( i < urlAry.length){
				if(i == 0){
					index = ran.nextInt(urlAry.length);
				}else{
					index = (index + 1) % urlAry.length;
				}
				logger.debug("PicVerify.getPicVerify: index=" + index + ", url=" + urlAry[index]);
				try{
					res = pvs[index].getPicVerify();

					break;
				}catch(Exception e){
					logger.error("", e);
				}
				i++;
			}
			logger.debug("res " + Arrays.toString(res));
		}catch(Exception e){
			logger.error("", e);
		}

		return res;
	}

	/*
	 * @function    提交手机号与短信验证码
	 * @param       mobile:手机号
	 * @param       smsCode:短信验证码
	 * @return      the returned instance of type int
	 *              	-100 :调用失败
	 */
	public int reqOpen(String mobile, String smsCode){
		// Stays -100 when every URL throws.
		int res = -100;

		try{
			int index = 0;

			int i=0;
			while( i < urlAry.length){
				if(i == 0){
					index = ran.nextInt(urlAry.length);
				}else{
					index = (index + 1) % urlAry.length;
				}
				logger.debug("PicVerify.reqOpen: index=" + index + ", url=" + urlAry[index]);
				try{
					res = pvs[index].reqOpen(mobile, smsCode);

					break;
				}catch(Exception e){
					logger.error("", e);
				}
				i++;
			}
			logger.debug("res " + res);
		}catch(Exception e){
			logger.error("", e);
		}

		return res;
	}

	/*
	 * @function    请求发送手机验证码
	 * @param       mobile:手机号
	 * @param       picContent:图片验证内容
	 * @param       picId:图片id
	 * @return      the returned instance of type int
	 * 				-100:调用失败
	 */
	public int getSMSVerify(String mobile, String picContent, String picId){
		// Stays -100 when every URL throws.
		int res = -100;

		try {
			//调用相关的Hessian服务来完成调用
			int index = 0;

			int i=0;
			while( i < urlAry.length){
				if(i == 0){
					index = ran.nextInt(urlAry.length);
				}else{
					index = (index + 1) % urlAry.length;
				}
				logger.debug("PicVerify.getSMSVerify: index=" + index + ", url=" + urlAry[index]);
				try{
					res = pvs[index].getSMSVerify(mobile, picContent, picId);

					break;
				}catch(Exception e){
					logger.error("", e);
				}
				i++;
			}
			logger.debug("res " + res);
		}catch(Exception e){
			logger.error("", e);
		}

		return res;
	}

}
