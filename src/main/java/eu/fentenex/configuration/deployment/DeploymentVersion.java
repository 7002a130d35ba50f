/*
 * Holds one deployment version as a mutable bean: its URI, owning dataset, status text, creation
 * time, ingest process id, a JSON ingest profile and a set of distribution identifiers, plus three
 * Component records for the Solr, RDF repository and SPARQL endpoint parts. Status is kept as a
 * raw string, and Status.valueByName turns it into an enum constant on demand. The profile
 * likewise stays a string until parseProfile reads it with Jackson.
 */
package eu.fentenex.configuration.deployment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;

public class DeploymentVersion {

    public enum Status {
        running, 

        error, 
        onlyDistributionDeployed, 
        fullDeployed, 
        unDeployed;

        /**
         * Returns null instead of throwing when the name matches no constant, e.g. "Running" (the
         * case differs) or null, because valueOf's IllegalArgumentException and
         * NullPointerException are both swallowed.
         */
        public static Status valueByName(String name) {
            try {
                return valueOf(name);
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Component getRdfRepository() {
        return rdfRepository;
    }

    public void setRdfRepository(Component rdfRepository) {
        this.rdfRepository = rdfRepository;
    }

    public Component getSparqlEndpointRepository() {
        return sparqlEndpointRepository;
    }

    public void setSparqlEndpointRepository(Component sparqlEndpointRepository) {
        this.sparqlEndpointRepository = sparqlEndpointRepository;
    }

    public Component getSolr() {
        return solr;
    }

    public void setSolr(Component solr) {
        this.solr = solr;
    }

    /**
     * Returns the raw stored text, which need not name a Status constant; pass it to
     * Status.valueByName to get an enum value or null.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Converts through epoch milliseconds into a Joda DateTime in the JVM's default time zone; the
     * null check gives null for an unset date instead of a NullPointerException from getTime.
     */
    public DateTime getCreatedJoda() {
        return (null == created) ? null : new DateTime(created.getTime());
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getIngestProcessId() {
        return ingestProcessId;
    }

    public void setIngestProcessId(String ingestProcessId) {
        this.ingestProcessId = ingestProcessId;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Deserialises the stored JSON into an IngestProfileRequest with a fresh ObjectMapper on each
     * call; a null profile gives null, while malformed JSON surfaces as an unchecked exception
     * wrapped by Throwables.propagate.
     */
    public IngestProfileRequest parseProfile() {
        if (getProfile() == null) {
            return null;
        }
        try {
            return new ObjectMapper().readValue(getProfile(), IngestProfileRequest.class);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    /**
     * Read-only view over the live set rather than a snapshot, so later addDistributions calls
     * show through it, but callers cannot modify it.
     */
    public Collection<String> getDistributions() {
        return Collections.unmodifiableCollection(distributions);
    }

    /**
     * Copies into a new HashSet, so duplicates collapse, order is lost and later changes to the
     * argument do not affect this object; a null argument throws NullPointerException.
     */
    public void setDistributions(Collection<String> distributions) {
        this.distributions = new HashSet<>(distributions);
    }

    /**
     * Merges into the existing set, so identifiers already present are not added twice.
     */
    public void addDistributions(Collection<String> distributions) {
        this.distributions.addAll(distributions);
    }

    private String uri;

    private Component solr;

    private Component rdfRepository;

    private Component sparqlEndpointRepository;

    private String status;

    private Date created;

    private String ingestProcessId;

    private String profile;

    private String dataset;

    /**
     * Starts empty so getDistributions and addDistributions work before any setter call.
     */
    private Collection<String> distributions = new HashSet<>();

    /**
     * Plain holder for one deployed part's URI, suffix, build and git id, all kept as strings.
     */
    public static class Component {

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getBuild() {
            return build;
        }

        public void setBuild(String build) {
            this.build = build;
        }

        public String getGitId() {
            return gitId;
        }

        public void setGitId(String gitId) {
            this.gitId = gitId;
        }

        private String uri;

        private String suffix;

        private String build;

        private String gitId;

    }

}
