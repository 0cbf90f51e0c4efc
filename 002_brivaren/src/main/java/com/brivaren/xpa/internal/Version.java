/*
 * Reads the implementation version from the package's manifest data, falling back to a fixed
 * default when the package or attribute is missing. That version is appended to a product prefix
 * to form the user-agent identifier.
 */
package com.brivaren.xpa.internal;

public final class Version {

  public static final String ImplementationVersion;
  public static final String UserAgentID;

  static {
    String implementationVersion = null;
    Package p = Version.class.getPackage();
    if (p != null)
      implementationVersion = p.getImplementationVersion();
    if (implementationVersion == null)
      implementationVersion = "2.2.0";
    ImplementationVersion = implementationVersion;
    UserAgentID = "Brivaren-XPA/" + ImplementationVersion;
  }
}
