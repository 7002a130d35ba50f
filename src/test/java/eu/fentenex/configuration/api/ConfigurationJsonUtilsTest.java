/*
 * Checks that JSON produced by createJson parses back to the same properties and data containers,
 * that empty properties with no containers give an empty object, and that an unknown container
 * name is rejected with IllegalArgumentException.
 */
package eu.fentenex.configuration.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ConfigurationJsonUtilsTest {

	@Test
	public void parseJsonReadsWhatCreateJsonWrote() {
		Properties properties = new Properties();
		properties.setProperty("default.language", "fr");
		properties.setProperty("supported.languages", "en,fr");

		ConfigurationUpdateData data = ConfigurationJsonUtils.parseJson(
				ConfigurationJsonUtils.createJson(properties, DataContainer.edcat_external_dataset));

		assertEquals(properties, data.getProperties());
		assertArrayEquals(new DataContainer[] { DataContainer.edcat_external_dataset }, data.getDataContainers());
		// With no properties and no containers passed, both sections are left out and the result
		// is "{}".
		assertEquals("{}", ConfigurationJsonUtils.createJson(new Properties()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void parseJsonFailsOnAnUnknownContainer() {
		ConfigurationJsonUtils.parseJson("{\"dataContainers\":[{\"name\":\"no_such_container\"}]}");
	}
}
