/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.brivaren.xpa.server;

class ScannerCollection$1 {
}
