// Stand-in for the maker's HttpClientFactory, which no registry serves: only the members the library calls.
package com.tenforce.core.net;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.CloseShieldHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Hands out one shared pooled client, shielded from close, that sets the configuration's default
 * headers on every request.
 */
public class HttpClientFactory {

	private final CloseShieldHttpClient instance;

	public HttpClientFactory(final HttpClientFactoryConfiguration configuration) {
		instance = new CloseShieldHttpClient(HttpClients.custom()
				.addInterceptorLast(new HttpRequestInterceptor() {
					@Override
					public void process(HttpRequest request, HttpContext context) {
						configuration.setDefaultHeaders(request);
					}
				})
				.build());
	}

	public CloseShieldHttpClient getInstance() {
		return instance;
	}
}
