/*
 * Runs the database store against PostgreSQL. Each test gets its own schema, loaded with the
 * shipped script and four key-value rows, and its data source is bound in a simulated JNDI context
 * before the Spring context starts. A store file with a different default.language is also set, so
 * the value read shows which store was chosen. Teardown closes the context, clears the bindings
 * and the property, and drops the schema with cascade.
 */
package eu.fentenex.configuration.databaseimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.fentenex.configuration.TestSupport;
import eu.fentenex.configuration.TestSupport.Listener;
import eu.fentenex.configuration.api.ConfigurationJsonUtils;
import eu.fentenex.configuration.api.ConfigurationService;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Runs the database store on PostgreSQL (PGHOST, PGPORT, PGDATABASE and PGUSER, by default
 * 127.0.0.1:5432, test, postgres), with the shipped schema loaded into a fresh schema of each test.
 */
@SuppressWarnings("deprecation")
public class DatabaseConfigurationTest {

	/**
	 * Activated once for the class and deactivated after it; each test only binds names and clears
	 * them.
	 */
	private static SimpleNamingContextBuilder jndi;
	private JdbcTemplate jdbc;
	private String schema;
	private AnnotationConfigApplicationContext context;
	private ConfigurationService service;

	private static String setting(String name, String otherwise) {
		// A blank or unset variable falls back to the default, so an unset PGPORT gives 5432.
		return StringUtils.defaultIfBlank(System.getenv(name), otherwise);
	}

	private static DriverManagerDataSource dataSource(String schema) {
		// With schema null the URL has no currentSchema, which is how setUp connects to create the
		// schema; otherwise, for example, ?currentSchema=esco_config_test_123 makes unqualified
		// table names resolve in that schema.
		String url = "jdbc:postgresql://" + setting("PGHOST", "127.0.0.1") + ":" + setting("PGPORT", "5432") + "/"
				+ setting("PGDATABASE", "test") + (schema == null ? "" : "?currentSchema=" + schema);
		return new DriverManagerDataSource(url, setting("PGUSER", "postgres"), "");
	}

	@BeforeClass
	public static void activateJndi() throws Exception {
		// Installs an empty in-memory naming context as the JVM-wide initial context, so JNDI
		// lookups during these tests see only what setUp binds.
		jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
	}

	@AfterClass
	public static void deactivateJndi() {
		jndi.clear();
		jndi.deactivate();
	}

	@Before
	public void setUp() throws Exception {
		// nanoTime keeps schema names apart between tests and runs, so a schema left over from an
		// earlier run does not clash.
		schema = "esco_config_test_" + System.nanoTime();
		// Created through a connection with no current schema, since the new schema does not exist
		// yet.
		new JdbcTemplate(dataSource(null)).execute("create schema " + schema);
		DriverManagerDataSource dataSource = dataSource(schema);
		// The script runs on the schema-scoped data source, so its tables are created in the new
		// schema.
		new ResourceDatabasePopulator(new ClassPathResource("esco-configuration-schema.sql")).execute(dataSource);
		jdbc = new JdbcTemplate(dataSource);
		// Four rows, which databaseStoreIsChosenAndReadsValues counts through getAllKeyValues; the
		// two session key rows supply the ids that listener requests must carry.
		jdbc.update("insert into esco_config_key_value (kv_key, kv_value) values ('default.language', 'en'), "
				+ "('supported.languages', 'en,fr'), ('internal.session.key.current', 'current-id'), "
				+ "('internal.session.key.previous', 'previous-id')");
		// Bound before startContext, because the beans are created during refresh.
		jndi.bind("java:comp/env/jdbc/EscoConfiguration", dataSource);
		// The file says de while the database says en, so reading en shows that the database store
		// was chosen.
		TestSupport.useStoreFile("default.language=de");
		context = TestSupport.startContext();
		service = context.getBean(ConfigurationService.class);
	}

	@After
	public void tearDown() {
		context.close();
		jndi.clear();
		System.clearProperty(TestSupport.storeFileProperty);
		// cascade drops the tables together with the schema.
		jdbc.execute("drop schema " + schema + " cascade");
	}

	@Test
	public void databaseStoreIsChosenAndReadsValues() {
		assertTrue(service instanceof DatabaseConfigurationService);
		assertEquals("en", service.getKeyValue("default.language"));
		// getKeyValue returns an empty string for a missing key, while getKeyValues leaves the
		// missing key out.
		assertEquals("", service.getKeyValue("missing.key"));
		Properties values = service.getKeyValues("supported.languages", "missing.key");
		assertEquals("en,fr", values.getProperty("supported.languages"));
		assertFalse(values.containsKey("missing.key"));
		assertEquals(4, service.getAllKeyValues().size());
	}

	@Test
	public void dataChangedUpdatesRowsAndTellsEveryListener() throws Exception {
		try (Listener first = new Listener(200); Listener second = new Listener(200)) {
			jdbc.update("insert into esco_config_listeners (l_url) values (?), (?)", first.url(), second.url());
			// 2500 characters, so the value has to be stored and read back at that length.
			String longValue = StringUtils.repeat("0123456789", 250);
			Properties change = new Properties();
			change.setProperty("supported.languages", longValue);
			change.setProperty("new.key", "new");

			assertEquals(ConfigurationService.Status.success, service.dataChanged(change).getStatus());

			assertEquals(longValue, service.getKeyValue("supported.languages"));
			assertEquals(longValue, service.getAllKeyValues().getProperty("supported.languages"));
			// new.key was in the change but reads back empty, so the test expects dataChanged to
			// update existing rows and not add keys.
			assertEquals("", service.getKeyValue("new.key"));
			for (Listener listener : Arrays.asList(first, second)) {
				assertEquals(longValue, ConfigurationJsonUtils.parseJson(listener.bodies.get(0)).getProperties()
						.getProperty("supported.languages"));
				// Each listener must receive both session ids from the database rows in its
				// header.
				assertTrue(listener.sessionIds.get(0).containsAll(Arrays.asList("current-id", "previous-id")));
			}
		}
	}

	@Test
	public void failedUpdateIsAnErrorAndTellsNoListener() throws Exception {
		try (Listener listener = new Listener(200)) {
			jdbc.update("insert into esco_config_listeners (l_url) values (?)", listener.url());
			// Dropping this column makes the update fail, so the test can check that a failed
			// write reports error.
			jdbc.execute("alter table esco_config_key_value drop column kv_value_long");
			Properties change = new Properties();
			change.setProperty("default.language", "fr");

			assertEquals(ConfigurationService.Status.error, service.dataChanged(change).getStatus());
			// No request reached the listener, so no listener is told about a change that failed
			// to be written.
			assertTrue(listener.bodies.isEmpty());
		}
	}

	@Test
	public void usersAreCreatedSavedAndLoaded() {
		TestSupport.assertUsersAreCreatedSavedAndLoaded(service);
	}
}
