/*
 * Keeps a snapshot of all configuration key values plus the deployment version named by the main
 * deployed-version key, both obtained through a DeploymentConfigurationService. Properties load in
 * the constructor, the version loads on first request, and reload replaces both together under the
 * monitor.
 */
package eu.fentenex.configuration.api;

import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.deployment.DeploymentVersion;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationHelper {
	
	public DeploymentConfigurationService deploymentConfigurationService;
	private Properties properties;
	private volatile DeploymentVersion deploymentVersion;
	
	private final Object monitor = new Object();
	
	public ConfigurationHelper(DeploymentConfigurationService deploymentConfigurationService) {
		this.deploymentConfigurationService = deploymentConfigurationService;
		
		this.loadProperties(null);
	}
	
	public String getKeyValue(final String key) {
		return this.properties.getProperty(key);
	}
	
	public DeploymentVersion getDeployedVersion() {
		// When the key is blank the version stays null, so every such call enters the monitor and
		// reads it again.
		if (this.deploymentVersion == null) {
			synchronized (this.monitor) {
				if (this.deploymentVersion == null) {
					this.loadDeployedVersion();
				}
			}
		}
		
		return this.deploymentVersion;
	}
	
	public void reload() {
	    this.reload(null);
	}
	
	/**
	 * Overrides win over stored values because they are put in after the full load.
	 */
	public void reload(Properties overridingProperties) {
		synchronized (this.monitor) {
			this.loadProperties(overridingProperties);
			this.loadDeployedVersion();
		}
	}
	
	private void loadProperties(Properties overridingProperties) {
		this.properties = this.deploymentConfigurationService.getConfigurationService().getAllKeyValues();
		if(overridingProperties != null){
		    this.properties.putAll(overridingProperties);
		}
	}
	
	/**
	 * If a non-blank URI finds no version, the exception helper reports it with the URI in the
	 * message instead of leaving null. A blank URI clears any previous version.
	 */
	private void loadDeployedVersion() {
		final String deploymentVersionUri = this.getKeyValue(ConfigurationService.deployedVersion);
		
		if (StringUtils.isNotBlank(deploymentVersionUri)) {
			this.deploymentVersion =
				this
					.deploymentConfigurationService
					.getDeploymentVersionService()
					.findByUri(deploymentVersionUri);
			
			TenforceException.when(
				this.deploymentVersion == null,
				"Unable to load deployment configuration. Deployment version '{}' not found.",
				deploymentVersionUri
			);
		} else {
			this.deploymentVersion = null;
		}
	}
	
}
