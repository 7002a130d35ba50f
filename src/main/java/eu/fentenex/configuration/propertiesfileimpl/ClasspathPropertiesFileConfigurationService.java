/*
 * Supplies configuration properties from a fixed resource on the classpath, as a read-only
 * configuration service. The constructor opens the resource once only to confirm it exists and
 * fails construction if it does not, so a missing resource shows up when this service is tried.
 * Later reads go through getPropertiesInputStream.
 */
package eu.fentenex.configuration.propertiesfileimpl;

import com.tenforce.core.net.HttpClientFactory;
import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.api.PropertiesConfigurationService;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathPropertiesFileConfigurationService extends PropertiesConfigurationService
{
	private static final Logger log = LoggerFactory.getLogger(ClasspathPropertiesFileConfigurationService.class);
	private static final String propertiesFileResourceName = "esco-configuration.properties";

	public ClasspathPropertiesFileConfigurationService(HttpClientFactory httpClientFactory)
	{
		super(httpClientFactory);
		// The probe stream is closed at once because it serves only as a presence check.
		IOUtils.closeQuietly(TenforceException.failIfNull(getPropertiesInputStream(), "'{}' not found in classpath.", propertiesFileResourceName));
		log.info("Configuration service with classpath properties created");
	}

	@Override
	protected InputStream getPropertiesInputStream()
	{
		return ClasspathPropertiesFileConfigurationService.class.getClassLoader().getResourceAsStream(propertiesFileResourceName);
	}

	@Override
	protected void save(Properties properties)
	{
		// Saving is refused, so any code that writes configuration through this implementation
		// gets an exception.
		throw new UnsupportedOperationException("ClasspathPropertiesFileConfigurationService does not support save");
	}
}
