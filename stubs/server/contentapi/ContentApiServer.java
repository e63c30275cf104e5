// Content API stand-in: the web content API that the app reads its content from (and the fixed
// hosts of its dynamic menus, region blacklist and images), as a small HTTP server on 127.0.0.1.
// It listens on 127.0.0.1:8099 (the API host of the navigation item config://TestingServer/...)
// and on 127.0.0.1:80 and :443 (the fixed host names, mapped to 127.0.0.1 by stubs/server/hosts;
// 443 for the fixed https addresses, such as the Twitter service's OAuth URLs). Each
// port answers http and https alike: a connection whose first byte opens a TLS handshake goes to
// the https side (certificate from Tls), any other to the http side; both answer with ContentApi.
// Whichever stand-in accepts a connection, it goes to the stand-in of the process that opened it
// (Routing), so that state and certificate are that process's own.
package contentapi;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class ContentApiServer {

	/** The port of the API host 127.0.0.1:8099; 80 and 443 serve the fixed host names. */
	public static final int[] PORTS = { 8099, 80, 443 };

	private static boolean sStarted;
	private static volatile ContentApi sApi;

	private ContentApiServer() {
	}

	/**
	 * Starts the stand-in once per class loader: binds the ports that are free (a port already
	 * bound, by another instance in this JVM or a leftover process, is left to it), all threads
	 * daemons.
	 */
	public static synchronized void start() {
		if (sStarted) {
			return;
		}
		reset();
		sStarted = true;

		List<ServerSocket> listeners = new ArrayList<>();
		for (int port : PORTS) {
			try {
				ServerSocket socket = new ServerSocket();
				socket.setReuseAddress(true);
				// test JVMs running side by side share the port; the kernel spreads the connections
				if (socket.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) {
					socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
				}
				socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				listeners.add(socket);
			} catch (IOException e) {
				System.err.println("contentapi: 127.0.0.1:" + port + " is taken (" + e.getMessage() + "), going on without it");
			}
		}
		if (listeners.isEmpty()) {
			return;
		}

		// the servers send headers and body without waiting for the client's ACK in between
		System.setProperty("sun.net.httpserver.nodelay", "true");
		com.sun.net.httpserver.HttpHandler api = exchange -> sApi.handle(exchange);
		int[] internal = new int[2];
		// The servers take their dispatcher threads' daemon state from the thread that starts
		// them, so they are started from a daemon thread.
		Thread starter = daemon(() -> {
			try {
				ExecutorService executor = Executors.newCachedThreadPool(r -> daemon(r, "contentapi-handler"));
				HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
				http.createContext("/", api);
				http.setExecutor(executor);
				http.start();
				internal[0] = http.getAddress().getPort();

				SSLContext tls = Tls.serverContext();
				if (tls != null) {
					HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(tls));
					https.createContext("/", api);
					https.setExecutor(executor);
					https.start();
					internal[1] = https.getAddress().getPort();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}, "contentapi-start");
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (internal[0] == 0) {
			throw new IllegalStateException("contentapi: the http side did not start");
		}
		Routing.register(internal[0], internal[1]);

		for (ServerSocket listener : listeners) {
			daemon(() -> accept(listener, internal[0], internal[1]), "contentapi-" + listener.getLocalPort()).start();
		}
	}

	/** From now on the stand-in answers from its own data afresh, without what was posted before. */
	public static synchronized void reset() {
		sApi = new ContentApi(new ContentData());
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static void accept(ServerSocket listener, int httpPort, int httpsPort) {
		while (true) {
			try {
				Socket client = listener.accept();
				daemon(() -> {
					int[] to = Routing.route(client, new int[] { httpPort, httpsPort });
					forward(client, to[0], to[1]);
				}, "contentapi-connection").start();
			} catch (IOException e) {
				if (listener.isClosed()) {
					return;
				}
			}
		}
	}

	/** Looks at the first byte (0x16: a TLS handshake) and joins the connection to the http or https side. */
	private static void forward(Socket client, int httpPort, int httpsPort) {
		try (Socket c = client) {
			// small writes go out at once (the first byte alone would wait for a delayed ACK)
			c.setTcpNoDelay(true);
			InputStream in = c.getInputStream();
			int first = in.read();
			if (first < 0) {
				return;
			}
			int port = first == 0x16 ? httpsPort : httpPort;
			if (port == 0) {
				return; // no https side: the handshake fails on the client
			}
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
				server.setTcpNoDelay(true);
				OutputStream toServer = server.getOutputStream();
				toServer.write(first);
				Thread upstream = daemon(() -> pump(in, toServer, server), "contentapi-upstream");
				upstream.start();
				pump(server.getInputStream(), c.getOutputStream(), c);
				upstream.join(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	/** Copies until the end of the stream, then half-closes the other side. */
	private static void pump(InputStream in, OutputStream out, Socket outSocket) {
		byte[] buffer = new byte[16384];
		try {
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the connection ended
		}
		try {
			outSocket.shutdownOutput();
		} catch (IOException e) {
			// already closed
		}
	}
}
