/*
 * Stand-in for the TAF RPC framework's exception of the same name.
 */
package com.qq.taf.proxy.exec;

public class TafProxyConfigException extends RuntimeException {
}
