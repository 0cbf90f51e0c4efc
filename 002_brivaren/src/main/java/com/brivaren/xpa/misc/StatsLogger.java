package com.brivaren.xpa.misc;

import com.brivaren.xpa.server.StatsCollection;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class captures statistics as they happen during execution.
 **/
public class StatsLogger {
  private static Log log = LogFactory.getLog(StatsLogger.class);

  // MEMBER VARIABLES //
  // ==== ========= //

  // Time precision of log stat events.
  private final long TIME_PRECISION;

  // A flag to turn on/off debug
  private static boolean debug = false;

  // Stream to log data to, or null if no logging.
  private PrintStream logStream=null;


  private static final DateFormat dateFormat = new SimpleDateFormat();

  // Time interval for statistics.
  private long statsInterval;

  // Gathered stats.
  private MyStatsCollection statsCollector = new MyStatsCollection();

  // STATISTICS HOLDER //
  // ========== ====== //
  private SummaryList summaryList;

  /**
   *  Create an instance of this class.  The accuracy is time is 
   *  REPRESENTED in seconds. 
   */
  public StatsLogger() {
    // 1000 ms precision, so stats are kept in one-second intervals.
    this( 1000 );
  }
  
  /**
   *  Create an instance of this class.  The accuracy is time is 
   *  REPRESENTED in seconds. 
   */
  public StatsLogger(final long precision ) {
    super();
    // Precision divides every timestamp into an interval index, so zero or negative values are
    // rejected.
    if (precision<=0) throw new IllegalArgumentException("precision must be positive");
    this.TIME_PRECISION = precision;
    // This is an interval index, not a time. With precision 1000, 1234567 ms gives interval 1234.
    this.statsInterval = System.currentTimeMillis() / TIME_PRECISION;
    this.summaryList = new SummaryList();
  }

  /**
   *	Returns precision in milliseconds to which data is stored.
   */
  public long getPrecision () {
    return TIME_PRECISION;
  }

  /**
   *	Sets logging output stream. Set to null to disable logging.
   */
  public void setLogStream (PrintStream logStream) {
    synchronized(this) {
      this.logStream = logStream;
    }
  }

  /**
   *  Log an occurrence.
   *  @param val any double value to be stored in the aggregate stats.
   */
  public void log (double val) {
    doLog (val);
  }

  /**
   *  Log an occurrence.
   *  @param val any double value to be stored in the aggregate stats.
   *  @param msg name of to use when listing stats.   Is only used when logging is turned on.
   */
  public void log (double val, String msg) {
    long curDate = doLog(val);
    PrintStream l = null;
    synchronized(this)  {
      // Snapshot the stream under the lock so a concurrent setLogStream cannot swap it partway
      // through this call.
      l = logStream;
    }
    //this is run  outside the synchronized block.
    //It seems like a bad idea to synchronize on  i/o.
    if (msg != null) {
      // With no stream, messages go only to the commons log, and only at trace level.
      if (l==null){
        if (log.isTraceEnabled()) {
          log.trace (msg + ": " + val );
        }
      }
      else {
        Date date = new Date();
        // Uses the time doLog recorded, so the printed time matches the interval the value was
        // counted in.
        date.setTime(curDate);
        // The formatter is shared by every logger and is not thread safe, so it is used under its
        // own lock.
        String time;
        synchronized (dateFormat) {
          time = dateFormat.format(date);
        }
        l.println( "XPA.misc.StatsLogger: "+time+" Log: " + msg + " value: " + Double.toString(val) );
      }
    }
  }

  /**
   * Log occurrence and then return the time of the occurrence.  Must be synchronized since this function
   * modifies the private member variables statsCollector and statsInterval.
   */
  private synchronized long doLog(double val) {
    long logTime = System.currentTimeMillis();
    long currentInterval = logTime / TIME_PRECISION;
    // When the index moves on, the finished collector is sealed as an IntervalStats covering
    // inclusive milliseconds statsInterval*P to (statsInterval+1)*P-1. For interval 1234 with P
    // 1000 that is 1234000 to 1234999. A fresh collector replaces the sealed one, so stored stats
    // stop changing.
    if(currentInterval != this.statsInterval) {
      // Don't create stats for empty intervals.
      if (statsCollector.getNumOccurrences()!=0)
        {
          // append takes the summary lock while this object's lock is held, so code holding the
          // summary lock must not wait on this object.
          summaryList.append(new IntervalStats (this.statsInterval * TIME_PRECISION,
                                                (this.statsInterval+1) * TIME_PRECISION - 1,
                                                this.statsCollector));
          statsCollector = new MyStatsCollection();
        }
      this.statsInterval = currentInterval;
    }
    this.statsCollector.add(val);
    return logTime;
  }

