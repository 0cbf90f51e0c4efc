/*
 * Declares a package-private class that has no members or behavior.
 */
package com.brivaren.xpa.search;

class ProxyServer$1 {}
