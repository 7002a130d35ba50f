// Stand-in for the maker's CastFunction, which no registry serves: only the members the library calls.
package com.tenforce.core.guava;

import com.google.common.base.Function;

/**
 * Returns its input, cast to the output type.
 */
public class CastFunction<F, T> implements Function<F, T> {

	@Override
	@SuppressWarnings("unchecked")
	public T apply(F input) {
		return (T) input;
	}
}
