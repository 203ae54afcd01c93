/*
 * Holds the outcome of a captcha check: msg for error text, and status, which starts as
 * VERIFY_FAIL until set to VERIFY_OK.
 */
package com.tencent.core.picVerify;

import java.io.Serializable;

public  class Result implements Serializable {

	private static final long serialVersionUID = 1231654926489770409L;
	
	public static final byte VERIFY_FAIL = 0;	//验证失败
	public static final byte VERIFY_OK = 1;		//验证成功；
	public String             msg;		//错误信息
	public byte status = VERIFY_FAIL;  
	
	
}
