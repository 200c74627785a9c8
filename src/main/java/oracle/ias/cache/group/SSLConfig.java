/*
 * Holds the settings for an SSL setup: provider name, protocol, algorithm, key store type, key
 * store password and key store input stream, plus a flag for requiring client authentication, each
 * with its own getter and setter.
 */
package oracle.ias.cache.group;

import java.io.InputStream;

public class SSLConfig {
  String m_protocol;
  String m_algorithm;
  String m_keystore_type;
  String m_keystore_password;
  String m_provider_name;
  /**
   * The stream is kept as given; nothing in this class opens, reads or closes it.
   */
  InputStream m_keystore_inputstream;
  boolean m_client_auth;

  /**
   * The six-argument form passes true, so client authentication is required unless set otherwise.
   */
  public SSLConfig(String providerName, String protocol, String algorithm,
                   String storeType, String storePassword,
                   InputStream inputStream) {
    this(providerName, protocol, algorithm, storeType, storePassword, inputStream, true);
  }

  /**
   * Stores every argument unchanged; no value is checked, so nulls are kept as given.
   */
  public SSLConfig(String name, 
                   String protocol, 
                   String algorithm,
                   String storeType, 
                   String storePassword,
                   InputStream inputStream,
                   boolean require_client_auth) {
    m_provider_name = name;
    m_protocol = protocol;
    m_algorithm = algorithm;
    m_keystore_type = storeType;
    m_keystore_password = storePassword;
    m_keystore_inputstream = inputStream;
    m_client_auth = require_client_auth;
  }

  public String getProtocol() {
    return m_protocol;
  }

  public String getAlgorithm() {
    return m_algorithm;
  }

  public String getKeyStoreType() {
    return m_keystore_type;
  }

  public String getKeyStorePassword() {
    return m_keystore_password;
  }
  
  public InputStream getKeyStoreInputStream() {
    return m_keystore_inputstream;
  }

  public boolean getClientAuth() {
    return m_client_auth;
  }

  public String getProviderName() {
    return m_provider_name;
  }

  /**
   * Each setter replaces one field and may be called after construction; none validates the new
   * value.
   */
  public void setProtocol(String protocol) {
    m_protocol = protocol;
  }

  public void setAlgorithm(String algorithm) {
    m_algorithm = algorithm;
  }

  public void setKeyStoreType(String storeType) {
    m_keystore_type = storeType;
  }

  public void setKeyStorePassword(String storePassword) {
    m_keystore_password = storePassword;
  }

  public void setKeyStoreInputStream(InputStream inputStream) {
    m_keystore_inputstream = inputStream;
  }

  public void setClientAuth(boolean clientAuth) {
    m_client_auth = clientAuth;
  }

  public void setProviderName(String providerName) {
    m_provider_name = providerName;
  }

}