  /**
   *	Probably want to be called everyhour or so?
   */
  public void garbageCollect() {
    // Moves intervals older than each level's window into the next coarser level. append also
    // triggers this when level 0 fills.
    summaryList.rollup();
  }

  public StatsCollection getStats (long timePeriod) {
    long now = System.currentTimeMillis();
    long startTime = now - timePeriod;
    return getStats (startTime, now);
  }

  /**
   * Synchronized like doLog, which replaces the open collector and interval that summarize reads.
   */
  public synchronized StatsCollection getStats (long startTime, long endTime) {
    if (endTime < startTime)
      throw new IllegalArgumentException ("startTime "+startTime+" must be before endTime "+endTime);

    // A negative start time is rejected even when endTime is also negative.
    if (startTime < 0) throw new IllegalArgumentException("startTime must be non-negative");

    return summaryList.summarize(startTime, endTime);
  }


  /**
   * firstTime marks an empty collection. Until the first add, min and max are placeholders, and
   * every getter except getNumOccurrences and inited throws IllegalStateException.
   */
  final class MyStatsCollection implements StatsCollection {
    private double max = 0.0;
    private double min = 0.0;
    private int numOccurrences = 0;
    private boolean firstTime = true;
    private double total = 0.0;
    private double sqTotal = 0.0;

    public String toString () {
      if (firstTime)
        {
          return "MyStatsCollection: no data";
        }
      else
        {
          return
            " n=" + numOccurrences +
            " tot=" + total +
            " sqT=" + sqTotal +
            " min=" + min +
            " max=" + max;
        }
    }

    public MyStatsCollection () {
      reset();
    }

    public void reset () {
      this.max = 0.0;
      this.min = 0.0;
      this.numOccurrences = 0;
      this.firstTime = true;
      this.total = 0.0;
      this.sqTotal = 0.0;
    }

    public boolean inited() {
      return !firstTime;
    }

    public double getAvg() throws IllegalStateException {
      if (firstTime) {
        throw new IllegalStateException ("Not initialized");
      }
      return total / numOccurrences;
    }

    public double getMax() throws IllegalStateException{
      if (firstTime) {
        throw new IllegalStateException ("Not initialized");
      }
      return max;
    }

    public double getMin() throws IllegalStateException{
      if (firstTime) {
        throw new IllegalStateException ("Not initialized");
      }
      return min;
    }

    public double getStdDev() throws IllegalStateException{
      if (firstTime) {
        throw new IllegalStateException ("Not initialized");
      }
      // This is the sample deviation with n-1, computed from running sums. For values 1 and 3:
      // total 4, sqTotal 10, (10 - 16/2)/1 = 2, giving sqrt(2).
      if (numOccurrences<2)
        return 0.0; //std dev is not defined for less then 2 sample
      else
        // Calculate Standard Deviation
      return Math.sqrt((sqTotal - ((total * total)/numOccurrences))/(numOccurrences-1));
      /**
       *  total : summation of X
       *  sqTotal : summation of X^2
       */
    }

    public int getNumOccurrences() {
      return this.numOccurrences;
    }

    public void add(double dataPoint) {
      if (this.firstTime) {
        this.min = dataPoint;
        this.max = dataPoint;
        this.firstTime = false;
      }
      else {
        if (dataPoint > this.max) {
          this.max = dataPoint;
        }
        if (dataPoint < this.min) {
          this.min = dataPoint;
        }
      }
      this.total += dataPoint;
      this.sqTotal += (dataPoint * dataPoint);
      this.numOccurrences++;
    }

