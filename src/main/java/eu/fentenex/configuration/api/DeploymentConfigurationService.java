/*
 * Spring service that exposes the injected configuration and deployment version services and
 * resolves a deployment version from the URI stored under a configuration key. The static helpers
 * pull parts out of a version and return null whenever the version or the needed part is null.
 */
package eu.fentenex.configuration.api;

import eu.fentenex.configuration.deployment.DeploymentVersion;
import eu.fentenex.configuration.deployment.DeploymentVersionService;
import eu.fentenex.configuration.deployment.IngestProfileRequest;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DeploymentConfigurationService {
	@Inject
	private ConfigurationService configurationService;
	
	@Inject
	private DeploymentVersionService deploymentVersionService;
	
	/**
	 * Delegates profile parsing to the version; a null version gives null.
	 */
	public static IngestProfileRequest getIngestProfile(final DeploymentVersion deploymentVersion) {
		return (deploymentVersion != null)
			? deploymentVersion.parseProfile()
			: null;
	}
	
	public static String getSolrSuffix(final DeploymentVersion deploymentVersion) {
		return (
				(deploymentVersion != null)
				&& (deploymentVersion.getSolr() != null)
			)
				? deploymentVersion.getSolr().getSuffix()
				: null;
	}
	
	/**
	 * The repository id is the suffix of the version's RDF repository.
	 */
	public static String getRdfRepositoryId(final DeploymentVersion deploymentVersion) {
		return (
				(deploymentVersion != null)
				&& (deploymentVersion.getRdfRepository() != null)
			)
				? deploymentVersion.getRdfRepository().getSuffix()
				: null;
	}

	public static String getSparqlEndpointRepositoryId(final DeploymentVersion deploymentVersion) {
		return (
				(deploymentVersion != null)
				&& (deploymentVersion.getSparqlEndpointRepository() != null)
			)
				? deploymentVersion.getSparqlEndpointRepository().getSuffix()
				: null;
	}
	
	public ConfigurationService getConfigurationService() {
		return this.configurationService;
	}
	
	public DeploymentVersionService getDeploymentVersionService() {
		return this.deploymentVersionService;
	}
	
	public String getKeyValue(final String key) {
		return this.configurationService.getKeyValue(key);
	}
	
	public DeploymentVersion getMainDeploymentVersion() {
		return this.getDeploymentVersion(ConfigurationService.deployedVersion);
	}
	
	/**
	 * The argument is a key name such as deployedVersion. A blank or missing URI returns null
	 * without any lookup.
	 */
	public DeploymentVersion getDeploymentVersion(final String deploymentTarget) {
		final String deploymentVersionUri = this.configurationService.getKeyValue(deploymentTarget);
		
		return (StringUtils.isNotBlank(deploymentVersionUri))
			? this.deploymentVersionService.findByUri(deploymentVersionUri)
			: null;
	}
}
