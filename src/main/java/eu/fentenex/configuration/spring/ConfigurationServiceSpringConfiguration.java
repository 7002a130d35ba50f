/*
 * Wires the configuration service and its HTTP plumbing as Spring beans. The configuration service
 * is chosen by trying candidate implementations in a fixed order and keeping the first one that
 * constructs without error: database first, then the system-property file, then the classpath
 * file. The HTTP client factory and the configuration service depend on each other. The factory is
 * passed to each candidate's constructor, and the factory's default-header hook calls back into
 * configurationService() to stamp the current and previous internal session ids. Calling bean
 * methods from other bean methods relies on Spring's @Configuration proxying to return the shared
 * singletons.
 */
package eu.fentenex.configuration.spring;

import com.tenforce.core.net.HttpClientFactory;
import com.tenforce.core.net.HttpClientFactoryConfiguration;
import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.DeploymentConfigurationService;
import eu.fentenex.configuration.databaseimpl.DatabaseConfigurationService;
import eu.fentenex.configuration.deployment.DeploymentVersionService;
import eu.fentenex.configuration.deployment.RemoteSystemConfigRepositoryService;
import eu.fentenex.configuration.deployment.SystemConfigRepositoryService;
import eu.fentenex.configuration.propertiesfileimpl.ClasspathPropertiesFileConfigurationService;
import eu.fentenex.configuration.propertiesfileimpl.SystemPropertyPropertiesFileConfigurationService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpRequest;
import org.apache.http.impl.client.CloseShieldHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class ConfigurationServiceSpringConfiguration {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationServiceSpringConfiguration.class);

	/**
	 * Order matters: the first entry that constructs successfully wins, so earlier entries take
	 * priority over later ones.
	 */
	private static final List<Class<? extends ConfigurationService>> configurationServiceClasses;

	static {
		List<Class<? extends ConfigurationService>> configurationServiceClassesCopy = new ArrayList<Class<? extends ConfigurationService>>();
		configurationServiceClassesCopy.add(DatabaseConfigurationService.class);
		configurationServiceClassesCopy.add(SystemPropertyPropertiesFileConfigurationService.class);
		configurationServiceClassesCopy.add(ClasspathPropertiesFileConfigurationService.class);
		configurationServiceClasses = Collections.unmodifiableList(configurationServiceClassesCopy);
	}

	/**
	 * A null from constructConfigurationService means skip to the next candidate. If all three
	 * candidates yield null, startup fails with an exception.
	 */
	private static ConfigurationService createConfigurationService(HttpClientFactory httpClientFactory) {
		for (Class<? extends ConfigurationService> configurationServiceClass : configurationServiceClasses) {
			ConfigurationService configurationService = constructConfigurationService(configurationServiceClass, httpClientFactory);
			if (null == configurationService)
				continue;
			log.info("Initialized configuration service of type '{}'.", configurationServiceClass.getName());
			return configurationService;
		}
		throw new TenforceException("No configurationService found");
	}

	/**
	 * Returns null instead of throwing on any failure, so one broken candidate cannot stop the
	 * search. For example, SystemPropertyPropertiesFileConfigurationService throws when its system
	 * property is unset. That exception arrives wrapped in InvocationTargetException, so the
	 * wrapped exception's message is logged rather than the wrapper's.
	 */
	private static <T extends ConfigurationService> T constructConfigurationService(Class<T> clazz, HttpClientFactory httpClientFactory) {
		log.info("Going to try to initialize a ConfigurationService of type '{}'.", clazz.getName());
		Constructor<T> constructor;
		try {
			constructor = clazz.getConstructor(HttpClientFactory.class);
		}
		catch (NoSuchMethodException ignored) {
			log.info("No matching constructor found for type '{}'.", clazz.getName());
			return null;
		}
		try {
			return constructor.newInstance(httpClientFactory);
		}
		catch (InvocationTargetException e) {
			log.info("Failed to initialize ConfigurationService of type '{}': {}", clazz.getName(), e.getTargetException().getMessage());
		}
		catch (Exception e) {
			log.info("Failed to initialize ConfigurationService of type '{}': {}", clazz.getName(), e.getMessage());
		}
		return null;
	}

	@Bean
	public ConfigurationService configurationService() {
		return createConfigurationService(httpClientFactory());
	}

	@Bean
	public DeploymentConfigurationService configurationWrapperService() {
		return new DeploymentConfigurationService();
	}

	@Bean
	public DeploymentVersionService deploymentVersionService() {
		return new DeploymentVersionService();
	}

	@Bean
	public SystemConfigRepositoryService systemConfigRepositoryService() {
		return new RemoteSystemConfigRepositoryService();
	}

	/**
	 * Spring calls ignoreClose on shutdown in place of a default close method.
	 */
	@Bean(destroyMethod = "ignoreClose")
	public CloseShieldHttpClient closeableHttpClient() {
		return httpClientFactory().getInstance();
	}

	@Bean
	public HttpClientFactory httpClientFactory() {
		return new HttpClientFactory(new HttpClientFactoryConfiguration() {
			@Override
			public void setDefaultHeaders(HttpRequest request) {
				// The ids are looked up on each call rather than cached, so each request gets the
				// values current at that time.
				Pair<String, String> currentInternalSessionIds = configurationService().getCurrentInternalSessionIds();
				log.debug("Set default headers on HttpClientFactory. Current: {} - Previous: {}", currentInternalSessionIds.getLeft(), currentInternalSessionIds.getRight());
				// setHeader replaces any existing value with the current id, and addHeader then
				// appends the previous id. The request therefore carries the header twice, with
				// the current id first.
				request.setHeader(ConfigurationService.internalSessionIdHeaderName, currentInternalSessionIds.getLeft());
				request.addHeader(ConfigurationService.internalSessionIdHeaderName, currentInternalSessionIds.getRight());
			}
		});
	}

	@Bean
	@Lazy
	public RestTemplate restTemplate() {
		return new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClientFactory().getInstance()));
	}
}
