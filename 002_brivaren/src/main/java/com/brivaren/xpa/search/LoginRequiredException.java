/*
 * Carries the protocol, host, port and realm of a rejected login in an unchecked
 * SecurityException, compared by value over all four fields, with the hash cached after its first
 * computation.
 */
package com.brivaren.xpa.search;

/**
 * Indicates that the search engine rejected the current authentication
 * and required new credentials.
 */
public class LoginRequiredException extends SecurityException {

  private String protocol;
  private String host;
  private int port;
  private String realm;

  public LoginRequiredException(String protocol, String host, int port, String realm) {
    // For protocol "http", host "h", port 80 and realm "r", the message is "protocol=http host=h
    // port=80 realm=r".
    super("protocol="+protocol+" host="+host+" port="+Integer.toString(port)+" realm="+realm);
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.realm = realm;
  }

  public String getProtocol() { return protocol; }
  public String getHost() { return host; }
  public int getPort() { return port; }
  public String getRealm() { return realm; }


  /**
   * Only the same concrete class with equal port, protocol, host and realm matches, so equal
   * objects also produce the same XOR-based hash below.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (getClass() != o.getClass()) return false;
    final LoginRequiredException that = (LoginRequiredException) o;
    return getPort() == that.getPort() &&
        getProtocol().equals(that.getProtocol()) &&
        getHost().equals(that.getHost()) &&
        getRealm().equals(that.getRealm());
  }

  private transient int hashCode = 0;

  /**
   * Zero marks the hash as not yet computed, so a hash that happens to be zero is recomputed on
   * every call.
   */
  public int hashCode() {
    int hashCode = this.hashCode;
    if (hashCode != 0) return hashCode;
    hashCode = getClass().hashCode();
    hashCode ^= getPort();
    hashCode ^= getProtocol().hashCode();
    hashCode ^= getHost().hashCode();
    hashCode ^= getRealm().hashCode();
    return this.hashCode = hashCode;
  }
}
