package com.tencent.core.taf;

/**
 * A TAF proxy interface, as the caller's generated code would hold it.
 */
public interface FooPrx {
	String echo(String s);

	void fail(RuntimeException e);
}
