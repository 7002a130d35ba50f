/*
 * Base class for configuration service implementations. It pushes change notifications to listener
 * URLs and caches the internal session id pair that it reads from configuration keys.
 * notifyListener strips the session keys from the changes, serialises the rest to JSON and posts
 * it to each listener with both session ids as headers, turning any per-listener failures into a
 * warning result. getCurrentInternalSessionIds reloads the pair once its expiry time has passed,
 * and isInternalSessionIdValid compares incoming values against that pair. One monitor guards both
 * the lazily read key method and the session id refresh, and subclasses supply getKeyValue.
 */
package eu.fentenex.configuration.api;

import com.tenforce.core.net.HttpClientFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigurationService implements ConfigurationService {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractConfigurationService.class);
	
	private final HttpClientFactory httpClientFactory;

	/**
	 * The factory is asked for a client on every listener post, not once here.
	 */
	protected AbstractConfigurationService(HttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	protected DataChanged notifyListener(final Collection<String> listeners, final Properties changeProperties,
			final DataContainer[] dataContainers) {
		// Removing the session keys changes the caller's Properties. A change made only of session
		// keys therefore counts as empty and notifies nobody.
		changeProperties.remove(internalSessionKeyCurrent);
		changeProperties.remove(internalSessionKeyPrevious);

		// With no remaining properties and no containers, listeners are skipped and success is
		// returned. An empty listener collection also ends in success.
		if (!changeProperties.isEmpty() || null != dataContainers && dataContainers.length > 0) {
			log.info("notify listeners START");
			final String json = ConfigurationJsonUtils.createJson(changeProperties, dataContainers);
			// One entity built from the JSON string is set on every request in the loop.
			StringEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
			
			String failedList = "";
			
			for(final String listenerUrl : listeners) {
				log.info("notify listener: {}", listenerUrl);
				HttpPost request = new HttpPost(listenerUrl);
				
				Pair<String, String> currentInternalSessionIds = getCurrentInternalSessionIds();
				// both the current and the previous internal session id are sent under the same header name
				request.addHeader(internalSessionIdHeaderName, currentInternalSessionIds.getLeft());
				request.addHeader(internalSessionIdHeaderName, currentInternalSessionIds.getRight());
	
				request.setEntity(entity);

				try (final CloseableHttpResponse response = httpClientFactory.getInstance().execute(request)){
					final StatusLine statusLine = response.getStatusLine();
					// Integer division groups the codes: 204/100 is 2 and passes, while 302/100 is
					// 3 and counts as a failure, as does a missing status line.
					if(null == statusLine || statusLine.getStatusCode() / 100 != 2){
						throw new IOException("HTTP result not 2xx status: " + statusLine);
					}
				} catch (IOException exception) {
					// A failure never stops the loop. Each one adds an entry like [url - message]
					// on its own line, and the caller gets a warning carrying all of them.
					failedList += "["+listenerUrl+" - "+exception.getMessage()+"]"+"\n";
					log.warn("Failed to send event to {}", listenerUrl, exception);
				}
			}
			
			log.info("notify listener DONE");
			return (failedList.isEmpty())?
					new DataChanged(Status.success, "OK"):
					new DataChanged(Status.warning, failedList);
		}else{
			return new DataChanged(Status.success, "OK");
		}		
	}
	
	private final Object monitor = new Object();
	/**
	 * These fields are volatile so that the unsynchronised fast-path reads in the getters see
	 * values written inside the monitor.
	 */
	private volatile String currentInternalSessionId;
	private volatile String previousInternalSessionId;
	/**
	 * Epoch milliseconds. It starts at 0, so the first call to getCurrentInternalSessionIds always
	 * loads the ids.
	 */
	private volatile long currentInternalSessionExpireTime;
	private volatile InternalSessionKeyMethod internalSessionKeyMethodValue;

	/**
	 * Double-checked lazy read: the method key is fetched once per instance and kept from then on,
	 * with unknown values mapped to dynamic.
	 */
	private InternalSessionKeyMethod getInternalSessionKeyMethod() {
		//performance optimization: avoid getting this property every time.
		if (null == internalSessionKeyMethodValue) {
			synchronized(monitor) {
				if(null == internalSessionKeyMethodValue) {
					internalSessionKeyMethodValue = InternalSessionKeyMethod.getFromConfigurationValue(getKeyValue(internalSessionKeyMethod));
				}
			}
		}
		return internalSessionKeyMethodValue;
	}

	@Override
	public Pair<String, String> getCurrentInternalSessionIds() {
		log.debug("currentInternalSessionExpireTime: {}", currentInternalSessionExpireTime);
		log.debug("System.currentTimeMillis(): {}", System.currentTimeMillis());
		log.debug("Internal session id remaining time: {}", (currentInternalSessionExpireTime - System.currentTimeMillis()));
		if (currentInternalSessionExpireTime < System.currentTimeMillis()) {
			synchronized (monitor) {
				// Checked again inside the monitor, so threads that were waiting behind a refresh
				// do not reload the keys a second time.
				if (currentInternalSessionExpireTime < System.currentTimeMillis()) {
					log.debug("Going to get the new internal session id");
					currentInternalSessionId = getKeyValue(internalSessionKeyCurrent);
					previousInternalSessionId = getKeyValue(internalSessionKeyPrevious);
					// Dynamic keys expire after the interface's period: ids loaded at 1,000,000 ms
					// are reloaded after 1,600,000 ms. Fixed and disabled never expire, so their
					// keys are read only once.
					currentInternalSessionExpireTime = (getInternalSessionKeyMethod() == InternalSessionKeyMethod.dynamic)?
						System.currentTimeMillis() + internalSessionIdHeaderExpirePeriod :
						Long.MAX_VALUE;
					log.debug("New current internal session id loaded");
					log.debug("New previous internal session id loaded");
					log.debug("New expireTime: {}", currentInternalSessionExpireTime);
				}
			}
		}
		return new ImmutablePair<String, String>(currentInternalSessionId, previousInternalSessionId);
	}

	@Override
	public final boolean isInternalSessionIdValid(List<String> toCheckValues) {

		// Disabled accepts any input, including an empty list.
		if (getInternalSessionKeyMethod() == InternalSessionKeyMethod.disabled) {
			return true;
		}

		Pair<String, String> current = getCurrentInternalSessionIds();

		// A single match is enough. With checking enabled, an empty list returns false, and the
		// pair may have been refreshed just before by the call above.
		for (String toCheck: toCheckValues) {
			log.debug("Checking internal session id value");

			if (toCheck.equals(current.getLeft())
				|| toCheck.equals(current.getRight())
				|| toCheck.equals(currentInternalSessionId)
				|| toCheck.equals(previousInternalSessionId)
				) {
				return true;
			}
		}

		return false;
	}

}
