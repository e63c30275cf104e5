// Content API stand-in: the certificate of the API host for its https requests. The JDK's keytool
// makes a key pair for 127.0.0.1, localhost and the names of the hosts file (-Djdk.net.hosts.file),
// once, under <tmp>/contentapi-tls; its certificate goes into a trust store that this JVM then
// trusts (javax.net.ssl.trustStore), unless a trust store was already given.
package contentapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {

	private static final String PASSWORD = "contentapi";
	private static final String ALIAS = "contentapi";

	private Tls() {
	}

	/** The server's TLS context, or null when no certificate could be made (https then stays closed). */
	static SSLContext serverContext() {
		try {
			// one certificate for every run on this machine: runs side by side share the ports
			File dir = new File(System.getProperty("java.io.tmpdir"), "contentapi-tls");
			File keyStore = new File(dir, "server.p12");
			File trustStore = new File(dir, "trust.p12");
			File hosts = System.getProperty("jdk.net.hosts.file") != null ? new File(System.getProperty("jdk.net.hosts.file")) : null;
			boolean stale = !keyStore.exists() || !trustStore.exists()
					|| (hosts != null && hosts.lastModified() > keyStore.lastModified());
			if (stale) {
				make(dir, keyStore, trustStore, hosts);
			}

			// Set before any TLS context is made in this JVM: a provider may keep the default
			// trust manager of its first context (Robolectric's Conscrypt does).
			if (System.getProperty("javax.net.ssl.trustStore") == null) {
				System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
				System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
				System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			}

			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				ks.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);

			return context;
		} catch (Exception e) {
			System.err.println("contentapi: no certificate, https stays closed: " + e);
			return null;
		}
	}

	/** Makes the key pair and the trust store in temporary files and moves them in place. */
	private static void make(File dir, File keyStore, File trustStore, File hosts) throws IOException, InterruptedException {
		dir.mkdirs();
		String tag = Long.toString(System.nanoTime());
		File tmpKey = new File(dir, "server-" + tag + ".p12");
		File tmpCert = new File(dir, "server-" + tag + ".cer");
		File tmpTrust = new File(dir, "trust-" + tag + ".p12");

		Set<String> names = new LinkedHashSet<>();
		names.add("localhost");
		if (hosts != null && hosts.isFile()) {
			for (String line : Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s+");
				for (int i = 1; i < parts.length; i++) {
					names.add(parts[i]);
				}
			}
		}
		StringBuilder san = new StringBuilder("san=ip:127.0.0.1");
		for (String name : names) {
			san.append(",dns:").append(name);
		}

		keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
				"-dname", "CN=127.0.0.1, OU=content api stand-in", "-ext", san.toString(), "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", tmpKey.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-alias", ALIAS, "-keystore", tmpKey.getPath(), "-storepass", PASSWORD, "-file", tmpCert.getPath());
		keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", tmpCert.getPath(), "-storetype", "PKCS12",
				"-keystore", tmpTrust.getPath(), "-storepass", PASSWORD);
		tmpCert.delete();
		Files.move(tmpKey.toPath(), keyStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmpTrust.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath());
		for (String a : args) {
			command.add(a);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + new String(output, StandardCharsets.UTF_8));
		}
	}
}
