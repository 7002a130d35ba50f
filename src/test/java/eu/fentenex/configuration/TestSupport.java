/*
 * Test helpers that start the library the way the example program does, point it at a temporary
 * properties store through a system property, and run local HTTP listeners that record change
 * notifications. Tests call useStoreFile before startContext and clear the property afterwards,
 * and with the property cleared a new context gets the class path store instead.
 * assertUsersAreCreatedSavedAndLoaded is shared by the tests of each store, so every store is held
 * to the same user contract.
 */
package eu.fentenex.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.PasswordHelper;
import eu.fentenex.configuration.model.EscoUser;
import eu.fentenex.configuration.spring.ConfigurationServiceSpringConfiguration;
import eu.fentenex.configuration.spring.EscoAddEnvironmentApplicationContextInitializer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the library the way its host does, and gives it a store file and listeners to talk to.
 */
public class TestSupport {

	/**
	 * The system property that selects the properties-file store; ClasspathConfigurationTest
	 * clears it and then gets the class path store.
	 */
	public static final String storeFileProperty = "esco.configuration.properties.file";

	public static AnnotationConfigApplicationContext startContext() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Applied before register and refresh, so its changes are in place when the beans are
		// created.
		new EscoAddEnvironmentApplicationContextInitializer().initialize(context);
		context.register(ConfigurationServiceSpringConfiguration.class);
		context.refresh();
		return context;
	}

	/**
	 * A local port that nothing listens on.
	 */
	public static int freePort() throws IOException {
		// Binding to port 0 lets the system choose a free port; the socket closes on return, so
		// the port is free at that moment but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Writes the lines to a new store file and names it in the system property.
	 */
	public static File useStoreFile(String... lines) throws IOException {
		// Each call makes a new temporary file that is deleted when the JVM exits; the property
		// then points at the latest file.
		File file = File.createTempFile("esco-configuration", ".properties");
		file.deleteOnExit();
		FileUtils.writeLines(file, "UTF-8", Arrays.asList(lines));
		// The property is set only after the file is written, so a context started next reads the
		// complete contents.
		System.setProperty(storeFileProperty, file.getPath());
		return file;
	}

	/**
	 * Users made, changed and read back through a store, sorted by username; an absent user is
	 * null.
	 */
	public static void assertUsersAreCreatedSavedAndLoaded(ConfigurationService service) {
		// Truncated to the start of the day, so the round trip is checked with a whole-day date.
		Date expireDate = DateUtils.truncate(new Date(), Calendar.DATE);
		service.createUser("bob", "bob-secret", 30, expireDate);
		EscoUser alice = service.createUser("alice", "alice-secret", 10, null);
		// alice is changed after createUser and saved again, so the checks below show that
		// saveUser stores the disabled flag and the new password over what createUser wrote.
		alice.setEnabled(false);
		PasswordHelper.updatePassword(alice, "new-secret");
		service.saveUser(alice);

		// bob was created before alice, so the expected order alice, bob shows that loadUsers
		// sorts by username and not by creation order.
		List<String> names = new ArrayList<>();
		for (EscoUser user : service.loadUsers()) {
			names.add(user.getUsername());
		}
		assertEquals(Arrays.asList("alice", "bob"), names);
		EscoUser bob = service.loadUser("bob");
		assertEquals(30, bob.getMaxCallsPerMinute());
		assertEquals(expireDate, bob.getExpireDate());
		assertTrue(bob.isEnabled());
		assertTrue(PasswordHelper.validatePassword(bob, "bob-secret"));
		assertFalse(PasswordHelper.validatePassword(bob, "alice-secret"));
		EscoUser loadedAlice = service.loadUser("alice");
		assertFalse(loadedAlice.isEnabled());
		assertNull(loadedAlice.getExpireDate());
		assertTrue(PasswordHelper.validatePassword(loadedAlice, "new-secret"));
		// A user that was never created loads as null and does not throw.
		assertNull(service.loadUser("nobody"));
	}

	/**
	 * A local HTTP server that records what it gets and answers with one status.
	 */
	public static class Listener implements HttpHandler, AutoCloseable {
		private final HttpServer server;
		private final int status;
		/**
		 * Synchronized because the server's handler thread adds entries while the test thread
		 * reads them.
		 */
		public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * One entry per request: every value of the X-INTERNAL-SESSION-ID header, or null when the
		 * header was absent, since Headers.get returns null for a missing name.
		 */
		public final List<List<String>> sessionIds = Collections.synchronizedList(new ArrayList<List<String>>());

		public Listener(int status) throws IOException {
			this.status = status;
			// Port 0 on loopback gives a free port; a backlog of 0 means the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// The root context matches every path, so the path that url() adds reaches this
			// handler too.
			server.createContext("/", this);
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/listener";
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			bodies.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			sessionIds.add(exchange.getRequestHeaders().get("X-INTERNAL-SESSION-ID"));
			// A length of -1 sends no response body; every request gets the same status.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}
}
