/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.brivaren.xpa.server;

class SpiderCollection$1 {}
