/*
 * Contract for the configuration store: string keys and their values, user accounts, change
 * notification, and the internal session id pair used to recognise internal callers. The constants
 * hold the key names and header names that implementations read and send. DataChanged, with its
 * Status enum and visitor, reports the outcome of a change.
 */
package eu.fentenex.configuration.api;

import eu.fentenex.configuration.model.EscoUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public interface ConfigurationService {
    /**
     * Header under which AbstractConfigurationService sends both session ids to listeners.
     */
    String internalSessionIdHeaderName = "X-INTERNAL-SESSION-ID";
    String dataVersionHeaderName = "X-ESCO-DATA-VERSION";
    /**
     * In milliseconds, so 600000 is ten minutes. It is the reload interval for dynamic session
     * keys.
     */
    long internalSessionIdHeaderExpirePeriod = 600000L;

	// <editor-fold defaultstate="collapsed" desc="existing keys">
	String ingestDate = "ingest.date";
	/**
	 * Like every field here, these are implicitly public static final. The values are
	 * configuration key names, not the settings themselves.
	 */
	String localApiMaxResultSize = "local.api.results.size.max";
	String localApiCacheTime = "local.api.cache.time.seconds";
	String localApiCacheSize = "local.api.cache.size";
	String apiUserSessionMinutes = "api.user.session.minutes";
	String internalRdfServerUrl = "internal.rdf.server.url";
	String sparqlEndpointRdfServerUrl = "sparql.endpoint.rdf.server.url";
	String rdfUser = "rdf.repository.user";
	/**
	 * This key, the upload password and both session keys make up privateKeys below.
	 */
	String rdfPassword = "rdf.repository.password";
	String rdfSailType = "rdf.repository.sailType";
	String solrServerUrl = "solr.server.url";
	String solrServerCurrentEscopediaSuffix = "solr.server.current.escopedia.suffix";
	String solrAdminServerUrl = "solr.admin.server.url";
	String escopediaServerUrl = "escopedia.server.url";
	String escopediaServerContext = "escopedia.server.context";
	String internalOriginServerUrl = "internal.origin.server.url";
	String externalOriginServerUrl = "external.origin.server.url";
	String originServerUploadProtocol = "origin.server.upload.protocol";
	String originServerUploadServer = "origin.server.upload.server";
	String originServerUploadBasepath = "origin.server.upload.basepath";
	String originServerUploadUser = "origin.server.upload.user";
	String originServerUploadPassword = "origin.server.upload.password";
	String supportedLanguages = "supported.languages";
	String defaultLanguage = "default.language";
	String internalEDcatServerUrl = "esco.internal.edcat.server.url";
	String internalEDcatCatalog = "esco.internal.edcat.catalog.id";
	String externalEDcatServerUrl = "esco.external.edcat.server.url";
	String externalEDcatCatalog = "esco.external.edcat.catalog.id";
	String externalEDcatDatasetUri = "esco.external.edcat.dataset.uri";
	String externalEDcatVersionHistorySetUri = "esco.external.edcat.vhs.uri";
	String externalEDcatDeploymentVersionUri = "esco.external.edcat.version.uri";
	String internalIngestServerUrl = "internal.ingest.server.url";
    /**
     * Both session keys are read by getCurrentInternalSessionIds and are stripped from changes
     * before listeners are notified.
     */
    String internalSessionKeyPrevious = "internal.session.key.previous";
    String internalSessionKeyCurrent = "internal.session.key.current";
    /**
     * Expected values are the InternalSessionKeyMethod constant names; any other value counts as
     * dynamic.
     */
    String internalSessionKeyMethod = "internal.session.key.method";
	String serviceApiServerForPortalUrl = "service.api.server.for.portal.url";
	String emailFromAddress = "email.from.address";
	String emailFromName = "email.from.name";
	String emailToAddress = "email.to.address";
	String emailToName = "email.to.name";
	String portalDataVersion = "portal.data.version";
	String translatorServerName = "translator.server.name";
	String translatorStyle = "translator.style";
	String consultationDefaultAdminEmail = "consultation.default.admin.email";
	String consultationFromEmail = "consultation.from.email";
	String consultationBaseUrl = "consultation.external.url";
	String consultationApiBaseUrl = "consultation.external.api.url";
	String consultationApiContactTo = "consultation.contact.to";
	String lodApiPortalBaseUrl = "lodapi.portal.base.url";
	String lodApiPortalVersion = "lodapi.portal.version";
	String lodApiPortalConceptPrefix = "lodapi.portal.concept.prefix";
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="keys for deployed versions">
	String deployedVersion = "main.deployed.version.uri";
	/**
	 * These keys hold deployment version URIs. Their names are what
	 * DeploymentConfigurationService.getDeploymentVersion takes as its target argument.
	 */
	String demoDeployedVersion = "demo.deployed.version.uri";
	String onlineConsultationDeployedVersion = "ocp.deployed.version.uri";
	String onlineConsultationRoundStartDate = "consultation.round.start";
	String onlineConsultationRoundEndDate = "consultation.round.end";
	String onlineConsultationModerationEndDate = "consultation.moderation.end";
	// </editor-fold>

	Set<String> privateKeys = Collections.synchronizedSet(Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{
		rdfPassword,
		originServerUploadPassword,
        internalSessionKeyPrevious,
        internalSessionKeyCurrent
	}))));

	Properties getKeyValues(String... keys);
	String getKeyValue(String key);
	Properties getAllKeyValues();
	DataChanged dataChanged(Properties changeProperties, DataContainer  ... dataContainers);

	Collection<EscoUser> loadUsers();
	@Nullable
	EscoUser loadUser(String username);
	void saveUser(EscoUser user);
	EscoUser createUser(String username, String clearTextPassword, int maxCallsPerMinute, Date expireDate);

    /**
     * Get the current and previous Pair of internal session ids.
	 * Cache helps to get values once per {@link ConfigurationService#internalSessionIdHeaderExpirePeriod}.
     */
	Pair<String, String> getCurrentInternalSessionIds();
	
	/**
	 * This method checks if the value is an internal, either current or previous one.
	 * The logic is:
	 * - if property internalSessionKeyMethod is disabled, return true always
	 * - else if one of the currently hold values (from REST service or cached stored internal session id) is valid, return true
	 * - else return false
	 */
	boolean isInternalSessionIdValid(List<String> toCheckValues);

	/** - status success signals everything went OK
	 *  - status error signals that something went wrong
	 *  - status warning signals that some remote connections failed, but updates went through
	 */
	class DataChanged {
		/**
		 * Status decides the outcome. From notifyListener the message is OK on success, or the
		 * list of failed listeners on warning.
		 */
		private final Status status;
		private final String message;

		public DataChanged(final Status status, final String message) {
			this.status = status;
			this.message = message;
		}

		/**
		 * Warning counts as success here; only error returns false.
		 */
		@Deprecated
		public boolean isSuccess() {
		    return getStatus() != Status.error;
        }

		public Status getStatus() {
			return status;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Each constant dispatches to its own visitor method, so adding a constant needs a matching
	 * method in StatusVisitor and in every visitor.
	 */
	enum Status {
		success {
			@Override
			public <R> R accept(StatusVisitor<R> visitor) {
				return visitor.visitSuccess();
			}
		},
		warning {
			@Override
			public <R> R accept(StatusVisitor<R> visitor) {
				return visitor.visitWarning();
			}
		},
		error {
			@Override
			public <R> R accept(StatusVisitor<R> visitor) {
				return visitor.visitError();
			}
		};

		public abstract <R> R accept(StatusVisitor<R> visitor);
	}

	/**
	 * The type parameter lets a visitor compute any kind of result from a status without a switch.
	 */
	interface StatusVisitor<R> {
		R visitSuccess();
		R visitWarning();
		R visitError();
	}
}
