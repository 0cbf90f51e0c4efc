package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.util.Date;

/**
 *
 * limits search to a particular range of dates.
 */
public class DateRangeQuery extends Query {
    private long start;
    private long end;
    private transient int hashCode;
    
    /**
     * Construct a Date range query.
     * @param start earliest date in range; may be
     *  null for unbounded start.
     * @param end latest date in range; may be null
     *  for unbounded end.
     */
    public DateRangeQuery( Date start, Date end ) {
        // A null bound is stored as Long.MIN_VALUE or Long.MAX_VALUE. The getters map these back
        // to null, so a Date at exactly those millisecond values also reads back as null.
        long lstart = (start != null) ? start.getTime() : Long.MIN_VALUE;
        long lend = (end != null) ? end.getTime() : Long.MAX_VALUE;
        this.start = lstart;
        this.end = lend;
    }
    
    public Date getStart() {
        return (start == Long.MIN_VALUE) ? null : new Date(start);
    }
    
    public Date getEnd() {
        return (end == Long.MAX_VALUE) ? null : new Date(end);
    }
    
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        DateRangeQuery q = (DateRangeQuery)o;

        if (start != q.start) {
            return false;
        }
        if (end != q.end) {
            return false;
        }
        return true;
    }
    
    public int hashCode() {
        // The hash is cached in a transient field, and 0 means not yet computed. A hash that
        // really is 0 is recomputed on every call.
        if (hashCode != 0) {
            return hashCode;
        }
        else {
            int hc = getClass().hashCode();
            // Each 64-bit bound is folded to 32 bits by XOR of its halves. The running hash is
            // shifted left one bit before each field is mixed in.
            hc = (hc << 1) ^ (int)(start ^ (start >> 32));
            hc = (hc << 1) ^ (int)(end ^ (end >> 32));
            hashCode = hc;
            return hc;
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("DateRangeQuery(");
        Util.appendRepr(sb, getStart());
        sb.append(',');
        Util.appendRepr(sb, getEnd());
        sb.append(')');
        return sb.toString();
    }
}
