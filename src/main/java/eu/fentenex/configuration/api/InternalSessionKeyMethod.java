/*
 * Modes for internal session ids, parsed from configuration. Any unmatched value, null included,
 * falls back to dynamic.
 */
package eu.fentenex.configuration.api;

public enum InternalSessionKeyMethod {
    dynamic,
    fixed,
    disabled;

    public static InternalSessionKeyMethod getFromConfigurationValue(final String configurationValue) {
        try {
            // Matching is case-sensitive, so Fixed yields dynamic.
            return InternalSessionKeyMethod.valueOf(configurationValue);
        } catch (Exception ignored) {
            return dynamic;
        }
    }
}
