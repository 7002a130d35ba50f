/*
 * Builds the context by hand in three steps (initializer, register, refresh), then prints the
 * class of the chosen ConfigurationService bean, the full key set of the store behind the
 * DeploymentConfigurationService, and the version that ConfigurationHelper resolves. Key names
 * come from the underlying store, values are read through the helper, and private keys are masked.
 */
package example;

import eu.fentenex.configuration.api.ConfigurationHelper;
import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.DeploymentConfigurationService;
import eu.fentenex.configuration.deployment.DeploymentVersion;
import eu.fentenex.configuration.spring.ConfigurationServiceSpringConfiguration;
import eu.fentenex.configuration.spring.EscoAddEnvironmentApplicationContextInitializer;

import java.util.TreeSet;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host program's part: starts the library in a Spring context, shows what it chose and
 * holds, and closes the context.
 */
public class ConfigurationServiceExample {

	public static void main(String[] args) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The initializer is applied before register and refresh, since refresh creates the beans
		// and any change it made to the context afterwards would come too late for them.
		new EscoAddEnvironmentApplicationContextInitializer().initialize(context);
		context.register(ConfigurationServiceSpringConfiguration.class);
		context.refresh();
		try {
			System.out.println("configurationService: " + context.getBean(ConfigurationService.class).getClass().getName());
			ConfigurationHelper helper = new ConfigurationHelper(context.getBean(DeploymentConfigurationService.class));
			// A TreeSet sorts the key names, so the output order does not depend on the hash order
			// of Properties.
			for (String key : new TreeSet<String>(helper.deploymentConfigurationService.getConfigurationService().getAllKeyValues().stringPropertyNames())) {
				// Keys listed in privateKeys print as "(private)" instead of their value.
				System.out.println(key + " = " + (ConfigurationService.privateKeys.contains(key) ? "(private)" : helper.getKeyValue(key)));
			}
			DeploymentVersion deployedVersion = helper.getDeployedVersion();
			// When no deployed version is resolved, this prints "none".
			System.out.println("deployed version: " + (deployedVersion == null ? "none" : deployedVersion.getUri()
					+ " (" + deployedVersion.getStatus() + ")"));
		} finally {
			context.close();
		}
	}
}
