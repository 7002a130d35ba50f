/*
 * Supplies the repository manager for a remote RDF server. It reads the server URL and credentials
 * from the configuration service and polls the server's "protocol" endpoint with HTTP GET,
 * retrying every five seconds until a 2xx answer arrives. Only then does it build the remote
 * manager. The base class calls initRepositoryManager on first repository access, so that caller
 * blocks for the whole wait.
 */
package eu.fentenex.configuration.deployment;

import com.tenforce.core.net.HttpClientFactory;
import com.tenforce.exception.TenforceException;
import com.tenforce.sesame.repository.RepositoryManagerOperations;

import eu.fentenex.configuration.api.ConfigurationService;

import javax.inject.Inject;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.openrdf.repository.manager.RepositoryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSystemConfigRepositoryService extends SystemConfigRepositoryService {
	
    private static final Logger log = LoggerFactory.getLogger(RemoteSystemConfigRepositoryService.class);
	
	@Inject
	private ConfigurationService configurationService;
	
	@Inject
	public HttpClientFactory httpClientFactory;
	
    @Override
    protected RepositoryManager initRepositoryManager() {
    	log.info("init remote system config repository manager...");
    	String serverUrl = configurationService.getKeyValue(ConfigurationService.internalRdfServerUrl);
    	String user = configurationService.getKeyValue(ConfigurationService.rdfUser);
    	String password = configurationService.getKeyValue(ConfigurationService.rdfPassword);
    	final String remoteServiceUrl = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "protocol";
    	log.info("ping remote repository service...'{}'", remoteServiceUrl);
    	pingAndSleep(remoteServiceUrl);
    	log.info("remote service available");
        return RepositoryManagerOperations.remoteManager(serverUrl, user, password);
    }

	private void pingAndSleep(String serverUrl) {
		try {
			while (! ping(serverUrl)) {
				log.warn("Cannot access remote repository service. Waiting... ['{}']", serverUrl);
				Thread.sleep(5000);
			}
		} catch (InterruptedException e) {
			TenforceException.rethrow(e);
		}
	}
	
	private boolean ping(String serverUrl){
		CloseableHttpClient httpClient = httpClientFactory.getInstance();
		// Try-with-resources closes only the response; the client obtained from the factory is
		// left open.
		try (CloseableHttpResponse response = httpClient.execute( new HttpGet(serverUrl))){
			StatusLine statusLine = response.getStatusLine();
			// Integer division keeps the hundreds digit, so 200 through 299 pass; for example, 204
			// / 100 = 2 is accepted, while 302 / 100 = 3 is not.
			return null != statusLine && statusLine.getStatusCode() / 100 == 2 ;
		} catch (Exception e) {
			// Any failure, such as a refused connection, is logged and treated as "not available
			// yet", so the caller keeps waiting.
			log.warn(e.getMessage());
		}
		return false;
	}
    
}
