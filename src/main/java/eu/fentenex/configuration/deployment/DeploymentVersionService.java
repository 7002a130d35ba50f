/*
 * Stores and reads deployment-version records as RDF in the system configuration repository. A
 * write builds a ResourceModel for the version. The Components enum then drives
 * ComponentRdfSerializer to attach child models for solr, RDF store and SPARQL endpoint, and the
 * result is copied into the configuration graph. A read runs a DeploymentVersionHelper query
 * inside execute, groups the result rows by their uri binding and rebuilds each DeploymentVersion,
 * using ComponentResultSetExtractor for the components. All repository access goes through the
 * injected SystemConfigRepositoryService, and the graph URI is created once and cached in context.
 */
package eu.fentenex.configuration.deployment;

import static com.tenforce.exception.TenforceException.rethrow;
import static com.tenforce.exception.TenforceException.when;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimaps;
import com.tenforce.core.util.BuildVersions;
import com.tenforce.core.util.DateFormats;
import com.tenforce.core.util.Pair;
import com.tenforce.core.util.Triple;
import com.tenforce.sesame.RepositoryAction;
import com.tenforce.sesame.SesameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.repository.RepositoryConnection;

public class DeploymentVersionService {

	/**
	 * Base for version URIs when the dataset URI is blank, used by getDeploymentUri(Date).
	 */
	public static final String deploymentVersionBaseUri = "http://data.europa.eu/esco/deploy/version/";
	public static final String solrDistributionBaseUri = "http://data.europa.eu/esco/deploy/solrcore/";
	public static final String rdfDistributionBaseUri = "http://data.europa.eu/esco/deploy/rdfstore/";
	public static final String sparqlEndpointDistributionBaseUri = "http://data.europa.eu/esco/deploy/sparqlEndpoint/";

	/**
	 * Supplies the git id and build time that are stamped into new version URIs and into
	 * components made by newComponent.
	 */
	private BuildVersions buildVersions = new BuildVersions();
	private ComponentRdfSerializer componentRdfSerializer = new ComponentRdfSerializer();
	private ComponentResultSetExtractor componentResultSetExtractor = new ComponentResultSetExtractor();

	@Inject
	private SystemConfigRepositoryService repositoryService;
	/**
	 * Filled lazily by getContext, so read it only through that method.
	 */
	private URI context;

	/**
	 * Returns null when the query yields no rows; rows that carry more than one version uri are
	 * checked against by getDeploymentVersion.
	 */
	public DeploymentVersion findByUri(final String uri) {
		when(StringUtils.isBlank(uri), "uri parameter must not be blank");
		return execute(new Function<RepositoryConnection, DeploymentVersion>() {
			@Nullable
			@Override
			public DeploymentVersion doApply(@Nullable RepositoryConnection connection) throws Exception {
				List<Map<String, Value>> allDeploymentVersionInfo =
						new DeploymentVersionHelper(connection).selectByUri(uri);
				return getDeploymentVersion(allDeploymentVersionInfo);
			}
		});
	}

	/**
	 * Gives one DeploymentVersion per distinct uri in the rows, in order of first appearance, and
	 * an empty collection when nothing matches.
	 */
	public Collection<DeploymentVersion> findByDataset(final String datasetUri) {
		when(StringUtils.isBlank(datasetUri), "datasetUri parameter must not be blank");
		return execute(new Function<RepositoryConnection, Collection<DeploymentVersion>>() {
			@Nullable
			@Override
			public Collection<DeploymentVersion> doApply(@Nullable RepositoryConnection connection) throws Exception {
				List<Map<String, Value>> allDeploymentVersionInfo =
						new DeploymentVersionHelper(connection).selectByDataset(datasetUri);
				return getDeploymentVersions(allDeploymentVersionInfo);
			}
		});
	}

