package com.tencent.core.taf;

/**
 * The generated helper that the stand-in Communicator instantiates for FooPrx.
 */
public class FooPrxHelper implements FooPrx {
	public String echo(String s) {
		return "echo:" + s;
	}

	public void fail(RuntimeException e) {
		throw e;
	}
}
