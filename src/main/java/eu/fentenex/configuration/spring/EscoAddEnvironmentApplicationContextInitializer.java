/*
 * Before the application context refreshes, puts properties from a classpath file at the front of
 * the environment's property sources, so its values take precedence over every source already
 * registered. A missing file is logged and skipped, so startup does not fail.
 */
package eu.fentenex.configuration.spring;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

public class EscoAddEnvironmentApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
	private static final Logger log = LoggerFactory.getLogger(EscoAddEnvironmentApplicationContextInitializer.class);
	public void initialize(ConfigurableApplicationContext applicationContext) {
		try {
			applicationContext.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource("classpath:esco-classpath-configuration.properties"));
			log.info("esco-classpath-configuration.properties loaded");
		}
		catch (IOException e) {
			// Properties file not found in classpath, so just continue
			log.info("esco-classpath-configuration.properties not found in classpath, just ignoring");
		}
	}
}