	/**
	 * The status is matched by its enum name, which is the same form updateStatus writes.
	 */
	public Collection<DeploymentVersion> findByDatasetAndStatus(final String datasetUri,
			final DeploymentVersion.Status status) {
		when(StringUtils.isBlank(datasetUri), "datasetUri parameter must not be blank");
		when(status == null, "status parameter must not be null");
		return execute(new Function<RepositoryConnection, Collection<DeploymentVersion>>() {
			@Nullable
			@Override
			public Collection<DeploymentVersion> doApply(@Nullable RepositoryConnection connection) throws Exception {
				List<Map<String, Value>> allDeploymentVersionInfo =
						new DeploymentVersionHelper(connection).selectByDatasetAndStatus(datasetUri, status.name());
				return getDeploymentVersions(allDeploymentVersionInfo);
			}
		});
	}

	/**
	 * Mints the URI from the dataset, the build info and the current time, then mutates and
	 * returns the given object. Component URIs are set during serialisation, and the version URI
	 * is set only after the save returns.
	 */
	public DeploymentVersion create(DeploymentVersion deploymentVersion) {
		Date date = new Date();
		ResourceModel deploymentVersionModel =
				new ResourceModel(getDeploymentUri(deploymentVersion.getDataset(), date),
						repositoryService.getValueFactory());
		deploymentVersionModel.addObjectProperty(RDF.TYPE.stringValue(),
				"http://data.europa.eu/esco/deploy#DeploymentVersion");
		deploymentVersionModel.addDataProperty("http://data.europa.eu/esco/deploy#status",
				deploymentVersion.getStatus());
		deploymentVersionModel.addDataProperty("http://data.europa.eu/esco/deploy#created",
				deploymentVersion.getCreated());
		deploymentVersionModel.addDataProperty("http://data.europa.eu/esco/deploy#profile",
				deploymentVersion.getProfile());
		deploymentVersionModel.addDataProperty("http://data.europa.eu/esco/deploy#ingestProcessId",
				deploymentVersion.getIngestProcessId());
		// Runs in enum order: solr, rdfstore, sparqlendpoint. Each visitor derives the child URI
		// from the version URI built above, so the model must exist first. A null component makes
		// its visitor return null, and nothing is added for it.
		for (Components deploymentComponent : Components.values()) {
			Pair<String, ResourceModel> componentModel =
					deploymentComponent.accept(componentRdfSerializer, new Triple<>(deploymentVersion,
							deploymentVersionModel, date));
			if (componentModel != null) {
				deploymentVersionModel.addModel(componentModel.getOne(), componentModel.getTwo());
			}
		}
		deploymentVersionModel.addObjectProperty("http://data.europa.eu/esco/deploy#deploymentVersionOf",
				deploymentVersion.getDataset());
		for (String distribution : deploymentVersion.getDistributions()) {
			deploymentVersionModel.addObjectProperty("http://data.europa.eu/esco/deploy#hasDistribution", distribution);
		}
		// Writes into the configuration graph returned by getContext.
		save(deploymentVersionModel, getContext());
		deploymentVersion.setUri(deploymentVersionModel.getUri().stringValue());
		return deploymentVersion;
	}

	public DeploymentVersion addDistribution(DeploymentVersion deploymentVersion, String distributionUri) {
		return addDistributions(deploymentVersion, Collections.singleton(distributionUri));
	}

	/**
	 * Requires a persisted uri. The model built here holds only the new hasDistribution triples
	 * for that subject. The in-memory object is updated only after the save returns.
	 */
	public DeploymentVersion addDistributions(final DeploymentVersion deploymentVersion,
			Collection<String> distributionUris) {
		when(deploymentVersion.getUri() == null, "Unable to update deploymentVersion without persisted uri");
		ResourceModel deploymentVersionModel =
				new ResourceModel(deploymentVersion.getUri(), repositoryService.getValueFactory());
		for (String distributionUri : distributionUris) {
			deploymentVersionModel.addObjectProperty("http://data.europa.eu/esco/deploy#hasDistribution",
					distributionUri);
		}
		save(deploymentVersionModel, getContext());
		deploymentVersion.addDistributions(distributionUris);
		return deploymentVersion;
	}

