package com.tencent.core.login;

import java.util.Map;

/**
 * Remote interface behind the Hessian proxies. LoginVerify.verify reads "iRet" (1 means success)
 * and "qqlogin" from the returned map.
 */
public interface LoginVerifyService {

	/**
	 * 验证用户登录
	 *
	 * @param uin: 待验证的QQ号码
	 * @param skey：skey串
	 * @param clientIP：客户端IP
	 * @param AppID：appid
	 */
	public Map  verify(int uin,String skey,String clientIP,int AppID);
	/*************************************************************************************************************************************
	 * 登出
	 * @param uin:[in],待登出的QQ号码
	 * @param AppID:appid
	 * @param clientIP:客户端IP
	 * @param skey:skey串
	 *************************************************************************************************************************************/
	public int    logout(int uin,int AppID,String clientIP,String skey);
}
