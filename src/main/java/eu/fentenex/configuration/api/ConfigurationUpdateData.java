/*
 * Holds parsed key values together with the data containers they affect, as built by
 * ConfigurationJsonUtils.parseJson.
 */
package eu.fentenex.configuration.api;

import java.util.Properties;

public class ConfigurationUpdateData {

    private final Properties properties;
    private final DataContainer[] dataContainers;

    public ConfigurationUpdateData(final Properties properties, final DataContainer[] dataContainers) {
        // The Properties and the array are stored and returned as given, so callers share them.
        this.properties = properties;
        this.dataContainers = dataContainers;
    }
    
    public Properties getProperties() {
        return properties;
    }
    
    public DataContainer[] getDataContainers() {
        return dataContainers;
    }

}