    /**
     * Summing totals, squares and counts makes the merged average and deviation equal to those
     * over all the values combined.
     */
    public void add(MyStatsCollection s) {
      // If s has not statisically meaningful information, ignore it.
      if (s.firstTime) return;

      if (this.firstTime) {
        this.max = s.max;
        this.min = s.min;
        this.firstTime = false;
      }
      else {
        if (s.max > this.max) {
          this.max = s.max;
        }
        if (s.min < this.min) {
          this.min = s.min;
        }
      }
      this.total += s.total;
      this.sqTotal += s.sqTotal;
      this.numOccurrences += s.numOccurrences;
    }
  }

  //this is a list of IntervalStats.
  //because only the most recent interval will ever be changing.
  //older ones can be locked in and it does not matter when the lock is obtained.
  final class SummaryList {
    /**
     * One resolution tier: intervals of precision ms, kept up to maxIntervals before rolling up.
     * data is sized one over that because append adds before checking.
     */
    final class level {
      public  long precision;
      public int maxIntervals;
      public List data;
      level (final long p, final int i) {
        this.precision = p;
        this.maxIntervals = i;
        data = new ArrayList (maxIntervals+1);
      }
    }
    /**
     * Long.MAX_VALUE as the last precision puts every non-negative start time in bucket 0, so that
     * level collapses to one interval holding all older data.
     */
    private level summary[] = new level[] {
      new level (TIME_PRECISION, 300),            // 300      TIME_PRECISIONs * 5 mins. Must have equal or greater precision then log
      new level (TIME_PRECISION*60*5, 300),       // 5mins    * 25 hours
      new level (TIME_PRECISION*60*60, 192),      // 60min    * 8 days
      new level (Long.MAX_VALUE, 1)      // Forever
    };
    private final int LEVELS = summary.length;

    public void print() {
      synchronized(summary) {
        for (int level=LEVELS-1; level>=0; level--)
          {
            System.out.println ("Level: "+level+" Precision: " + summary[level].precision + " Intervals: " + summary[level].maxIntervals);
            Iterator i = summary[level].data.iterator();
            while (i.hasNext()){
              IntervalStats s = (IntervalStats)i.next();
              System.out.println ("Level: "+level + " " + s);
            }
          }
      }
    }


    public void validate () {
      IntervalStats prior = null;
      synchronized(summary) {
        // Walks coarsest to finest, which is oldest to newest, so start times must rise across the
        // whole walk.
        for (int level=LEVELS-1; level>=0; level--)
          {
            int counter = 0;
            Iterator i = summary[level].data.iterator();
            while (i.hasNext()){
              IntervalStats s = (IntervalStats)i.next();
              counter++;
              if (prior!=null) {
                if (prior.getStartTime() > s.getStartTime()) {
                  print();
                  throw new IllegalStateException("Not time increasing "+level + " " + prior + " " + s);
                }
                if (sameSummaryInterval(s, prior, summary[level].precision)) {
                  print();
                  throw new IllegalStateException("Belong in same summary "+level + " " + prior + " " + s);
                }
                if(s.overlap(prior)) {
                  print();
                  throw new IllegalStateException("Time Overlap "+level + " " + prior + " " + s);
                }
              }
              prior = s;
            }
            if (counter > (summary[level].maxIntervals+1)) {
              System.out.println ("Too many intervals ("+counter+") on level "+level);
              print();
            }
          }
      }
    }


    //when I add the interval, I just want it to go on the end. So even though
    //rollup would overflow the list, no attempt to insert the interval
    //is made. It may need to be cleaned up later.
    private boolean sameSummaryInterval(IntervalStats i1, IntervalStats i2, long size) {
      // Two intervals share a bucket when their start times divided by size match. With size
      // 300000, starts 600000 and 899999 both give 2.
      return (i1.getStartTime()/size) == (i2.getStartTime()/size);
    }

