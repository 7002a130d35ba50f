// Stand-in for the maker's Pair, which no registry serves: only the members the library calls.
package com.tenforce.core.util;

public class Pair<ONE, TWO> {

	private final ONE one;
	private final TWO two;

	public Pair(ONE one, TWO two) {
		this.one = one;
		this.two = two;
	}

	public ONE getOne() {
		return one;
	}

	public TWO getTwo() {
		return two;
	}
}
