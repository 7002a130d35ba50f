/*
 * Implements the same configuration operations against a relational database through Spring's
 * JdbcTemplate, using a DataSource that is located through JNDI when the service is constructed.
 * Key/values live in esco_config_key_value, which has a short value column and a long value
 * column. Reads take the short value and fall back to the long column when the short one exceeds
 * 1990 characters. Users are stored in esco_config_user and mapped by EscoUserRowMapper, and
 * listener URLs are stored in esco_config_listeners. dataChanged updates the rows and then
 * notifies the listeners, but if an update fails it returns an error status and notifies no one.
 */
package eu.fentenex.configuration.databaseimpl;

import com.tenforce.core.net.HttpClientFactory;
import com.tenforce.core.util.DateFormats;
import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.api.AbstractConfigurationService;
import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.DataContainer;
import eu.fentenex.configuration.api.PasswordHelper;
import eu.fentenex.configuration.model.EscoUser;
import eu.fentenex.configuration.model.EscoUserRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public class DatabaseConfigurationService extends AbstractConfigurationService {
  private static final Logger log = LoggerFactory.getLogger(DatabaseConfigurationService.class);
  private static final String CONTAINER_PREFIX = "java:comp/env/";
  /**
   * A single extractor is shared by every multi-row key query; it is an inner class so that it can
   * call checkValue on this service.
   */
  private final PropertiesExtractor propertiesExtractor = new PropertiesExtractor();
  private final JdbcTemplate jdbcTemplate;

  public DatabaseConfigurationService(HttpClientFactory httpClientFactory) {
    super(httpClientFactory);

    // Construction fails with TenforceException when neither JNDI name resolves to a DataSource.
    final DataSource dataSource = TenforceException.failIfNull(lookup("jdbc/EscoConfiguration"),
        "No datasource found for jndi name jdbc/EscoConfiguration.");
    jdbcTemplate = new JdbcTemplate(dataSource);
  }

  private class PropertiesExtractor implements ResultSetExtractor<Properties> {
    @Override
    public Properties extractData(ResultSet rs) throws SQLException, DataAccessException {
      final Properties properties = new Properties();
      while (rs.next()) {
        final String value = rs.getString("kv_value");
        final String key = rs.getString("kv_key");
        // A null column value becomes an empty string because Properties rejects nulls; each long
        // value may cost one extra query through checkValue.
        properties.setProperty(key, null == value ? "" : checkValue(key, value));
      }
      return properties;
    }
  }

  private static DataSource lookup(String jndiName) {
    // Tries the container-prefixed name first, "java:comp/env/jdbc/EscoConfiguration", and then
    // the bare name; an object that is not a DataSource counts as not found.
    Object namedObject = lookupObject(CONTAINER_PREFIX + jndiName);
    if (namedObject instanceof DataSource) {
      log.info("Found configuration DB with jndi name: {}{}", CONTAINER_PREFIX, jndiName);
      return (DataSource)namedObject;
    }

    namedObject = lookupObject(jndiName);
    if (namedObject instanceof DataSource) {
      log.info("Found configuration DB with jndi name: {}", jndiName);
      return (DataSource)namedObject;
    }
    log.info("Configuration DB not found");
    return null;
  }

  private static Object lookupObject(String jndiName) {
    try {
      log.info("Lookup object {}", jndiName);
      // A NamingException is swallowed, and the resulting null means "not bound".
      return InitialContext.doLookup(jndiName);
    } catch (NamingException ignore) {
    }
    return null;
  }

  @Override
  public String getKeyValue(String key) {
    final List<String> values = jdbcTemplate
        .queryForList("select kv_value from esco_config_key_value where kv_key = ?", String.class,
            key);
    // A missing row yields an empty string rather than null; if several rows match, only the first
    // is used.
    return values.isEmpty() ? "" : checkValue(key, values.get(0));
  }

  @Override
  public Properties getKeyValues(String... keys) {
    if (keys.length == 0) {
      return new Properties();
    }
    // Builds one placeholder per key, e.g. three keys give "in (?, ?, ?)"; keys that have no row
    // are simply absent from the result.
    final String query =
        "select kv_key, kv_value from esco_config_key_value where kv_key in ("
            + StringUtils.repeat("?", ", ", keys.length) + ")";
    return jdbcTemplate.query(query, propertiesExtractor, (Object[])keys);
  }

  @Override
  public Properties getAllKeyValues() {
    return jdbcTemplate.query("select kv_key, kv_value from esco_config_key_value", propertiesExtractor);
  }

  private String checkValue(String key, String value) {
    // StringUtils.length treats null as 0, so null values are returned unchanged.
    if (StringUtils.length(value) <= 1990) {
      return value;
    }
    log.info("Got a value longer than 1990 chars for key '{}', loading long value...", key);
    final List<String> values = jdbcTemplate
        .queryForList("select kv_value_long from esco_config_key_value where kv_key = ?", String.class,
            key);
    // If the long column cannot be read back, the possibly truncated short value is returned.
    return values.isEmpty() ? value : values.get(0);
  }

  @Override
  public ConfigurationService.DataChanged dataChanged(Properties properties, DataContainer... dataContainers) {
    try {
      log.info("Updating DB");
      for (String key : properties.stringPropertyNames()) {
        final String value = properties.getProperty(key);
        // The short column gets at most the first 1998 characters and the long column gets the
        // full value. A 1995-character value fits whole in kv_value, but reads still fetch
        // kv_value_long because it exceeds 1990. Only existing rows change; a key with no row is
        // not inserted.
        jdbcTemplate.update(
            "update esco_config_key_value set kv_value = ?, kv_value_long = ? where kv_key = ?",
            StringUtils.left(value, 1998), value, key);
      }
    } catch (Exception e) {
      // The first failure stops the loop, so later keys are not written, while updates already
      // made stay in place.
      log.error("Failed to update database", e);
      return new ConfigurationService.DataChanged(ConfigurationService.Status.error,
          "Failed to update database: " + e.getMessage());
    }
    // Listeners receive the caller's properties, not a reload from the table.
    return notifyListener(getListenerUrls(), properties, dataContainers);
  }

  @Override
  public EscoUser createUser(String username, String clearTextPassword, int maxCallsPerMinute, Date expireDate) {
    final EscoUser escoUser = new EscoUser();
    escoUser.setEnabled(true);
    escoUser.setExpireDate(expireDate);
    escoUser.setMaxCallsPerMinute(maxCallsPerMinute);
    PasswordHelper.updatePassword(escoUser, clearTextPassword);
    escoUser.setUsername(username);
    // The expire date is stored as text in the same format that EscoUserRowMapper reads.
    jdbcTemplate.update("insert into esco_config_user (username, password, salt, enabled, expire_date, max_calls_per_minute)"
        + " values (?,?,?,?,?,?)", escoUser.getUsername(),
        escoUser.getPassword(), escoUser.getSalt(), escoUser.isEnabled(),
        DateFormats.format(escoUser.getExpireDate(), EscoUserRowMapper.expireDateFormat),
        escoUser.getMaxCallsPerMinute());
    return escoUser;
  }

  @Override
  public void saveUser(EscoUser escoUser) {
    // Rows are matched by username, so an unknown username updates nothing.
    jdbcTemplate
        .update("update esco_config_user set password = ?, salt = ?, enabled = ?, expire_date = ?,"
            + " max_calls_per_minute = ? where username = ?",
            escoUser.getPassword(), escoUser.getSalt(), escoUser.isEnabled(),
            DateFormats.format(escoUser.getExpireDate(), EscoUserRowMapper.expireDateFormat),
            escoUser.getMaxCallsPerMinute(), escoUser.getUsername());
  }

  @Override
  public Collection<EscoUser> loadUsers() {
    final List<EscoUser> escoUsers = jdbcTemplate.query("select * from esco_config_user", EscoUserRowMapper.escoUserRowMapper);
    // Sorted by EscoUser's natural ordering.
    Collections.sort(escoUsers);
    return escoUsers;
  }

  @Override
  @Nullable
  public EscoUser loadUser(String username) {
    final List<EscoUser> escoUsers =
        jdbcTemplate.query("select * from esco_config_user where username = ?", EscoUserRowMapper.escoUserRowMapper, username);
    // Only the first matching row is used.
    return escoUsers.isEmpty() ? null : escoUsers.get(0);
  }

  private List<String> getListenerUrls() {
    // The URLs are queried afresh on every change notification.
    return jdbcTemplate.queryForList("select l_url from esco_config_listeners", String.class);
  }
}
