package com.tencent.core.face;

/**
 * Remote service reached through the Hessian proxy built in QQCustomFace.
 */
public interface QQCustomFaceService {

	/**
	 * 查询用户自定义头像
	 * @param uin
	 * @return 
	 * 		返回用户的自定义头像URL
	 */
	public String getCustomFaceUrl(int uin);
}
