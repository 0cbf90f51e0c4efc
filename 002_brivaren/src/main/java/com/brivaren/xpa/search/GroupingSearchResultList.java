package com.brivaren.xpa.search;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Result list with master groups defined.  Groups are determined based
 * on the <code>SearchResultGrouper</code> specified with
 * {@link GroupingSearchable#setSearchResultGrouper}.
 *
 * @see GroupedSearchResult
 * @see Searchable#search
 * @see GroupingSearchable
 */

public class GroupingSearchResultList
    extends SearchResultListWrapper {

    private int sortSize = 100;
    private transient List results = null;
    private transient int numberGroups = 0;
    private int averageGroupSize = 10;
    private SearchResultGrouper grouper = null;
    private transient Exception exception = null;
    private static final int maxResolution = 9;

    /**
     * Package-private and built by GroupingSearchable.search. Grouping is deferred until the first
     * get or getNumGroups call.
     */
    GroupingSearchResultList(SearchResultList searchResultList,
                             int sortSize,
                             int averageGroupSize,
                             SearchResultGrouper grouper) {
        super();
        this.baseResultList = searchResultList;
        this.sortSize = sortSize;
        this.averageGroupSize = averageGroupSize;
        this.grouper = grouper;
    }

    /**
     * Groups the first sortSize entries once and caches them in results. Members of a group are
     * placed together where the group first appears: hosts a, b, a come out as a, a, b.
     */
    private synchronized void getResults() {
        if (results != null) {
            return;
        }

        // group keys and ungrouped results, in order of first appearance
        ArrayList orderedTitles = new ArrayList(sortSize);

        // group key -> list of grouped results
        Hashtable siteDict = new Hashtable(sortSize);

        // Without a grouper, resolution 1 keys results by host and port. Each step up adds one
        // directory level and rescans the whole base list.
        int res = 1;

        // attempt to resolve at resolution level 1 but if the number of
        // results in a group is too large, bump the resolution level.  Note
        // that this may be moot if a SearchResultGrouper is used
        while (true) {

            int counter = 0;
            Iterator iterator = baseResultList.iterator();
            int totalHits = 0;
            int totalGroups = 0;
            orderedTitles.clear();
            siteDict.clear();

            while (iterator.hasNext() && counter < sortSize) {
                try {
                    // Entries that are not SearchResults still count toward sortSize.
                    counter++;
                    Object o = iterator.next();
                    if (!(o instanceof SearchResult)) {
                        continue;
                    }
                    SearchResult r = (SearchResult) o;
                    String key = "";
                    if (grouper != null) {
                        key = grouper.getGroupingKey(r);
                    } else {
                        URL url = r.getURL();
                        key = resolve(url, res);
                        // When resolve yields nothing, for a URL with no host and no directories,
                        // the whole URL string becomes the key.
                        if ("".equals(key)) {
                            key = r.getURLString();
                        }
                        key = "url:" + key;
                    }
                    if (key == null) {
                        // the key shouldn't be null, but we should handle
                        // it just in case.
                        orderedTitles.add(new GroupedSearchResult(r, key));
                        totalHits++;
                        totalGroups++;
                        continue;
                    }
                    if (!(siteDict.containsKey(key))) {
                        ArrayList clusterList =
                            new ArrayList(averageGroupSize * 2);
                        clusterList.add(new GroupedSearchResult(r, key));
                        siteDict.put(key, clusterList);
                        orderedTitles.add(key);
                        totalHits++;
                        totalGroups++;
                    } else {
                        ArrayList clusterList =
                            (ArrayList) siteDict.get(key);
                        clusterList.add(new GroupedSearchResult(r, key));
                        totalHits++;
                    }
                } catch (SecurityException e) {
                    // skip results that cannot be accessed
                } catch (NoSuchElementException e) {
                    // the scan has completed, so break
                    break;
                } catch (XPARuntimeException e) {
                    exception = e;
                    break;
                } catch (IOException e) {
                    // MalformedURLException from resolve is an IOException and also lands here.
                    // The scan stops, the results gathered so far are kept, and get rethrows the
                    // error for indices past them.
                    exception = e;
                    break;
                }
            }

            // never try to optimize grouping if a SearchResultGrouper
            // is used since we have no idea what the grouping characteristics
            // will be.
            if (grouper != null) {
                break;
            }

            // an algorithm for finding the correct grouping resolution
            if (totalHits <= 1) {
                break;
            } else {
                if (totalGroups < 1) {
                    totalGroups = 1;
                }
                // Stop once the mean group size is within averageGroupSize or the finest
                // resolution is reached. Example: 30 hits in 3 groups averages 10, which meets the
                // default of 10.
                float average = (float) totalHits / totalGroups;
                if (average <= averageGroupSize) {
                    break;
                } else if (res == maxResolution) {
                    break;
                } else {
                    res++;
                }
            }
        }

        ArrayList newTitles = new ArrayList(sortSize);
        for (Iterator it = orderedTitles.iterator(); it.hasNext();) {
            Object nextTitle = it.next();
            // String entries are group keys, expanded into their members; anything else is a lone
            // null-key result.
            if (nextTitle instanceof String) {
                ArrayList clusterList =
                    (ArrayList) siteDict.get(nextTitle);
                newTitles.addAll(clusterList);
            } else {
                newTitles.add(nextTitle);
            }
        }

        results = newTitles;
        // The group count includes each null-key result as a group of its own.
        numberGroups = orderedTitles.size();
    }

    public int size() {
        // Before grouping has run, this reports the expected count, so callers iterating by index
        // reach get, which triggers the grouping. Afterwards it is the number of grouped results,
        // unless an error stopped the grouping.
        int size = Math.min(baseResultList.size(), sortSize);
        if (results != null) {
            size = exception == null ? results.size() : Math.max(size, results.size());
        }
        return size;
    }
    
    public synchronized Object get(int n) {
        if (results == null) {
            getResults();
        }
        // Indices between the grouped count and size() are left by a failed entry, whose recorded
        // exception is rethrown wrapped.
        if (n >= results.size()) {
            if (n>=size()) {
                throw new IndexOutOfBoundsException("Index: " + n);
            } else {
                if (exception != null) {
                    throw new XPARuntimeException(exception);
                }
            }
        }
        return results.get(n);
    }

    public int getNumGroups() throws IOException {
        if (results == null) {
            getResults();
        }
        return numberGroups;
    }

    public int getAverageGroupSize() {
        return averageGroupSize;
    }

    public int getSortSize() {
        return sortSize;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(getClass().getName());
        sb.append("(");
        sb.append(baseResultList);
        sb.append(',');
        sb.append(sortSize);
        sb.append(',');
        sb.append(averageGroupSize);
        sb.append(',');
        sb.append(grouper);
        sb.append(')');
        return sb.toString();
    }    

    /*
     * try to resolve the URL to the original directory path.
     * @param resolution: the level of directory paths - 1,2,3,...
     * @return String
     */
    private static final String resolve(URL url, int resolution)
        throws MalformedURLException {

        StringBuffer sb = new StringBuffer(1024);
        sb.append(url.getHost());
        // getPort is -1 when the URL names no port, so a default port adds nothing to the key.
        int port = url.getPort();
        if (port != -1) {
            sb.append(":");
            sb.append(port);
        }
        if (resolution == 1) {
            return sb.toString();
        }
        ArrayList pathList = split(url.getPath(), "/");
        // remove the file name
        if (pathList.size() > 1) {
            pathList.remove(pathList.size()-1);
        }
        // remove the first "/"
        if (pathList.size() > 0) {
            pathList.remove(0);
        }
        Iterator it = pathList.iterator();
        int counter = 1;
        while (it.hasNext() && counter++ < resolution) {
            sb.append("/");
            sb.append(it.next());
        }
        return sb.toString();
    }
    
    /*
     * split a string into substrings by a certain separator and
     * put the substrings in an ArrayList
     */
    private static final ArrayList split(String string, String c) {
        // Every separator splits, leading and trailing ones included: "/a/" gives "", "a", "", and
        // an empty string gives one empty element.
        ArrayList array = new ArrayList();
        int length = string.length();
        int index = 0, lastIndex = 0;
        do {
            index = string.indexOf(c, lastIndex);
            if (index == -1) {
                index = length;
            }
            array.add(string.substring(lastIndex, index));
            lastIndex = index + c.length();
        } while (index != length);
        return array;
    }
}