	/**
	 * Requires a persisted uri. A null status clears the value both in the store and on the
	 * returned object.
	 */
	public DeploymentVersion updateStatus(final DeploymentVersion deploymentVersion,
			final DeploymentVersion.Status status) {
		when(deploymentVersion.getUri() == null, "Unable to update deploymentVersion without persisted uri");
		execute(new Function<RepositoryConnection, Void>() {
			@Override
			protected Void doApply(@Nullable RepositoryConnection connection) throws Exception {
				URI subject = repositoryService.getValueFactory().createURI(deploymentVersion.getUri());
				URI statusProperty = repositoryService.getValueFactory()
						.createURI("http://data.europa.eu/esco/deploy#status");
				// In Sesame an empty context array makes remove match every context, so any
				// earlier status is cleared wherever it was stored before the new one is added to
				// the configuration graph.
				connection.remove(subject, statusProperty, null, new Resource[0]);
				if (status != null) {
					connection.add(getDataPropertyStatement(subject, statusProperty, status.name()), getContext());
				}
				return null;
			}
		});
		// The status is stored as the enum name, which keeps the object consistent with what was
		// written.
		deploymentVersion.setStatus(status != null ? status.name() : null);
		return deploymentVersion;
	}

	/**
	 * Stamps the component with the git id and build time of the running build; its uri is
	 * assigned later, when create serialises it.
	 */
	public DeploymentVersion.Component newComponent(String suffix) {
		DeploymentVersion.Component component = new DeploymentVersion.Component();
		component.setGitId(buildVersions.getFirstGitId());
		component.setBuild(buildVersions.getFirstBuildTime());
		component.setSuffix(suffix);
		return component;
	}

	private void save(ResourceModel resourceModel, Resource context) {
		SesameUtils.copyInto(resourceModel.getModel(), repositoryService.getRepository(), context);
	}

	/**
	 * Returns null for no versions. If a second version follows the first, the case is handed to
	 * when with a message.
	 */
	private DeploymentVersion getDeploymentVersion(List<Map<String, Value>> resultSet) {
		Iterator<DeploymentVersion> iterator = getDeploymentVersions(resultSet).iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		DeploymentVersion version = iterator.next();
		when(iterator.hasNext(), "more than one deployment version");
		return version;
	}

	private Collection<DeploymentVersion> getDeploymentVersions(List<Map<String, Value>> resultSet) {
		// Guava's Multimaps.index refuses null keys, so every row must carry a uri binding. The
		// resulting multimap keeps keys in order of first appearance.
		ImmutableMap<String, Collection<Map<String, Value>>> indexedDeploymentVersions =
				Multimaps.index(resultSet, new Function<Map<String, Value>, String>() {
					@Nullable
					@Override
					public String doApply(Map<String, Value> input) throws Exception {
						return input.get("uri").stringValue();
					}
				}).asMap();
		ImmutableSet<Map.Entry<String, Collection<Map<String, Value>>>> entries = indexedDeploymentVersions.entrySet();
		Collection<DeploymentVersion> deploymentVersions = new ArrayList<>(entries.size());
		for (Map.Entry<String, Collection<Map<String, Value>>> entry : entries) {
			deploymentVersions.add(getDeploymentVersion(entry.getKey(), entry.getValue()));
		}
		return deploymentVersions;
	}

	/**
	 * Only the first row supplies the scalar fields and the components. Every row may add a
	 * distribution, and they are collected in a set, so repeats collapse and order is lost.
	 * Example: three rows with distributions a, b and a give one version with {a, b}. The result
	 * is null only when resultSets is empty.
	 */
	private DeploymentVersion getDeploymentVersion(String uri, Collection<Map<String, Value>> resultSets) {
		DeploymentVersion version = null;
		Set<String> distributions = new HashSet<>();
		for (Map<String, Value> resultSet : resultSets) {
			if (version == null) {
				version = newDeploymentVersionFrom(uri, resultSet);
			}
			String distribution = SesameUtils.stringValue(resultSet.get("distributions"));
			if (distribution != null) {
				distributions.add(distribution);
			}
		}
		if (version != null) {
			version.setDistributions(distributions);
		}
		return version;
	}

