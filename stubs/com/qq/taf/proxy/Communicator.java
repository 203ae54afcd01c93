/*
 * Stand-in for the TAF RPC framework's communicator, which no registry serves. It keeps the
 * settings it is given and makes proxies from the caller's generated helper class; it opens no
 * connection of its own.
 */
package com.qq.taf.proxy;

public class Communicator {
	private String locator;
	private String stat;
	private String modulename;
	private int maxInvokeTimeout;
	private int sendThreadNum;
	private int asyncCallbackThreadNum;
	private int refreshEndpointInterval;

	public void setLocator(String locator) {
		this.locator = locator;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}

	public void setModulename(String modulename) {
		this.modulename = modulename;
	}

	public void setMaxInvokeTimeout(int maxInvokeTimeout) {
		this.maxInvokeTimeout = maxInvokeTimeout;
	}

	public void setSendThreadNum(int sendThreadNum) {
		this.sendThreadNum = sendThreadNum;
	}

	public void setAsyncCallbackThreadNum(int asyncCallbackThreadNum) {
		this.asyncCallbackThreadNum = asyncCallbackThreadNum;
	}

	public void setRefreshEndpointInterval(int refreshEndpointInterval) {
		this.refreshEndpointInterval = refreshEndpointInterval;
	}

	/**
	 * A new proxy for the object objName: an instance of the generated helper class.
	 */
	public Object stringToProxy(String objName, Class<?> helperClass) throws Exception {
		return helperClass.getDeclaredConstructor().newInstance();
	}
}
