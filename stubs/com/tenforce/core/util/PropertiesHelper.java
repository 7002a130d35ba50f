// Stand-in for the maker's PropertiesHelper, which no registry serves: only the members the library calls.
package com.tenforce.core.util;

import com.tenforce.exception.TenforceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesHelper {

	private PropertiesHelper() {
	}

	public static void saveProperties(Properties properties, File file) {
		try (OutputStream outputStream = new FileOutputStream(file)) {
			properties.store(outputStream, null);
		} catch (IOException e) {
			throw new TenforceException("Failed to save properties file.", e);
		}
	}
}
