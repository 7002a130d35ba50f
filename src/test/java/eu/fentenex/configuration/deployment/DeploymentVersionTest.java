/*
 * Tests the deployment version store and the deployment configuration lookups against a Sesame
 * HTTP server that runs as a separate Java process for the whole class, with its data in a new
 * directory under target. Before each test a store file names that server as
 * internal.rdf.server.url and a new Spring context is started; after each test the context is
 * closed and the property cleared. Versions are written through the create helper and read back
 * through findByUri, findByDataset and findByDatasetAndStatus.
 */
package eu.fentenex.configuration.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.TestSupport;
import eu.fentenex.configuration.api.ConfigurationHelper;
import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.DeploymentConfigurationService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.manager.RemoteRepositoryManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the real Sesame server, fetched by the build into target/sesame-server, for the tests of
 * this class.
 */
public class DeploymentVersionTest {

	/**
	 * Base dataset URI; created versions get URIs under this value plus "/versions/".
	 */
	private static final String dataset = "http://data.europa.eu/esco/dataset/test";
	/**
	 * Shared by every test of the class and stopped in stopServer.
	 */
	private static Process server;
	private static String serverUrl;
	private AnnotationConfigApplicationContext context;
	private DeploymentVersionService service;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is free when asked for, and the server is started on it right after.
		int port = TestSupport.freePort();
		// Holds the server's repositories and its log, so a failed start can be looked into.
		File data = Files.createTempDirectory(Paths.get("target"), "sesame-data").toFile();
		// Runs the server WAR in jetty-runner on the same JVM that runs the tests; --add-opens
		// lets class-path code reflect into java.lang, the appdata basedir property puts the
		// server's data in the temporary directory, and both output streams go to server.log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "-Dinfo.aduna.platform.appdata.basedir=" + data.getAbsolutePath(),
				"-jar", "target/sesame-server/jetty-runner.jar", "--host", "127.0.0.1", "--port", String.valueOf(port),
				"--path", "/openrdf-sesame", "target/sesame-server/sesame-http-server.war")
				.redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
		serverUrl = "http://127.0.0.1:" + port + "/openrdf-sesame";
		// Polls every 100 ms for up to 600 tries, about one minute, and stops early if the process
		// has exited.
		for (int i = 0; i < 600 && server.isAlive(); i++) {
			// A refused connection throws IOException, which counts as not ready yet.
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/protocol").openConnection();
				// Integer division maps any 2xx status to 2, for example 204 / 100 = 2.
				if (connection.getResponseCode() / 100 == 2) {
					return;
				}
			} catch (IOException notYet) {
			}
			Thread.sleep(100);
		}
		// Reached when the tries ran out or the process exited.
		fail("the Sesame server did not start, see " + data + "/server.log");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Blocks until the process has exited after destroy.
		server.waitFor();
	}

	@Before
	public void startContext() throws Exception {
		// Points the library at this class's server; this must come before startContext.
		TestSupport.useStoreFile("internal.rdf.server.url=" + serverUrl);
		context = TestSupport.startContext();
		service = context.getBean(DeploymentVersionService.class);
	}

	@After
	public void closeContext() {
		context.close();
		System.clearProperty(TestSupport.storeFileProperty);
	}

	/**
	 * The parameter shadows the field, so the same helper can write versions for other datasets.
	 * Builds a version with every field set, including three components from newComponent and two
	 * distributions, and stores it through create, whose returned version carries the assigned
	 * URI.
	 */
	private DeploymentVersion create(String dataset, DeploymentVersion.Status status) {
		DeploymentVersion version = new DeploymentVersion();
		version.setDataset(dataset);
		version.setStatus(status.name());
		version.setCreated(new Date());
		// The profile has no suggesters, which configuredVersionsAreResolved expects to read back
		// as an empty list.
		version.setProfile("{\"name\":\"full\",\"data\":{\"languages\":[\"en\",\"fr\"],\"views\":[\"v1\"]}}");
		version.setIngestProcessId("ingest-7");
		version.setSolr(service.newComponent("solr-suffix"));
		version.setRdfRepository(service.newComponent("rdf-suffix"));
		version.setSparqlEndpointRepository(service.newComponent("sparql-suffix"));
		version.setDistributions(Arrays.asList("http://example.org/distribution/1", "http://example.org/distribution/2"));
		return service.create(version);
	}

	@Test
	public void createdVersionIsFoundByUri() throws Exception {
		DeploymentVersion created = create(dataset, DeploymentVersion.Status.running);
		assertTrue(created.getUri().startsWith(dataset + "/versions/"));

		DeploymentVersion found = service.findByUri(created.getUri());

		Properties git = new Properties();
		// git.properties on the test class path gives the git id and build time that the
		// components read back must carry.
		git.load(getClass().getClassLoader().getResourceAsStream("git.properties"));
		assertEquals(created.getUri(), found.getUri());
		assertEquals(dataset, found.getDataset());
		assertEquals("running", found.getStatus());
		// The created date must survive the round trip exactly, to the millisecond.
		assertEquals(created.getCreated(), found.getCreated());
		assertEquals(created.getProfile(), found.getProfile());
		assertEquals("ingest-7", found.getIngestProcessId());
		// Compared as sets, so the order in which distributions come back does not matter.
		assertEquals(new HashSet<>(created.getDistributions()), new HashSet<>(found.getDistributions()));
		// The Solr component URI is the version URI plus "/solr/" plus the suffix, for example
		// .../versions/x/solr/solr-suffix.
		assertEquals(created.getUri() + "/solr/solr-suffix", found.getSolr().getUri());
		assertEquals("rdf-suffix", found.getRdfRepository().getSuffix());
		assertEquals(created.getSparqlEndpointRepository().getUri(), found.getSparqlEndpointRepository().getUri());
		assertEquals(git.getProperty("git.commit.id"), found.getSolr().getGitId());
		assertEquals(git.getProperty("git.build.time"), found.getRdfRepository().getBuild());
		// An unknown URI gives null and does not throw.
		assertNull(service.findByUri(dataset + "/versions/not-stored"));
	}

	@Test
	public void versionsAreFoundByDatasetAndStatus() {
		// nanoTime gives a dataset of its own, so versions that other tests write for the base
		// dataset do not enter the counts below.
		String otherDataset = dataset + "/" + System.nanoTime();
		DeploymentVersion running = create(otherDataset, DeploymentVersion.Status.running);
		create(otherDataset, DeploymentVersion.Status.fullDeployed);
		// This dataset only begins with otherDataset, and the count of 2 shows that findByDataset
		// matches the dataset exactly and not by prefix.
		create(otherDataset + "/else", DeploymentVersion.Status.running);

		assertEquals(2, service.findByDataset(otherDataset).size());
		DeploymentVersion found = service.findByDatasetAndStatus(otherDataset, DeploymentVersion.Status.running)
				.iterator().next();
		assertEquals(running.getUri(), found.getUri());
		assertEquals(2, found.getDistributions().size());
		// Only one of the two versions is running, so filtering by status gives one.
		assertEquals(1, service.findByDatasetAndStatus(otherDataset, DeploymentVersion.Status.running).size());
	}

	@Test
	public void addedDistributionsAndStatusUpdatesAreStored() throws Exception {
		DeploymentVersion version = create(dataset, DeploymentVersion.Status.running);
		service.addDistribution(version, "http://example.org/distribution/3");
		service.updateStatus(version, DeploymentVersion.Status.fullDeployed);

		DeploymentVersion found = service.findByUri(version.getUri());
		assertEquals(3, found.getDistributions().size());
		assertTrue(found.getDistributions().contains("http://example.org/distribution/3"));
		assertEquals("fullDeployed", found.getStatus());
		// Reads the server repository directly to check that the status triple is in the system
		// configuration named graph.
		RepositoryConnection connection = context.getBean(SystemConfigRepositoryService.class).getRepository().getConnection();
		ValueFactory values = connection.getValueFactory();
		// A null object matches any value, false leaves out inferred statements, and the last
		// argument limits the match to that context.
		assertTrue(connection.hasStatement(values.createURI(version.getUri()), values.createURI("http://data.europa.eu/esco/deploy#status"),
				null, false, values.createURI("http://data.europa.eu/esco/system/configuration")));
		connection.close();

		// A null status clears the status, and the version then reads back with none.
		service.updateStatus(version, null);
		assertNull(service.findByUri(version.getUri()).getStatus());
	}

	@Test
	public void configuredVersionsAreResolved() {
		DeploymentVersion main = create(dataset, DeploymentVersion.Status.fullDeployed);
		DeploymentVersion demo = create(dataset, DeploymentVersion.Status.running);
		Properties keys = new Properties();
		// Both keys are written through dataChanged, so the deployment service can resolve them to
		// stored versions.
		keys.setProperty(ConfigurationService.deployedVersion, main.getUri());
		keys.setProperty(ConfigurationService.demoDeployedVersion, demo.getUri());
		context.getBean(ConfigurationService.class).dataChanged(keys);
		DeploymentConfigurationService deployment = context.getBean(DeploymentConfigurationService.class);

		DeploymentVersion found = deployment.getMainDeploymentVersion();
		assertEquals(main.getUri(), found.getUri());
		assertEquals(demo.getUri(), deployment.getDeploymentVersion(ConfigurationService.demoDeployedVersion).getUri());
		// A key with no value resolves to null.
		assertNull(deployment.getDeploymentVersion(ConfigurationService.onlineConsultationDeployedVersion));
		assertEquals("full", DeploymentConfigurationService.getIngestProfile(found).getName());
		assertEquals(Arrays.asList("en", "fr"), DeploymentConfigurationService.getIngestProfile(found).getData().getLanguages());
		// A profile without suggesters gives an empty list and not null.
		assertTrue(DeploymentConfigurationService.getIngestProfile(found).getData().getSuggesters().isEmpty());
		assertEquals("solr-suffix", DeploymentConfigurationService.getSolrSuffix(found));
		assertEquals("rdf-suffix", DeploymentConfigurationService.getRdfRepositoryId(found));
		assertEquals("sparql-suffix", DeploymentConfigurationService.getSparqlEndpointRepositoryId(found));
		// Each of the four static getters returns null for a null version.
		assertNull(DeploymentConfigurationService.getIngestProfile(null));
		assertNull(DeploymentConfigurationService.getSolrSuffix(null));
		assertNull(DeploymentConfigurationService.getRdfRepositoryId(null));
		assertNull(DeploymentConfigurationService.getSparqlEndpointRepositoryId(null));

		ConfigurationHelper helper = new ConfigurationHelper(deployment);
		// The helper reads keys through the deployment service, so the server URL from the store
		// file comes back.
		assertEquals(serverUrl, helper.getKeyValue(ConfigurationService.internalRdfServerUrl));
		assertEquals(main.getUri(), helper.getDeployedVersion().getUri());
		Properties overriding = new Properties();
		overriding.setProperty(ConfigurationService.deployedVersion, demo.getUri());
		// After reload with overriding properties, the helper answers deployedVersion from them,
		// and getDeployedVersion resolves the overriding URI.
		helper.reload(overriding);
		assertEquals(demo.getUri(), helper.getKeyValue(ConfigurationService.deployedVersion));
		assertEquals(demo.getUri(), helper.getDeployedVersion().getUri());
		overriding.setProperty(ConfigurationService.deployedVersion, dataset + "/versions/not-stored");
		try {
			// A URI with no stored version makes reload throw, with that URI in the message.
			helper.reload(overriding);
			fail("a version that is not stored was resolved");
		} catch (TenforceException expected) {
			assertTrue(expected.getMessage().contains("Deployment version '" + dataset + "/versions/not-stored' not found"));
		}
	}

	@Test
	public void firstUseCreatesTheRepositoryAndTheNextContextReusesIt() throws Exception {
		context.close();
		RemoteRepositoryManager manager = RemoteRepositoryManager.getInstance(serverUrl);
		// Removing the repository means the next context starts with none on the server.
		manager.removeRepository(SystemConfigRepositoryService.repositoryId);
		assertNull(manager.getRepositoryInfo(SystemConfigRepositoryService.repositoryId));
		// Calls this class's @Before method directly, which sets the store file and assigns a new
		// context and service.
		startContext();

		String uri = create(dataset, DeploymentVersion.Status.running).getUri();

		// The repository exists again, created when the store was first used.
		assertNotNull(manager.getRepositoryInfo(SystemConfigRepositoryService.repositoryId));
		context.close();
		startContext();
		// A second context finds the version that the first one wrote, so it reuses the repository
		// and does not replace it.
		assertEquals(uri, service.findByUri(uri).getUri());
		// shutDown releases the manager's resources.
		manager.shutDown();
	}

	@Test
	public void interruptingTheWaitForTheServerThrowsAndDoesNotConnect() throws Exception {
		context.close();
		// A local listener that answers 503 to every request is named as the server.
		try (TestSupport.Listener unavailable = new TestSupport.Listener(503)) {
			TestSupport.useStoreFile("internal.rdf.server.url=" + unavailable.url());
			context = TestSupport.startContext();
			final SystemConfigRepositoryService repositoryService = context.getBean(SystemConfigRepositoryService.class);
			// A one-element array lets the anonymous thread hand back what getRepository threw.
			final Throwable[] thrown = new Throwable[1];
			Thread caller = new Thread() {
				@Override
				public void run() {
					try {
						// The test expects this call to keep waiting while every answer is 503.
						repositoryService.getRepository();
					} catch (Throwable e) {
						thrown[0] = e;
					}
				}
			};
			caller.start();
			// Waits for the first request, so the interrupt arrives while getRepository is waiting
			// and not before it starts.
			while (unavailable.bodies.isEmpty()) {
				Thread.sleep(10);
			}
			caller.interrupt();
			// The 10-second limit keeps the test from hanging if the call does not react to the
			// interrupt.
			caller.join(10000);

			// The interrupt must come out as this exception type, with the InterruptedException as
			// its cause.
			assertTrue(thrown[0] instanceof TenforceException);
			assertTrue(thrown[0].getCause() instanceof InterruptedException);
			// Exactly one request was made, so the interrupt ended the wait before any further
			// attempt.
			assertEquals(1, unavailable.bodies.size());
		}
	}
}
