/*
 * Declares an empty package-private class with no members.
 */
package com.brivaren.xpa.ldap;

class LDAPServer$1 {
}
