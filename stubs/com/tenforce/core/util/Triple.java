// Stand-in for the maker's Triple, which no registry serves: only the members the library calls.
package com.tenforce.core.util;

public class Triple<ONE, TWO, THREE> extends Pair<ONE, TWO> {

	private final THREE three;

	public Triple(ONE one, TWO two, THREE three) {
		super(one, two);
		this.three = three;
	}
}
