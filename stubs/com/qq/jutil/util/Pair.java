/*
 * Stand-in for the jutil pair: two public, mutable fields.
 */
package com.qq.jutil.util;

public class Pair<F, S> {
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
