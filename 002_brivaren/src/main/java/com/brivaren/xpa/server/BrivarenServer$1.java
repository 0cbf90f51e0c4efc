/*
 * Declares an empty package-private class with no members.
 */
package com.brivaren.xpa.server;

class BrivarenServer$1 {
}
