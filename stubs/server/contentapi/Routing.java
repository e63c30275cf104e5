// Content API stand-in: which stand-in answers a connection. Test JVMs running side by side (and
// the test sandboxes of one JVM, each with a stand-in of its own) share the listening ports, and
// the kernel hands a connection to any of them; but a stand-in keeps state (the community's
// logins, new conditions) and its own certificate. So a connection goes to the stand-in of the
// process that opened it, and in that process to the stand-in started last (the sandbox of the
// test running now): the process is the one that holds the client's socket (Linux: /proc/net/tcp,
// /proc/<pid>/fd); each process tells its stand-in's internal ports in a system property and in a
// file of a folder in the temp directory named by its pid. Where that can't be found out, the
// stand-in that accepted the connection answers it.
package contentapi;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

final class Routing {

	private static final String PORTS_PROPERTY = "contentapi.ports";
	private static final File REGISTRY = new File(System.getProperty("java.io.tmpdir"), "contentapi-ports");

	private Routing() {
	}

	/** Tells this process's connections and those of other processes where the stand-in started now answers. */
	static void register(int httpPort, int httpsPort) {
		String ports = httpPort + " " + httpsPort;
		System.setProperty(PORTS_PROPERTY, ports);
		try {
			REGISTRY.mkdirs();
			File file = new File(REGISTRY, Long.toString(ProcessHandle.current().pid()));
			File tmp = new File(REGISTRY, file.getName() + "." + System.nanoTime());
			Files.write(tmp.toPath(), ports.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			file.deleteOnExit();
		} catch (IOException | RuntimeException e) {
			// other processes then can't find this one; its own connections still can
		}
	}

	/** The internal ports (http, https) of the stand-in that answers this connection. */
	static int[] route(Socket client, int[] own) {
		try {
			long inode = clientInode(client.getPort(), client.getLocalPort());
			if (inode < 0) {
				return own;
			}
			if (holds("self", inode)) {
				return parse(System.getProperty(PORTS_PROPERTY), own);
			}
			File[] processes = REGISTRY.listFiles();
			for (File f : processes != null ? processes : new File[0]) {
				String pid = f.getName();
				if (!pid.matches("\\d+")) {
					continue;
				}
				if (!new File("/proc", pid).exists()) {
					f.delete();
				} else if (holds(pid, inode)) {
					return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), own);
				}
			}
		} catch (IOException | RuntimeException e) {
			// not on Linux, or the client has gone
		}
		return own;
	}

	/** The inode of the client's socket: the one whose own port is the client's and which is connected to the listener's. */
	private static long clientInode(int clientPort, int listenerPort) throws IOException {
		for (String table : new String[] { "/proc/net/tcp6", "/proc/net/tcp" }) {
			Path path = Paths.get(table);
			if (!Files.exists(path)) {
				continue;
			}
			List<String> lines = Files.readAllLines(path, StandardCharsets.US_ASCII);
			for (String line : lines.subList(1, lines.size())) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 9 && port(f[1]) == clientPort && port(f[2]) == listenerPort && !f[9].equals("0")) {
					return Long.parseLong(f[9]);
				}
			}
		}
		return -1;
	}

	private static int port(String address) {
		return Integer.parseInt(address.substring(address.indexOf(':') + 1), 16);
	}

	/** Whether the process has the socket open. */
	private static boolean holds(String pid, long inode) throws IOException {
		String socket = "socket:[" + inode + "]";
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc", pid, "fd"))) {
			for (Path fd : fds) {
				try {
					if (socket.equals(Files.readSymbolicLink(fd).toString())) {
						return true;
					}
				} catch (IOException closed) {
					// closed meanwhile
				}
			}
		}
		return false;
	}

	private static int[] parse(String ports, int[] own) {
		if (ports == null) {
			return own;
		}
		String[] p = ports.trim().split(" ");
		return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
	}
}
