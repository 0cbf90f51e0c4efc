/*
 * Stands in for an LDAP directory server, which cannot be had here: starts an in-memory directory
 * server on a local port, filled with the people in people.ldif beside this class.
 */
package standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

/**
 * Starts the directory on 127.0.0.1 and the port given as the first argument, and returns while
 * the server keeps listening.
 */
public class DirectoryServerLauncher {

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), null));
        // Keep the whole-second timestamps of the LDIF instead of generating new ones.
        config.setGenerateOperationalAttributes(false);
        config.addInMemoryOperationInterceptor(new ApproximateMatchInterceptor());
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true,
            new LDIFReader(DirectoryServerLauncher.class.getResourceAsStream("people.ldif")));
        server.startListening();
    }

    /**
     * The in-memory server refuses approximate matching (~=). RFC 4511 has a server without it
     * treat such a filter as an equality match, so each one is rewritten to that.
     */
    private static class ApproximateMatchInterceptor extends InMemoryOperationInterceptor {

        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
            SearchRequest searchRequest = request.getRequest().duplicate();
            searchRequest.setFilter(withoutApproximateMatch(searchRequest.getFilter()));
            request.setRequest(searchRequest);
        }

        private static Filter withoutApproximateMatch(Filter filter) {
            switch (filter.getFilterType()) {
                case Filter.FILTER_TYPE_APPROXIMATE_MATCH:
                    return Filter.createEqualityFilter(filter.getAttributeName(),
                        filter.getAssertionValueBytes());
                case Filter.FILTER_TYPE_NOT:
                    return Filter.createNOTFilter(withoutApproximateMatch(filter.getNOTComponent()));
                case Filter.FILTER_TYPE_AND:
                case Filter.FILTER_TYPE_OR:
                    Filter[] components = new Filter[filter.getComponents().length];
                    for (int i = 0; i < components.length; i++) {
                        components[i] = withoutApproximateMatch(filter.getComponents()[i]);
                    }
                    return filter.getFilterType() == Filter.FILTER_TYPE_AND
                        ? Filter.createANDFilter(components) : Filter.createORFilter(components);
                default:
                    return filter;
            }
        }
    }
}
