/*
 * Tests the store backed by the properties file named in the system property: reading values,
 * saving changes and notifying listeners, storing users, the internal session id methods, and the
 * session id headers on the context's RestTemplate. Each test writes a store file and starts a
 * context through start, which also checks that the properties-file store was chosen; tearDown
 * closes any context still open and clears the property.
 */
package eu.fentenex.configuration.propertiesfileimpl;

import static eu.fentenex.configuration.TestSupport.startContext;
import static eu.fentenex.configuration.TestSupport.useStoreFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.fentenex.configuration.TestSupport;
import eu.fentenex.configuration.TestSupport.Listener;
import eu.fentenex.configuration.api.AbstractConfigurationService;
import eu.fentenex.configuration.api.ConfigurationJsonUtils;
import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.ConfigurationUpdateData;
import eu.fentenex.configuration.api.DataContainer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.client.RestTemplate;

public class PropertiesFileConfigurationTest {

	private AnnotationConfigApplicationContext context;

	@After
	public void tearDown() {
		// Null when a test has already closed and dropped its own context, as the session id loop
		// does.
		if (context != null) {
			context.close();
		}
		System.clearProperty(TestSupport.storeFileProperty);
	}

	private ConfigurationService start(String... lines) throws Exception {
		// The file must be named before the context starts.
		useStoreFile(lines);
		context = startContext();
		ConfigurationService service = context.getBean(ConfigurationService.class);
		assertTrue(service instanceof SystemPropertyPropertiesFileConfigurationService);
		return service;
	}

	@Test
	public void readsValues() throws Exception {
		ConfigurationService service = start("default.language=en", "supported.languages=en,fr");
		assertEquals("en", service.getKeyValue("default.language"));
		Properties values = service.getKeyValues("supported.languages", "missing.key");
		assertEquals("en,fr", values.getProperty("supported.languages"));
		// Unlike the database store, this store returns a missing key with an empty value instead
		// of leaving it out.
		assertEquals("", values.getProperty("missing.key"));
		// Only the two keys from the file are counted.
		assertEquals(2, service.getAllKeyValues().size());
	}

	@Test
	public void dataChangedSavesTheFileAndTellsEveryListener() throws Exception {
		// A port with nothing bound to it, so requests to this URL are refused.
		String refusedUrl = "http://127.0.0.1:" + TestSupport.freePort() + "/listener";
		try (Listener ok = new Listener(200); Listener failing = new Listener(500)) {
			File file = useStoreFile("internal.session.key.current=current-id", "internal.session.key.previous=previous-id",
					"configuration.listener.url.a=" + refusedUrl, "configuration.listener.url.b=" + failing.url(),
					"configuration.listener.url.c=" + ok.url());
			context = startContext();
			Properties change = new Properties();
			change.setProperty("default.language", "fr");
			// Sends the current session id with the value it already has; only default.language
			// reaches the listeners, as checked below.
			change.setProperty("internal.session.key.current", "current-id");

			ConfigurationService.DataChanged result = context.getBean(ConfigurationService.class)
					.dataChanged(change, DataContainer.kpi_observed_dataset);

			// A partial failure to notify is a warning and not an error, and the message names
			// each failed listener URL but not the one that answered 200.
			assertEquals(ConfigurationService.Status.warning, result.getStatus());
			assertTrue(result.getMessage().contains(refusedUrl));
			assertTrue(result.getMessage().contains(failing.url()));
			assertFalse(result.getMessage().contains(ok.url()));
			Properties saved = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				saved.load(in);
			}
			// The change was written to the file even though some listeners failed.
			assertEquals("fr", saved.getProperty("default.language"));
			// The listener answering 500 was sent exactly one request.
			assertEquals(1, failing.bodies.size());
			ConfigurationUpdateData sent = ConfigurationJsonUtils.parseJson(ok.bodies.get(0));
			// Only default.language was sent; the unchanged session key was left out.
			assertEquals(Collections.singleton("default.language"), sent.getProperties().stringPropertyNames());
			// The container passed to dataChanged is carried in the notification.
			assertEquals(DataContainer.kpi_observed_dataset, sent.getDataContainers()[0]);
			// Requests carry both session ids from the file.
			assertTrue(ok.sessionIds.get(0).containsAll(Arrays.asList("current-id", "previous-id")));
		}
	}

	@Test
	public void usersAreCreatedSavedAndLoaded() throws Exception {
		TestSupport.assertUsersAreCreatedSavedAndLoaded(start("default.language=en"));
	}

	/**
	 * dynamic keeps the ids for ten minutes and then reloads them; fixed and disabled load them
	 * once; disabled lets every list pass.
	 */
	@Test
	public void internalSessionIdsFollowTheMethod() throws Exception {
		// Reads the private expiry time of AbstractConfigurationService by reflection, so the test
		// can check and reset it without waiting ten minutes.
		Field expireTime = AbstractConfigurationService.class.getDeclaredField("currentInternalSessionExpireTime");
		expireTime.setAccessible(true);
		for (String method : new String[] { "dynamic", "fixed", "disabled" }) {
			// Each method gets a new file and context; the context is closed and set to null at
			// the end of each pass, so tearDown does not close it twice.
			ConfigurationService service = start("internal.session.key.method=" + method,
					"internal.session.key.current=c1", "internal.session.key.previous=p1");
			long before = System.currentTimeMillis();
			assertEquals("c1", service.getCurrentInternalSessionIds().getLeft());
			assertEquals("p1", service.getCurrentInternalSessionIds().getRight());
			// Rewrites the store file with new ids, so the next read shows whether the service
			// reloads.
			FileUtils.writeLines(new File(System.getProperty(TestSupport.storeFileProperty)),
					Arrays.asList("internal.session.key.current=c2", "internal.session.key.previous=p2"));
			// Still c1, so the ids are cached and not reread on each call.
			assertEquals("c1", service.getCurrentInternalSessionIds().getLeft());
			// A list passes when it contains the previous id, even if its other entries are
			// unknown.
			assertTrue(service.isInternalSessionIdValid(Arrays.asList("other", "p1")));
			// An empty list passes only under disabled.
			assertEquals(method.equals("disabled"), service.isInternalSessionIdValid(Collections.<String>emptyList()));
			if (method.equals("dynamic")) {
				long expires = expireTime.getLong(service);
				// The expiry is 600000 ms, ten minutes, after a load that happened between before
				// and now.
				assertTrue(expires >= before + 600000L && expires <= System.currentTimeMillis() + 600000L);
				// Setting the expiry to 0 puts it in the past, so the next call reloads from the
				// rewritten file.
				expireTime.setLong(service, 0L);
				assertEquals("c2", service.getCurrentInternalSessionIds().getLeft());
				assertEquals("p2", service.getCurrentInternalSessionIds().getRight());
			} else {
				// fixed and disabled never expire: their expiry is Long.MAX_VALUE.
				assertEquals(Long.MAX_VALUE, expireTime.getLong(service));
			}
			context.close();
			context = null;
		}
	}

	@Test
	public void restTemplateRequestsCarryBothSessionIds() throws Exception {
		start("internal.session.key.current=current-id", "internal.session.key.previous=previous-id");
		try (Listener listener = new Listener(200)) {
			// The RestTemplate bean sends both ids as values of the same header, current first.
			context.getBean(RestTemplate.class).getForObject(listener.url(), String.class);
			assertEquals(Arrays.asList("current-id", "previous-id"), listener.sessionIds.get(0));
		}
	}
}
