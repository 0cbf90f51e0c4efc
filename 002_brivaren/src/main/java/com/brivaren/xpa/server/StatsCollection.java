/*
 * Read-only summary statistics; min, max, average and deviation can throw IllegalStateException.
 */
package com.brivaren.xpa.server;

public interface StatsCollection
{

  int getNumOccurrences();

  double getMin() throws IllegalStateException;

  double getMax() throws IllegalStateException;

  double getAvg() throws IllegalStateException;

  double getStdDev() throws IllegalStateException;

}
