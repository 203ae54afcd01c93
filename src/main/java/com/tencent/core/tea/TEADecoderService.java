/*
 * Declares the remote contract that TEADecoder calls through a Hessian proxy: a single check that
 * reports whether a client's key is valid for the given id, IP and version.
 */
package com.tencent.core.tea;

public interface TEADecoderService {

    /* 
     *  验证客户端密码.
     * 
     *  - clientUin：身份证
     *
     *  - clientKey：经过TEA加密的密码
     *
     *  - clientIp：发送客户端的时候的IP
     *
     *  - clientVersion：客户端版本号或者是应用名
     *
     */
    public boolean verifyClientKey(java.lang.String clientUin,
        java.lang.String clientKey, java.lang.String clientIp,
        java.lang.String clientVersion);
}
