/*
 * Stores configuration key/values and user accounts in a java.util.Properties set, which
 * subclasses supply as an input stream and persist through save. Every read and every update
 * reloads the whole set first, so nothing is cached between calls, and each update merges into
 * that fresh copy and hands the full set to save. Users are kept as flat keys of the form
 * "esco.user.<name>.<field>", and listener URLs are any keys that start with the listener prefix.
 * dataChanged saves the merged set and then reports the change to those URLs through the inherited
 * notifyListener.
 */
package eu.fentenex.configuration.api;

import com.tenforce.core.net.HttpClientFactory;
import com.tenforce.core.util.DateFormats;
import com.tenforce.exception.TenforceException;

import eu.fentenex.configuration.model.EscoUser;
import eu.fentenex.configuration.model.EscoUserRowMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class PropertiesConfigurationService extends AbstractConfigurationService {
  /**
   * Any key with this prefix, whatever its suffix, holds one URL to notify after a change.
   */
  private static final String listenerUrlKeyPrefix = "configuration.listener.url.";

  protected PropertiesConfigurationService(HttpClientFactory httpClientFactory) {
    super(httpClientFactory);
  }

  protected abstract void save(Properties properties);

  protected abstract InputStream getPropertiesInputStream() throws IOException;

  private Properties loadProperties() {
    // Try-with-resources closes the stream, and any IOException from opening or reading it is
    // rethrown wrapped in TenforceException.
    try (final InputStream inputStream = getPropertiesInputStream()) {
      final Properties properties = new Properties();
      properties.load(inputStream);
      return properties;
    } catch (IOException e) {
      throw new TenforceException("Failed to load properties file.", e);
    }
  }

  @Override
  public String getKeyValue(String key) {
    return loadProperties().getProperty(key);
  }

  @Override
  public Properties getKeyValues(String... keys) {
    final Properties result = new Properties();
    // With no keys the file is not read at all.
    if (keys.length == 0) {
      return result;
    }
    final Properties allProperties = loadProperties();
    for (String key : keys) {
      // A key that is missing from the file maps to an empty string rather than being left out of
      // the result.
      result.setProperty(key, allProperties.getProperty(key, ""));
    }
    return result;
  }

  @Override
  public Properties getAllKeyValues() {
    return loadProperties();
  }

  private List<String> getListenerUrls(Properties properties) {
    final List<String> listenerUrls = new ArrayList<>();
    for (String propertyKey : properties.stringPropertyNames()) {
      // URLs come back in no particular order, because stringPropertyNames returns a set.
      if (propertyKey.startsWith(listenerUrlKeyPrefix)) {
        listenerUrls.add(properties.getProperty(propertyKey));
      }
    }
    return listenerUrls;
  }

  @Override
  public DataChanged dataChanged(Properties properties, DataContainer... dataContainers) {
    final Properties currentProperties = loadProperties();
    // An empty update skips save but still notifies the listeners that are already stored.
    if (!properties.isEmpty()) {
      currentProperties.putAll(properties);

      save(currentProperties);
    }
    // The URLs are read from the merged set, so a listener URL added by this same call is notified
    // too.
    return notifyListener(getListenerUrls(currentProperties), properties, dataContainers);
  }

  @Override
  @Nullable
  public EscoUser loadUser(String username) {
    final Properties properties = loadProperties();
    final String password = properties.getProperty("esco.user." + username + ".password");
    // A user exists only when its password key is present and not blank; otherwise the result is
    // null.
    return StringUtils.isBlank(password) ? null : loadUser(properties, username, password);
  }

  private EscoUser loadUser(Properties properties, String username, String password) {
    final EscoUser escoUser = new EscoUser();
    // An absent key defaults to enabled; Boolean.valueOf yields false for any value other than
    // "true", ignoring case.
    escoUser.setEnabled(Boolean.valueOf(properties.getProperty("esco.user." + username + ".enabled", "true")));
    escoUser.setExpireDate(DateFormats
        .parse(properties.getProperty("esco.user." + username + ".expireDate"), EscoUserRowMapper.expireDateFormat));
    // Integer.valueOf throws NumberFormatException when this key is missing or not numeric.
    escoUser.setMaxCallsPerMinute(Integer.valueOf(properties.getProperty("esco.user." + username + ".maxCallsPerMinute")));
    escoUser.setPassword(password);
    escoUser.setSalt(properties.getProperty("esco.user." + username + ".salt"));
    escoUser.setUsername(username);
    return escoUser;
  }

  @Override
  public Collection<EscoUser> loadUsers() {
    final Map<String, EscoUser> escoUsers = new TreeMap<>();
    final Properties properties = loadProperties();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith("esco.user.") && key.endsWith(".password")) {
        final String password = properties.getProperty(key);
        // Drops the 10-character "esco.user." prefix and the 9-character ".password" suffix, e.g.
        // "esco.user.alice.password" gives "alice".
        final String username = StringUtils.substring(key, 10, -9);
        if (!escoUsers.containsKey(username) && !StringUtils.isBlank(password)) {
          escoUsers.put(username, loadUser(properties, username, password));
        }
      }
    }
    return escoUsers.values();
  }

  @Override
  public EscoUser createUser(String username, String clearTextPassword, int maxCallsPerMinute, Date expireDate) {
    final EscoUser escoUser = new EscoUser();
    escoUser.setEnabled(true);
    escoUser.setExpireDate(expireDate);
    escoUser.setMaxCallsPerMinute(maxCallsPerMinute);
    // Must run before saveUser, which writes the user's password and salt fields.
    PasswordHelper.updatePassword(escoUser, clearTextPassword);
    escoUser.setUsername(username);
    saveUser(escoUser);
    return escoUser;
  }

  @Override
  public void saveUser(EscoUser escoUser) {
    final String username = escoUser.getUsername();
    final Properties properties = loadProperties();
    properties.setProperty("esco.user." + username + ".password", escoUser.getPassword());
    properties.setProperty("esco.user." + username + ".enabled", String.valueOf(escoUser.isEnabled()));
    // A null expire date removes the key, so a later loadUser parses an absent value instead of a
    // stale one.
    if (null == escoUser.getExpireDate()) {
      properties.remove("esco.user." + username + ".expireDate");
    } else {
      properties.setProperty("esco.user." + username + ".expireDate",
          DateFormats.format(escoUser.getExpireDate(), EscoUserRowMapper.expireDateFormat));
    }
    properties.setProperty("esco.user." + username + ".maxCallsPerMinute", String.valueOf(escoUser.getMaxCallsPerMinute()));
    // Properties rejects null values with a NullPointerException, so password and salt must be set
    // before saving.
    properties.setProperty("esco.user." + username + ".salt", escoUser.getSalt());
    save(properties);
  }
}