	private DeploymentVersion newDeploymentVersionFrom(String uri, Map<String, Value> resultSet) {
		DeploymentVersion deploymentVersion = new DeploymentVersion();
		deploymentVersion.setUri(uri);
		deploymentVersion.setStatus(SesameUtils.stringValue(resultSet.get("status")));
		deploymentVersion.setCreated(dateTimeValue(resultSet.get("created")));
		deploymentVersion.setIngestProcessId(SesameUtils.stringValue(resultSet
				.get("ingestProcessId")));
		deploymentVersion.setProfile(SesameUtils.stringValue(resultSet.get("profile")));
		deploymentVersion.setDataset(SesameUtils.stringValue(resultSet.get("dataset")));
		for (Components deploymentComponent : Components.values()) {
			// Each extractor sets its component on deploymentVersion directly, so the returned
			// value is not needed here.
			deploymentComponent.accept(componentResultSetExtractor, new Pair(resultSet, deploymentVersion));
		}
		return deploymentVersion;
	}

	/**
	 * Tries the full XML date-time format first and falls back to the shorter one only when the
	 * first parse gives null; a missing binding gives null.
	 */
	private Date dateTimeValue(Value value) {
		if (value == null) {
			return null;
		}
		String stringValue = SesameUtils.stringValue(value);
		Date date = DateFormats.parse(stringValue, DateFormats.Format.FULLXMLDATETIME);
		if (date == null) {
			date = DateFormats.parse(stringValue, DateFormats.Format.XMLDATETIME);
		}
		return date;
	}

	private Statement getDataPropertyStatement(URI subject, URI property, String object) {
		return repositoryService.getValueFactory().createStatement(subject, property,
				repositoryService.getValueFactory().createLiteral(object));
	}

	/**
	 * Example: version URI V and suffix main give V/solr/main. Both arguments are checked with
	 * when first.
	 */
	private String getSolrUri(String deploymentVersionUri, String suffix) {
		when(deploymentVersionUri == null || suffix == null);
		return new StringBuilder(deploymentVersionUri).append("/solr/").append(suffix).toString();
	}

	/**
	 * Same pattern as getSolrUri, with the /rdfstore/ segment.
	 */
	private String getRdfUri(String deploymentVersionUri, String suffix) {
		when(deploymentVersionUri == null || suffix == null);
		return new StringBuilder(deploymentVersionUri).append("/rdfstore/").append(suffix).toString();
	}

	/**
	 * Same pattern as getSolrUri, with the /sparqlendpoint/ segment.
	 */
	private String getSparqlEndpointUri(String deploymentVersionUri, String suffix) {
		when(deploymentVersionUri == null || suffix == null);
		return new StringBuilder(deploymentVersionUri).append("/sparqlendpoint/").append(suffix).toString();
	}

	/**
	 * Example: dataset D gives D/versions/<gitId>/<buildTime>/<date>; a blank dataset uses
	 * deploymentVersionBaseUri in place of D/versions/.
	 */
	private String getDeploymentUri(String datasetUri, Date date) {
		if (StringUtils.isBlank(datasetUri)) {
			return getDeploymentUri(date);
		}
		return buildUri(appendBuildInfo(new StringBuilder(datasetUri).append("/versions/")), date);
	}

	private String getDeploymentUri(Date dateSuffix) {
		return buildUri(appendBuildInfo(new StringBuilder(deploymentVersionBaseUri)), dateSuffix);
	}

	private StringBuilder appendBuildInfo(StringBuilder baseUri) {
		return baseUri.append(buildVersions.getFirstGitId()).append("/").append(buildVersions.getFirstBuildTime())
				.append("/");
	}

	/**
	 * The date is formatted as a folder-name style string and appended as the last path segment.
	 */
	private String buildUri(StringBuilder baseUri, Date date) {
		String dateSuffix = DateFormats.format(date, DateFormats.Format.DATETIME_AS_FOLDERNAME);
		return baseUri.append(dateSuffix).toString();
	}

