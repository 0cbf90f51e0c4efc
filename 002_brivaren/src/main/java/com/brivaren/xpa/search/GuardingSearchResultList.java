/*
 * Presents a base SearchResultList as a list whose entries have each been passed through a Guard,
 * with the checking done by a small pool of daemon threads. get() records the highest index asked
 * for in hiwat and blocks, waking at least once a second, until that position has been appended to
 * results. startThreads() keeps up to maxThreads workers running while positions remain below
 * hiwat plus readAhead. Each worker in run() claims the next base index under the lock, checks it
 * with the lock released, then appends it in order or parks it in checked. The shared fields are
 * guarded by the list's own monitor, which readers wait on and workers notify.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.server.SpiderCollection;
import com.brivaren.xpa.server.BrivarenServer;

import java.io.IOException;
import java.security.Guard;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a result list and runs each result through the Guard on background threads, a few
 * positions ahead of the highest index read. Results keep their positions; a denied one is stored
 * as its SecurityException, a failed one as its XPARuntimeException, and thrown again from get().
 */
public class GuardingSearchResultList extends SearchResultListWrapper {
    private final static Log log = LogFactory.getLog(GuardingSearchResultList.class);
    private Guard guard;
    private int readAhead; // number of extra results to check beyond what
                           // is strictly needed
    private int maxThreads; // maximum number of simultaneous guard-checking threads
    /**
     * Next base index to claim. A worker reads and increments it under the lock, so each position
     * is fetched by exactly one thread, and it may run ahead of results.size() while checks are in
     * flight.
     */
    private int unchecked_size;
    /**
     * Keyed by Integer position; holds outcomes that finished before some earlier position, so
     * that results can stay in base order.
     */
    private Map checked; // altered only by guard-checking threads
    /**
     * Outcome at each position in base order: a SearchResult, a SecurityException or an
     * XPARuntimeException; entries are only appended.
     */
    private List results; // altered only by guard-checking threads
    /**
     * Count of SearchResult entries in results; the other entries are stored exceptions.
     */
    private int allowed_size = 0;
    private int numThreads;
    /**
     * One past the highest index passed to get(). With readAhead it bounds how far workers fetch:
     * hiwat 3 and readAhead 5 let them claim up to index 7.
     */
    private int hiwat;
    /**
     * Set when the base list runs out or throws XPARuntimeException; it stops startThreads() and
     * get() from starting more workers.
     */
    private boolean nomore;
    /**
     * Cached base size. It starts at Integer.MAX_VALUE so the constructor's startThreads() call is
     * bounded only by readAhead and maxThreads, and it is refreshed on every size() call.
     */
    private int size;

    public GuardingSearchResultList(SearchResultList searchResultList,
            Guard guard, int readAhead, int maxThreads) {
        super(searchResultList);
        if (guard == null) {
            throw new IllegalArgumentException("guard must be non-null");
        }
        if (readAhead < 0) {
            throw new IllegalArgumentException(
                    "readAhead must be non-negative");
        }
        if (maxThreads < 1) {
            throw new IllegalArgumentException("maxThreads must be positive");
        }
        this.guard = guard;
        this.readAhead = readAhead;
        this.maxThreads = maxThreads;
        unchecked_size = 0;
        checked = new HashMap();
        results = new ArrayList();
        size = Integer.MAX_VALUE;
        // hiwat is still 0 here, so this starts min(readAhead, maxThreads) workers to pre-check
        // the first positions; with readAhead 0 none start until get() is called.
        startThreads();
        Thread.yield();
    }

