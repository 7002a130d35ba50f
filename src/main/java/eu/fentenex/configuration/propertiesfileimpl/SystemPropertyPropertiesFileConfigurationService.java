/*
 * Supplies configuration properties from a file whose path is given by a JVM system property, and
 * writes changes back to that same file. The path is checked once during construction. A blank
 * property, or a path that is not a regular file, makes the constructor throw, so an instance
 * exists only if the file was present at that moment. Each later read opens a fresh stream on the
 * file.
 */
package eu.fentenex.configuration.propertiesfileimpl;

import com.tenforce.core.net.HttpClientFactory;
import com.tenforce.core.util.PropertiesHelper;
import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.api.PropertiesConfigurationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPropertyPropertiesFileConfigurationService extends PropertiesConfigurationService
{
	private static final Logger log = LoggerFactory.getLogger(SystemPropertyPropertiesFileConfigurationService.class);
	private static final String propertiesFilePropertyKey = "esco.configuration.properties.file";

	/**
	 * Resolved once at construction and reused for both reading and saving, so changing the system
	 * property afterwards has no effect on this instance.
	 */
	private final File propertiesFile;

	public SystemPropertyPropertiesFileConfigurationService(HttpClientFactory httpClientFactory)
	{
		super(httpClientFactory);
		propertiesFile = findPropertiesFile();
	}

	private static File findPropertiesFile()
	{
		log.info("Try to create Configuration Service from file specified in system property {}", propertiesFilePropertyKey);
		String filePath = System.getProperty(propertiesFilePropertyKey);
		if (StringUtils.isBlank(filePath))
		{
			log.info("Cannot create Configuration Service from file specified in system property, system property '{}' not set.", propertiesFilePropertyKey);
			throw new TenforceException("Cannot create Configuration Service from file specified in system property, system property '{}' not set.", propertiesFilePropertyKey);
		}
		File propertiesFile = new File(filePath);
		// isFile rejects directories as well as nonexistent paths; for example, a property
		// pointing at a folder fails here.
		if (!propertiesFile.isFile())
		{
			log.info("Cannot create Configuration Service from file specified in system property, system property '{}' does not point to a file.", propertiesFilePropertyKey);
			throw new TenforceException("Cannot create Configuration Service from file specified in system property, system property '{}' does not point to a file.", propertiesFilePropertyKey);
		}
		return propertiesFile;
	}

	@Override
	protected InputStream getPropertiesInputStream() throws IOException
	{
		// A new stream is opened on each call, and closing it is left to the caller.
		return new FileInputStream(propertiesFile);
	}

	@Override
	protected void save(Properties properties)
	{
		PropertiesHelper.saveProperties(properties, propertiesFile);
	}
}