	private URI getContext() {
		if (context == null) {
			context = repositoryService.getValueFactory().createURI(SystemConfigRepositoryService.configurationGraph);
		}
		return context;
	}

	/**
	 * Adapts a Function to a RepositoryAction bound to the configured repository and runs it
	 * through RepositoryAction.call.
	 */
	private <T> T execute(final Function<RepositoryConnection, T> action) {
		return execute(new RepositoryAction<T>(repositoryService.getRepository()) {
			@Override
			public T run(RepositoryConnection connection) throws Exception {
				return action.apply(connection);
			}
		});
	}

	private <T> T execute(RepositoryAction<T> action) {
		return RepositoryAction.call(action);
	}

	/**
	 * Fixes the set and order of components and dispatches each one to the matching visitor
	 * method, so serialising and extracting share one loop shape.
	 */
	private enum Components {
		solr {
			@Override
			<IN, OUT> OUT accept (ComponentsVisitor<IN, OUT> visitor, IN in) {
				return visitor.visitSolr(in);
			}
		},
		rdfstore {
			@Override
			<IN, OUT> OUT accept (ComponentsVisitor<IN, OUT> visitor, IN in) {
				return visitor.visitRdfStore(in);
			}
		},
		sparqlendpoint {
			@Override
			<IN, OUT> OUT accept (ComponentsVisitor<IN, OUT> visitor, IN in) {
				return visitor.visitSparqlEndpoint(in);
			}
		};

		abstract <IN, OUT> OUT accept(ComponentsVisitor<IN, OUT> visitor, IN in);
	}

	private interface ComponentsVisitor<IN, OUT> {

		OUT visitSolr(IN in);

		OUT visitRdfStore(IN in);

		OUT visitSparqlEndpoint(IN in);
	}

	/**
	 * Returns null for a missing component so that create skips it. Otherwise it sets the
	 * component's uri as a side effect and pairs the linking property with the child model.
	 */
	private class ComponentRdfSerializer implements
			ComponentsVisitor<Triple<DeploymentVersion, ResourceModel, Date>, Pair<String, ResourceModel>> {

		@Override
		public Pair<String, ResourceModel> visitSolr(Triple<DeploymentVersion, ResourceModel, Date> input) {
			DeploymentVersion.Component solr = input.getOne().getSolr();
			if (solr == null) {
				return null;
			}
			String solrUri =
					getSolrUri(input.getTwo().getUri().stringValue(), solr.getSuffix());
			solr.setUri(solrUri);
			return new Pair<>("http://data.europa.eu/esco/deploy#hasSolr", createResourceModel(solrUri, solr,
					input.getTwo().getValueFactory()));
		}

		@Override
		public Pair<String, ResourceModel> visitRdfStore(Triple<DeploymentVersion, ResourceModel, Date> input) {
			DeploymentVersion.Component rdfRepository = input.getOne().getRdfRepository();
			if (rdfRepository == null) {
				return null;
			}
			String rdfStoreUri =
					getRdfUri(input.getTwo().getUri().stringValue(), rdfRepository.getSuffix());
			rdfRepository.setUri(rdfStoreUri);
			return new Pair<>("http://data.europa.eu/esco/deploy#hasRdfRepository", createResourceModel(rdfStoreUri,
					rdfRepository, input.getTwo().getValueFactory()));

		}

		@Override
		public Pair<String, ResourceModel> visitSparqlEndpoint(Triple<DeploymentVersion, ResourceModel, Date> input) {
			DeploymentVersion.Component sparqlEndpoint = input.getOne().getSparqlEndpointRepository();
			if (sparqlEndpoint == null) {
				return null;
			}
			String sparqlEndpointUri = getSparqlEndpointUri(input.getTwo().getUri()
				.stringValue(),
					sparqlEndpoint.getSuffix());
			sparqlEndpoint.setUri(sparqlEndpointUri);
			return new Pair<>("http://data.europa.eu/esco/deploy#hasSparqlEndpoint",
					createResourceModel(sparqlEndpointUri, sparqlEndpoint, input.getTwo().getValueFactory()));
		}

		/**
		 * Each child model carries suffix, build and gitId as data properties on the component
		 * URI.
		 */
		private ResourceModel createResourceModel(String componentUri, DeploymentVersion.Component component,
				ValueFactory valueFactory) {
			ResourceModel resourceModel = new ResourceModel(componentUri, valueFactory);
			resourceModel.addDataProperty("http://data.europa.eu/esco/deploy#suffix", component.getSuffix());
			resourceModel.addDataProperty("http://data.europa.eu/esco/deploy#build", component.getBuild());
			resourceModel.addDataProperty("http://data.europa.eu/esco/deploy#gitId", component.getGitId());
			return resourceModel;
		}
	}

