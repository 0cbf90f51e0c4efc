/*
 * Declares an empty, package-private class that has no members.
 */
package com.brivaren.xpa.search;

class DateSortingSearchResultList$1 { }
