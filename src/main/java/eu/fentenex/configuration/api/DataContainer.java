package eu.fentenex.configuration.api;

/**
 * Identifies the containers of data which may or may not be affected by updating the configuration
 * service.
 */
public enum DataContainer {
    /**
     * Constants travel in JSON by name(), so renaming one breaks exchange with peers that still
     * use the old name.
     */
    edcat_external_dataset,
    kpi_observed_dataset;
}
