package com.tencent.core.login;

import java.io.Serializable;

/**
 * Result of a login check, filled by LoginVerify.verify either from the service's object or field
 * by field from a map. Serializable so it can cross the Hessian link.
 */
public class LoginInfoBean implements Serializable {

    /**
     * Keep this value fixed so serialized instances stay compatible with peers holding the same
     * class.
     */
    private static final long serialVersionUID = 3457606364951210342L;

    // / <summary>
    // / QQ号码
    // / </summary>
    public int pUin;
    // / <summary>
    // / 登陆时间
    // / </summary>
    public int pLogintime;
    // / <summary>
    // / 使用的头像
    // / </summary>
    public int pFace;
    // / <summary>
    // / 年龄
    // / </summary>
    public int pAge;
    // / <summary>
    // / 性别
    // / </summary>
    public int pGender;
    // / <summary>
    // / 返回的密保信息
    // / </summary>
    public String szPassport;
    // / <summary>
    // / 昵称
    // / </summary>
    public String szNick;
    // / <summary>
    // / 邮箱地址
    // / </summary>
    public String szMail;
    // / <summary>
    // / 帐号最后访问时间
    // / </summary>
    public int pLastaccesstime;
    // / <summary>
    // / 存取结果
    // / </summary>
    public int pResult;
    // / <summary>
    // / 错误信息
    // / </summary>
    public String szErrMsg;
    // / <summary>
    // / 错误信息长度
    // / </summary>
    public int iErrMsgLen = 256;
    // / <summary>
    // / 原始qq密保
    // / </summary>
    public byte[] Passport;
    
    /**
     * mobile has no accessor, and the map path in LoginVerify.verify never sets it, so there it
     * stays null.
     */
    public String mobile;


    // / <summary>
    // / QQ号码
    // / </summary>
    public int getPUin() {
        return pUin;
    }

    public void setPUin(int uin) {
        this.pUin = uin;
    }

    // / <summary>
    // / 登陆时间
    // / </summary>
    public int getPLogintime() {
        return pLogintime;
    }

    public void setPLogintime(int logintime) {
        this.pLogintime = logintime;
    }

    // / <summary>
    // / 使用的头像
    // / </summary>
    public int getPFace() {
        return pFace;
    }

    public void setPFace(int face) {
        this.pFace = face;
    }

    // / <summary>
    // / 年龄
    // / </summary>
    public int getPAge() {
        return pAge;
    }

    public void setPAge(int age) {
        this.pAge = age;
    }

    // / <summary>
    // / 性别
    // / </summary>
    public int getPGender() {
        return pGender;
    }

    public void setPGender(int gender) {
        this.pGender = gender;
    }

    // / <summary>
    // / 返回的密保信息
    // / </summary>
    public String getSzPassport() {
        return szPassport;
    }

    public void setSzPassport(String szPassport) {
        this.szPassport = szPassport;
    }

    // / <summary>
    // / 昵称
    // / </summary>
    public String getSzNick() {
        return szNick;
    }

    public void setSzNick(String szNick) {
        this.szNick = szNick;
    }

    // / <summary>
    // / 邮箱地址
    // / </summary>
    public String getSzMail() {
        return szMail;
    }

    public void setSzMail(String szMail) {
        this.szMail = szMail;
    }

    // / <summary>
    // / 帐号最后访问时间
    // / </summary>
    public int getPLastaccesstime() {
        return pLastaccesstime;
    }

    public void setPLastaccesstime(int lastaccesstime) {
        this.pLastaccesstime = lastaccesstime;
    }

    // / <summary>
    // / 存取结果
    // / </summary>
    public int getPResult() {
        return pResult;
    }

    public void setPResult(int result) {
        this.pResult = result;
    }

    // / <summary>
    // / 错误信息
    // / </summary>
    public String getSzErrMsg() {
        return szErrMsg;
    }

    public void setSzErrMsg(String szErrMsg) {
        this.szErrMsg = szErrMsg;
    }

    // / <summary>
    // / 原始qq密保
    // / </summary>
    public byte[] getPassport() {
        // Returns the stored array itself, so changes by the caller show up in the bean.
        return Passport;
    }

    /**
     * Stores the reference without copying it.
     */
    public void setPassport(byte[] passport) {
        Passport = passport;
    }

	/**
	 * @return the iErrMsgLen
	 */
	public int getIErrMsgLen() {
		// Starts at 256 until set. The map path in LoginVerify.verify overwrites it, and a missing
		// "iErrMsgLen" key there makes the unboxing throw, so verify returns null.
		return iErrMsgLen;
	}

	/**
	 * @param iErrMsgLen the iErrMsgLen to set
	 */
	public void setIErrMsgLen(int iErrMsgLen) {
		this.iErrMsgLen = iErrMsgLen;
	}

}
