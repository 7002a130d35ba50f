// Stand-in for the maker's BuildVersions, which no registry serves: only the members the library calls.
package com.tenforce.core.util;

import com.tenforce.exception.TenforceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Git id and build time of the running build, from the first git.properties on the classpath
 * (written by the build); null when there is none.
 */
public class BuildVersions {

	private final Properties gitProperties = new Properties();

	public BuildVersions() {
		try (InputStream inputStream = BuildVersions.class.getClassLoader().getResourceAsStream("git.properties")) {
			if (inputStream != null) {
				gitProperties.load(inputStream);
			}
		} catch (IOException e) {
			throw new TenforceException("Failed to read git.properties.", e);
		}
	}

	public String getFirstGitId() {
		return gitProperties.getProperty("git.commit.id");
	}

	public String getFirstBuildTime() {
		return gitProperties.getProperty("git.build.time");
	}
}
