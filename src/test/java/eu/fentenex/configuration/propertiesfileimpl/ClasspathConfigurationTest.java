/*
 * With the store file property cleared, the library falls back to a store read from the class
 * path. The test checks a value from that store and a property of the Spring environment, and
 * checks that dataChanged is refused with UnsupportedOperationException while the stored value
 * stays as it was.
 */
package eu.fentenex.configuration.propertiesfileimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.fentenex.configuration.TestSupport;
import eu.fentenex.configuration.api.ConfigurationService;

import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ClasspathConfigurationTest {

	@Test
	public void withoutStoreFileTheClasspathStoreIsChosenAndRefusesToSave() {
		// Cleared in case an earlier test in the same JVM left it set, which would select the
		// properties-file store.
		System.clearProperty(TestSupport.storeFileProperty);
		try (AnnotationConfigApplicationContext context = TestSupport.startContext()) {
			ConfigurationService service = context.getBean(ConfigurationService.class);
			assertTrue(service instanceof ClasspathPropertiesFileConfigurationService);
			assertEquals("en", service.getKeyValue("default.language"));
			// The context's environment must expose this key with the value from the class path.
			assertEquals("from-classpath", context.getEnvironment().getProperty("classpath.environment.value"));
			Properties change = new Properties();
			change.setProperty("default.language", "fr");
			try {
				service.dataChanged(change);
				fail("the classpath store saved a change");
			} catch (UnsupportedOperationException expected) {
				// The refused change left the stored value unchanged.
				assertEquals("en", service.getKeyValue("default.language"));
			}
		}
	}
}