    /**
     * Worker loop run by each thread from startThreads(). It exits when the next position reaches
     * hiwat + readAhead or the base size, or when the base list throws IndexOutOfBoundsException.
     */
    final void run() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Thread starting: " + results.size() + " results, "
                        + checked.size() + " pending. " + numThreads
                        + " threads active.");
            }
            for (;;) {
                Object result = null;
                SearchResult revisit = null;
                int cursor;
                synchronized (this) {
                    cursor = unchecked_size;
                    // Checked under the lock so two workers never claim the same position; size()
                    // also refreshes the cached size here.
                    if (cursor >= hiwat + readAhead || cursor >= size()) {
                        return;
                    }
                    try {
                        result = baseResultList.get(cursor);
                    } catch (IndexOutOfBoundsException ignore) {
                        nomore = true;
                        return;
                    } catch (SecurityException e) {
                        result = e;
                    } catch (XPARuntimeException e) {
                        // Kept at its position, like a denial, for get() to throw again.
                        result = e;
                        nomore = true;
                    }
                    ++unchecked_size;
                }
                // Only real results are guarded; stored exceptions pass straight to the ordering
                // step. The check runs outside the lock, so several workers can check in parallel.
                if (result instanceof SearchResult) {
                    SearchResult searchResult = (SearchResult) result;
                    try {
                        guard.checkGuard(searchResult);
                    } catch (SecurityException e) {
                        result = e;
                        String msg = e.getMessage();
                        // A denial whose message starts with 404 or 500 marks the result for a
                        // revisit after the lock is released; the result itself stays denied.
                        if (msg != null
                                && (msg.startsWith("404")
                                || msg.startsWith("500"))) {
                            revisit = searchResult;
                        }
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Not checking: " + result);
                    }
                }
                // results finished out of order are parked in checked until
                // every earlier position has been appended
                synchronized (this) {
                    // For example, workers claim 0, 1 and 2 and finish in the order 2, 0, 1.
                    // Position 2 is parked; 0 is appended and the scan finds no 1 and stops; then
                    // 1 is appended and the scan pulls 2 from checked.
                    if (cursor == results.size()) {
                        results.add(result);
                        if (result instanceof SearchResult) {
                            ++allowed_size;
                        }
                        for (;;) {
                            Integer pos = new Integer(++cursor);
                            Object pendingResult = checked.get(pos);
                            if (pendingResult == null) {
                                break;
                            }
                            results.add(pendingResult);
                            if (pendingResult instanceof SearchResult) {
                                ++allowed_size;
                            }
                            checked.remove(pos);
                        }
                        // Wakes get() callers waiting for the newly appended positions.
                        notifyAll();
                    } else {
                        checked.put(new Integer(cursor), result);
                    }
                }
                // Done after the lock is released so the revisit call does not block other threads
                // or readers. A SpiderCollection is preferred over an BrivarenServer, and an
                // IOException is only logged.
                if (revisit != null) {
                    try {
                        SearchResult searchResult = revisit;
                        SearchCollection searchCollection = searchResult.getSearchCollection();
                        SearchServer searchServer = searchResult.getSearchServer();
                        if (searchCollection instanceof SpiderCollection) {
                            if (log.isDebugEnabled()) {
                                log.debug("Notifing " + searchCollection
                                        + " to revisit "
                                        + searchResult.getURLString());
                            }
                            ((SpiderCollection) searchCollection)
                                    .revisitURL(searchResult.getURL(), false);
                        } else if (searchServer instanceof BrivarenServer) {
                            if (log.isDebugEnabled()) {
                                log.debug("Notifing " + searchServer
                                        + " to revisit "
                                        + searchResult.getURLString());
                            }
                            ((BrivarenServer) searchServer)
                                    .revisitURL(searchResult.getURL(), false);
                        }
                    } catch (IOException e) {
                        if (log.isDebugEnabled()) {
                                log.debug("Ignoring IOError during cooperative spidering", e);
                        }
                    }
                }
                Thread.yield();
            }
        } catch (Throwable e) {
            log.error("Unexpected thread death", e);
        } finally {
            // Decrementing under the lock and notifying lets get() see numThreads reach 0 and,
            // with nomore set, give up on unreached indexes instead of waiting.
            synchronized (this) {
                --numThreads;
                notifyAll();
            }
            if (log.isDebugEnabled()) {
                log.debug("Thread exiting: " + results.size() + " results, "
                        + checked.size() + " pending. " + numThreads
                        + " threads remaining.");
            }
        }
    }

    /**
     * Starts workers while the base list has more to give, fewer than maxThreads are running, and
     * fewer are running than the unclaimed positions below both the cached size and hiwat +
     * readAhead. With maxThreads 5, size 100, hiwat 3, readAhead 5, 2 claimed and 1 running, this
     * starts 4 workers and stops at 5.
     */
    private synchronized void startThreads() {
        int uncheckedSize = unchecked_size;
        while (!nomore && numThreads < maxThreads &&
                numThreads < (size - uncheckedSize) &&
                numThreads < (hiwat + readAhead - uncheckedSize)) {
            Thread thread = new Thread() {
                public void run() {
                    GuardingSearchResultList.this.run();
                }
            };
            thread.setDaemon(true);
            thread.setName(getClass().getName() + ".processor");
            thread.start();
            ++numThreads;
        }
    }

    /**
     * Reads the base list's current size each time and caches it in size for startThreads() and
     * the worker loop.
     */
    public int size() {
        size = baseResultList.size();
        return size;
    }

    public int getAllowedSize() {
        return allowed_size;
    }

    /**
     * Positions appended so far that hold a stored exception.
     */
    public int getDisallowedSize() {
        synchronized (this) {
            return results.size() - allowed_size;
        }
    }

    /**
     * Base positions not yet appended, whether unclaimed, being checked or parked in checked.
     */
    public int getPendingSize() {
        synchronized (this) {
            return baseResultList.size() - results.size();
        }
    }

    /**
     * Raises hiwat to index + 1, then loops under the lock. Once the position is appended, it
     * returns the stored outcome or throws it again. Otherwise it tops up the workers and waits up
     * to a second; wait() releases the lock so workers can append.
     */
    public synchronized Object get(int index) {
        if (index >= hiwat) {
            hiwat = (index + 1);
        }
        for (;;) {
            int size = size();
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException();
            }
            int uncheckedSize = unchecked_size;
            if (index < results.size()) {
                // Even when the position is already available, more workers may be started so that
                // checking stays readAhead positions ahead of the reader.
                if (!nomore && numThreads < maxThreads &&
                        numThreads < (size - uncheckedSize) &&
                        numThreads < (hiwat + readAhead - uncheckedSize)) {
                    startThreads();
                    Thread.yield();
                }
                Object result = results.get(index);
                if (result instanceof SecurityException) {
                    SecurityException exception = (SecurityException) result;
                    // fillInStackTrace() resets the stored exception's trace to this call, so the
                    // caller sees where get() was called rather than the worker's stack; the same
                    // object is thrown on every read of this index.
                    throw (SecurityException) exception.fillInStackTrace();
                }
                if (result instanceof XPARuntimeException) {
                    throw (XPARuntimeException) result;
                }
                return result;
            }
            // The base list is exhausted and no worker is left to append anything, so this index
            // will never arrive.
            if (nomore && numThreads == 0) {
                throw new IndexOutOfBoundsException();
            }
            if (!nomore && numThreads < maxThreads &&
                    numThreads < (size - uncheckedSize) &&
                    numThreads < (hiwat + readAhead - uncheckedSize)) {
                startThreads();
            }
            try {
                // The one-second limit makes the loop recheck the size and thread counts even
                // without a notification.
                wait(1000L);
            } catch (InterruptedException ignore) {
            }
        }
    }

    public Iterator iterator() {
        return new Itr(0);
    }

    public ListIterator listIterator() {
        return new Itr(0);
    }

    public ListIterator listIterator(int index) {
        return new Itr(index);
    }

    /**
     * Read-only cursor over the outer list. Every move goes through get(), so iteration blocks on
     * guard outcomes and rethrows them the same way, and out-of-range indexes become
     * NoSuchElementException.
     */
    private final class Itr implements ListIterator {
        private int cursor;

        Itr(int start) {
            cursor = start;
        }

        public boolean hasNext() {
            // Uses the base size, so it can report true for a position the base list later proves
            // not to have; next() then throws NoSuchElementException.
            return (cursor < size());
        }

        public Object next() {
            try {
                return get(cursor++);
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasPrevious() {
            return (cursor > 0);
        }

        public Object previous() {
            if (cursor <= 0) {
                throw new NoSuchElementException();
            }
            try {
                return get(--cursor);
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        public int nextIndex() {
            return cursor;
        }

        public int previousIndex() {
            return (cursor - 1);
        }

        public void set(Object o) {
            throw new UnsupportedOperationException();
        }

        public void add(Object o) {
            throw new UnsupportedOperationException();
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(256);
        buf.append(getClass().getName());
        buf.append('(');
        buf.append(baseResultList);
        buf.append(',');
        buf.append(guard);
        buf.append(',');
        buf.append(readAhead);
        buf.append(',');
        buf.append(maxThreads);
        buf.append(')');
        return buf.toString();
    }
}
