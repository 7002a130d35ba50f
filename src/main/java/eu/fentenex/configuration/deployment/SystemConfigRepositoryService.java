/*
 * Lazily opens the "systemConfig" RDF repository through a RepositoryManager that subclasses
 * supply, and creates the repository if it is missing. The first getRepository call runs
 * initialize under a lock. That step obtains the manager, looks the repository up by id, and, if
 * it is absent, registers a native-store configuration and fetches it again, failing if it is
 * still absent. Later calls return the cached repository without locking. The manager is kept so
 * that cleanup can shut it down when the container destroys the bean.
 */
package eu.fentenex.configuration.deployment;

import com.tenforce.exception.TenforceException;
import com.tenforce.sesame.repository.RepositoryConfigurationFactory;
import com.tenforce.sesame.repository.RepositoryManagerAction;
import com.tenforce.sesame.repository.RepositoryManagerOperations;
import com.tenforce.sesame.repository.RepositoryParams;
import com.tenforce.sesame.repository.SailType;

import java.net.MalformedURLException;

import javax.annotation.PreDestroy;

import org.openrdf.model.ValueFactory;
import org.openrdf.repository.Repository;
import org.openrdf.repository.manager.RepositoryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// initialization of the system config repository
//
public abstract class SystemConfigRepositoryService {

    private static final Logger log = LoggerFactory.getLogger(SystemConfigRepositoryService.class);

    public static final String repositoryId = "systemConfig";

    public static final String configurationGraph = "http://data.europa.eu/esco/system/configuration";

    /**
     * Configuration graph plus a trailing slash, set as the base URL of a newly created
     * repository.
     */
    public static final String baseUrl = configurationGraph + "/";

    public static final SailType sailType = SailType.sesameNativeStore;

    private final Object lock = new Object();

    private final RepositoryConfigurationFactory repositoryConfigurationFactory = new RepositoryConfigurationFactory();

    private RepositoryManager repositoryManager;

    /**
     * Volatile so that the unlocked first check in getRepository sees a reference published by the
     * initializing thread.
     */
    private volatile Repository repository;

    protected abstract RepositoryManager initRepositoryManager();

    /**
     * Double-checked locking: only the first caller, or callers racing with it, pay for the lock
     * and the initialization.
     */
    public Repository getRepository() {
        if (repository == null) {
            synchronized (lock) {
                if (repository == null) {
                    initialize();
                }
            }
        }
        return repository;
    }

    /**
     * Goes through getRepository, so this can trigger the full initialization, including any wait
     * in initRepositoryManager.
     */
    public ValueFactory getValueFactory() {
        return getRepository().getValueFactory();
    }

    // initialize system configuration: the RDF repository manager (RDF server)
    // and
    // the repository (in which the definitions are stored).
    private void initialize() {

        log.info("init system repository manager");

        repositoryManager = initRepositoryManager();

        RepositoryManagerOperations.execute(repositoryManager, new RepositoryManagerAction<Void>() {

            @Override
            public Void executeAction(RepositoryManager repositoryManager) throws Exception {

                log.info("check for system config repository...");

                repository = repositoryManager.getRepository(repositoryId);

                if (repository == null) {
                    log.info("system config repository does not exist yet. Create repository...");
                    RepositoryParams repositoryParams = getRepositoryParams();
                    // The sail type picks the matching configuration through the factory, fed with
                    // the id and base URL from getRepositoryParams.
                    repositoryManager.addRepositoryConfig(sailType.accept(repositoryConfigurationFactory, repositoryParams));
                    // Fetched again after registration; a null here means creation did not take
                    // effect, and the next check raises an error carrying the location.
                    repository = repositoryManager.getRepository(repositoryId);
                    TenforceException.when(repository == null,
                            "Failed to create system config repository [{}]", repositoryInfo());
                }

                return null;
            }
        }, false);

        log.info("system config repository manager initialized [{}]", repositoryInfo());

    }

    private RepositoryParams getRepositoryParams() {

        return new RepositoryParams(repositoryId, repositoryId).setDefaultNs("").setBaseUrl(baseUrl);
    }

    private String repositoryInfo() {
        try {
            // getLocation can throw MalformedURLException; its message is returned instead, so
            // building a log line never fails.
            return "repository location: " + repositoryManager.getLocation().toString() + " - repository id: "
                    + repositoryId;
        } catch (MalformedURLException e) {
            log.warn("failed to get location from repository manager", e);
            return e.getMessage();
        }
    }

    @PreDestroy
    private void cleanup() {
        // Null when getRepository was never called, in which case there is nothing to shut down.
        if (repositoryManager != null) {
            repositoryManager.shutDown();
        }
    }

}