	/**
	 * Reads each component from the prefixed columns of one result row. When the row has no
	 * component uri, it returns null and leaves that component unset on the version.
	 */
	private class ComponentResultSetExtractor
			implements ComponentsVisitor<Pair<Map<String, Value>, DeploymentVersion>, DeploymentVersion.Component> {

		@Override
		public DeploymentVersion.Component visitSolr(Pair<Map<String, Value>, DeploymentVersion> input) {
			Map<String, Value> resultSet = input.getOne();
			String uri = SesameUtils.stringValue(resultSet.get("solr"));
			if (uri == null) {
				return null;
			}
			DeploymentVersion.Component component = newComponent(uri,
					SesameUtils.stringValue(resultSet.get("solrSuffix")),
					SesameUtils.stringValue(resultSet.get("solrBuild")),
					SesameUtils.stringValue(resultSet.get("solrGitId")));
			input.getTwo().setSolr(component);
			return component;
		}

		@Override
		public DeploymentVersion.Component visitRdfStore(Pair<Map<String, Value>, DeploymentVersion> input) {
			Map<String, Value> resultSet = input.getOne();
			String uri = SesameUtils.stringValue(resultSet.get("rdfRepository"));
			if (uri == null) {
				return null;
			}
			DeploymentVersion.Component component = newComponent(uri,
					SesameUtils.stringValue(resultSet.get("rdfSuffix")),
					SesameUtils.stringValue(resultSet
							.get("rdfBuild")),
					SesameUtils.stringValue(resultSet
							.get("rdfGitId")));
			input.getTwo().setRdfRepository(component);
			return component;
		}

		@Override
		public DeploymentVersion.Component visitSparqlEndpoint(Pair<Map<String, Value>, DeploymentVersion> input) {
			Map<String, Value> resultSet = input.getOne();
			String uri = SesameUtils.stringValue(resultSet.get("sparqlEndpoint"));
			if (uri == null) {
				return null;
			}
			DeploymentVersion.Component component = newComponent(uri, SesameUtils.stringValue(resultSet
					.get("sparqlSuffix")), SesameUtils.stringValue(resultSet
							.get("sparqlBuild")), SesameUtils.stringValue(resultSet
									.get("sparqlGitId")));
			input.getTwo().setSparqlEndpointRepository(component);
			return component;
		}

		private DeploymentVersion.Component newComponent(String uri, String suffix, String build, String gitId) {
			DeploymentVersion.Component component = new DeploymentVersion.Component();
			component.setUri(uri);
			component.setSuffix(suffix);
			component.setBuild(build);
			component.setGitId(gitId);
			return component;
		}
	}

    /**
     * Lets anonymous functions throw checked exceptions; apply passes any of them to rethrow.
     */
    public static abstract class Function<F, T> implements com.google.common.base.Function<F, T> {
		protected abstract T doApply(@Nullable F input) throws Exception;

		@Nullable
		@Override
		public T apply(@Nullable F input) {
			try {
				return doApply(input);
			} catch (Exception e) {
				throw rethrow(e);
			}
		}
	}

}