    /**
     *	Clean up. Very important to do this often.
     *	Perhaps we are adding many intervals, but not scrubbing the list very often.
     *	Then we have a small list when we beginning and not even space to put a single
     *	item into it.
     */
    public void rollup() {
      if (debug) validate();
      long levelPrecision = summary[0].precision;
      // Align now down to a level-0 interval boundary.
      long startTime = (System.currentTimeMillis() / levelPrecision) * levelPrecision;

      //might be beter to put this in the loop
      synchronized(summary) {
        // Each level's cutoff steps further back by its own span. With precision 1000 that is 300
        // s before now for level 0, then another 25 hours for level 1, then another 8 days for
        // level 2.
        for (int level=0; level<(LEVELS-1); level++)
          {
            //point the startTime back to the first IntervalStats in this summary.
            startTime = startTime - (summary[level].precision * summary[level].maxIntervals);

            long nextLevelPrecision = summary[level+1].precision;

            IntervalStats roller = null; //current interval to roll up into
            // Start from the newest interval already in the next level so moved intervals can
            // merge into it.
            int nextLen = summary[level+1].data.size();
            if (nextLen>0)
              roller = (IntervalStats)summary[level+1].data.get(nextLen-1);

            Iterator i = summary[level].data.iterator();
            while(i.hasNext()) {
              IntervalStats s = (IntervalStats)i.next();
              // Lists are oldest first, so the first interval inside the window ends the scan.
              if (s.getStartTime() < startTime) {
                //must make sure there is no way of getting the next item without deleting the one we have..
                i.remove(); //expensive because the rest of the list is shifted
                // Merging mutates roller in place, widening its range and adding the stats of s.
                if (roller!=null && sameSummaryInterval(roller, s, nextLevelPrecision))
                  roller.add(s);
                else
                  {
                    // Otherwise s itself moves up and becomes the interval that later ones merge
                    // into.
                    roller = s;
                    summary[level+1].data.add(roller);
                  }
              }
              else
                break;
            }
          }
      }
      if (debug) validate();
    }


    public void append (IntervalStats s){
      synchronized(summary) {
        summary[0].data.add(s);
        // rollup locks summary again. Java monitors are reentrant, so this does not deadlock.
        if (summary[0].data.size()>=summary[0].maxIntervals)
          rollup();
      }
    }

    /**
     * Any stored interval that overlaps the range is counted whole, so the result can include
     * values from just outside it, more so at coarse levels.
     */
    public MyStatsCollection summarize(long startTime, long endTime) {
      MyStatsCollection res = new MyStatsCollection();
      if (debug) validate();
      synchronized(summary) {
        for (int level=LEVELS-1; level>=0; level--)
          {
            Iterator i = summary[level].data.iterator();
            while (i.hasNext())
              {
                IntervalStats s = (IntervalStats)i.next();
                if (s.getEndTime() < startTime)
                  continue; //was not in this time period, probably have not gone back far enough.
                if (s.getStartTime() > endTime)
                  break; //was past end time.
                //the data point was in the time period.
                res.add(s.getStats());
              }
          }
        // The open collector counts when its interval, from statsInterval*P to
        // (statsInterval+1)*P-1, overlaps the range and starts before endTime.
        if (startTime<((statsInterval+1)*TIME_PRECISION) && (statsInterval*TIME_PRECISION)<endTime) //if we picked off some of the current collector's data.
          res.add(statsCollector);
      }
      return res;
    }
  }


  //does not need to be marked final, but I want to make sure I am not exposing the internal stats object
  final class IntervalStats
  {
    private long startTime = 0;
    private long endTime  = 0;
    private MyStatsCollection stats;

    /**
     * Times are inclusive milliseconds. The stats object is kept, not copied, and later add calls
     * change it.
     */
    IntervalStats (final long startTime, final long endTime, final MyStatsCollection stats) {
      if (startTime>endTime) throw new IllegalArgumentException("startTime must be before endTime");
      this.startTime = startTime;
      this.endTime = endTime;
      this.stats = stats;
    }

    /**
     * Widens the range to cover both intervals and merges the stats of i into this one's.
     */
    public void add (final IntervalStats i) {
      if (i.startTime < startTime)
        startTime = i.startTime;
      if (endTime < i.endTime)
        endTime = i.endTime;
      stats.add(i.stats);
    }

    /**
     * Endpoints are inclusive, so intervals sharing a single millisecond overlap.
     */
    public boolean overlap (final IntervalStats i) {
      if (i.endTime < startTime)
        return false;
      if (endTime < i.startTime)
        return false;
      return true;
    }

    public String toString () {
      // Only the last five digits of each time are shown, to keep lines short.
      return
        "[" + (startTime%100000) + ":" + (endTime%100000) + "]" + "("+(endTime-startTime)+")" +
        " " + stats;
    }
    public long getStartTime (){ return startTime;}
    public long getEndTime (){ return endTime;}
    public MyStatsCollection getStats() {return stats;}
  }
}
