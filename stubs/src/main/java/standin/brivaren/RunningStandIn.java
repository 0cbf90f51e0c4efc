// Stand-in for the Brivaren search server, run inside another program: one server on its own
// loopback port that can be stopped and started again, as a real server goes down and comes back.
package standin.brivaren;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A running stand-in with the shipped data, answering until {@link #stop()}.
 */
public final class RunningStandIn
{
    private final ServerSocket listening;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private Thread thread;

    private RunningStandIn(ServerSocket listening)
    {
	this.listening = listening;
    }

    /**
     * Starts a stand-in with the shipped data on the loopback port given, or on a free one for 0.
     */
    public static RunningStandIn start(int port) throws IOException
    {
	return start(port, null);
    }

    /**
     * Starts a stand-in on the loopback port given, or on a free one for 0, with the data file
     * given, or the shipped one for null.
     */
    public static RunningStandIn start(int port, String dataFile) throws IOException
    {
	ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	Store store;
	try (InputStream in = Store.open(dataFile)) {
	    store = Store.load(in);
	}
	store.source = dataFile;
	BrivarenStandIn standIn = new BrivarenStandIn(store, listening.getLocalPort());
	standIn.listener = listening;
	RunningStandIn running = new RunningStandIn(listening);
	running.thread = new Thread(() -> running.accept(standIn), "standin-" + listening.getLocalPort());
	running.thread.setDaemon(true);
	running.thread.start();
	return running;
    }

    /** Serves each connection on its own thread until the listening socket is closed. */
    private void accept(BrivarenStandIn standIn)
    {
	try {
	    while (true) {
		Socket socket = listening.accept();
		open.add(socket);
		if (listening.isClosed()) {
		    socket.close();
		}
		Thread thread = new Thread(() -> {
		    standIn.connection(socket);
		    open.remove(socket);
		}, "standin-" + socket.getPort());
		thread.setDaemon(true);
		thread.start();
	    }
	} catch (IOException stopped) {
	    // stop() or an administrative shutdown closed the listening socket.
	}
    }

    /** Waits until the stand-in stops accepting connections. */
    public void join() throws InterruptedException
    {
	thread.join();
    }

    public int port()
    {
	return listening.getLocalPort();
    }

    /** Closes the listening socket and every open connection, so nothing answers on the port. */
    public void stop() throws IOException
    {
	listening.close();
	for (Socket socket : open) {
	    socket.close();
	}
    }
}
