package com.brivaren.xpa.internal;

/**
 * The version is read from the package manifest, with a fixed fallback when it is absent.
 */
public final class Version {

  public static final String ImplementationVersion;
  public static final String UserAgentID;

  static Class versionClass;
  
  static {
    String implementationVersion = null;
    if (versionClass == null) {
	versionClass = classForName("com.brivaren.xpa.internal.Version");	
    }
    Package p = versionClass.getPackage();
    if (p != null)
      implementationVersion = p.getImplementationVersion();
    if (implementationVersion == null)
      implementationVersion = "2.2.0";
    ImplementationVersion = implementationVersion;
    UserAgentID = "Brivaren-XPA/" + ImplementationVersion;
  }
  
  /**
   * Turns the checked exception into an Error, so a missing class stops static initialization.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
