package com.tencent.core.picVerify;

/**
 * Remote interface behind the Hessian proxies. ip is the IPv4 address packed big-endian into an
 * int, as PicVerify.verify builds it.
 */
public interface PicVerifyService {

	/**
	 * 返回验证码校验结果
	 * @param szCode：验证码
	 * @param appId：appid
	 * @param ip:客户端IP
     * @param port:端口号
     * @param sessionid：验证码服务的sessionid
	 */
	public Result verify(String szCode,int appId, int ip, short port, String sessionid);

	/*
	 * @function    获取验证图片信息
	 * @return      the returned instance of type String[]
	 */
	public String[] getPicVerify();

	/*
	 * @function    请求发送手机验证码
	 * @param       mobile:手机号
	 * @param       picContent:图片验证内容
	 * @param       picId:图片id
	 * @return      the returned instance of type int
	 */
	public int getSMSVerify(String mobile, String picContent, String picId);

	/*
	 * @function    提交手机号与短信验证码
	 * @param       mobile:手机号
	 * @param       smsCode:短信验证码
	 * @return      the returned instance of type int
	 */
	public int reqOpen(String mobile, String smsCode);
}
