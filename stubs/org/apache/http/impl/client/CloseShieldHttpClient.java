// Stand-in for the maker's CloseShieldHttpClient (not part of Apache HttpClient): only the members the library calls.
package org.apache.http.impl.client;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Hands every request to a shared client and keeps that client open when it is closed itself.
 */
@SuppressWarnings("deprecation")
public class CloseShieldHttpClient extends CloseableHttpClient {

	private final CloseableHttpClient sharedClient;

	public CloseShieldHttpClient(CloseableHttpClient sharedClient) {
		this.sharedClient = sharedClient;
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return sharedClient.execute(target, request, context);
	}

	@Override
	public void close() {
		ignoreClose();
	}

	/**
	 * Leaves the shared client open.
	 */
	public void ignoreClose() {
	}

	@Override
	public HttpParams getParams() {
		return sharedClient.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return sharedClient.getConnectionManager();
	}
}
