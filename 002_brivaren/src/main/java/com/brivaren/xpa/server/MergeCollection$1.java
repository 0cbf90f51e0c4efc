/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.brivaren.xpa.server;

class MergeCollection$1 {}
