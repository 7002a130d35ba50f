// Stand-in for the maker's SailType, which no registry serves: only the members the library calls.
package com.tenforce.sesame.repository;

public enum SailType {
	sesameNativeStore {
		@Override
		public <OUT> OUT accept(Visitor<OUT> visitor, RepositoryParams params) {
			return visitor.visitSesameNativeStore(params);
		}
	};

	public abstract <OUT> OUT accept(Visitor<OUT> visitor, RepositoryParams params);

	public interface Visitor<OUT> {
		OUT visitSesameNativeStore(RepositoryParams params);
	}
}
