/*
 * Converts between configuration updates and their JSON form. createJson writes key values and
 * data container names, and parseJson reads the same shape back into a ConfigurationUpdateData.
 * Both share a single Jackson ObjectMapper.
 */
package eu.fentenex.configuration.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tenforce.exception.TenforceException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ConfigurationJsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();
    
    private ConfigurationJsonUtils() {
        // private constructor
    }
    
    private static JsonNode readTree(final String json) {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            // Malformed JSON surfaces as an unchecked exception that wraps the parse error.
            throw new TenforceException(e);
        }
    }

    public static ConfigurationUpdateData parseJson(final String json) {
        final JsonNode rootNode = readTree(json);
        
        final Properties properties = new Properties();
        final JsonNode keyValuesNode = rootNode.get("keyValues");
        // A missing or non-array section gives empty Properties or an empty container array rather
        // than an error.
        if (null != keyValuesNode && keyValuesNode.isArray()) {
            final ArrayNode arrayNode = (ArrayNode) keyValuesNode;
            for (final JsonNode childNode : arrayNode) {
                // When the same key appears more than once, the last entry's value wins.
                properties.setProperty(childNode.get("key").textValue(), childNode.get("value").textValue());
            }
        }
        
        final Set<DataContainer> dataContainers = new HashSet<>();
        final JsonNode dataContainsNode = rootNode.get("dataContainers");
        if (null != dataContainsNode && dataContainsNode.isArray()) {
            final ArrayNode arrayNode = (ArrayNode) dataContainsNode;
            for (final JsonNode childNode : arrayNode) {
                // Names must match a constant exactly, as valueOf requires. The set drops repeats
                // and does not keep the input order.
                dataContainers.add(DataContainer.valueOf(childNode.get("name").textValue()));
            }
        }
        return new ConfigurationUpdateData(properties, dataContainers.toArray(new DataContainer[dataContainers.size()]));
    }
    
    public static String createJson(final Properties properties, final DataContainer... dataContainers) {
        ObjectNode rootNode = mapper.createObjectNode();
        
        // Example output:
        // {"dataContainers":[{"name":"kpi_observed_dataset"}],"keyValues":[{"key":"a","value":"1"}]}.
        // Null or empty inputs leave their section out, and parseJson reads a missing section back
        // as empty.
        if (null != dataContainers && dataContainers.length > 0) {
            final ArrayNode containersArray = mapper.createArrayNode();
            for (final DataContainer dataContainer : dataContainers) {
                containersArray.addObject().put("name", dataContainer.name());
            }
            rootNode.put("dataContainers", containersArray);
        }
        
        if (null != properties && !properties.isEmpty()) {
            final ArrayNode keyValuesNode = mapper.createArrayNode();
            // stringPropertyNames also includes keys that come from the Properties defaults.
            for (final String key : properties.stringPropertyNames()) {
                ObjectNode object = keyValuesNode.addObject();
                object.put("key", key);
                object.put("value", properties.getProperty(key));
            }
            rootNode.put("keyValues", keyValuesNode);
        }

        return rootNode.toString();
    }

}
