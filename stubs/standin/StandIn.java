// Runs the stand-ins of the servers the app talks to, on this machine: AppServer for
// www.res-host.example and www.catalog-host.example (HTTP, port 80) and UploadServer for the
// YouTube upload at www.googleapis.com (HTTPS, port 443). The app keeps its URLs; the JVM's
// -Djdk.net.hosts.file (src/test/hosts) points the names here, and -Djavax.net.ssl.trustStore
// makes the client trust the key of -Dstandin.keystore (made at build time by keytool).
// The work folder (reports, uploads) is -Dstandin.work, target/standin-work by default.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	public static final String STORE_PASSWORD = "standin";

	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	/** Starts both servers on the data folder dataDir (stubs/serverdata). */
	public static synchronized void start(File dataDir) throws Exception {
		File work = new File(System.getProperty("standin.work", "target/standin-work"));
		InetAddress local = InetAddress.getLoopbackAddress();

		sHttp = HttpServer.create(new InetSocketAddress(local, 80), 0);
		sHttp.createContext("/", new AppServer(dataDir, work));
		sHttp.start();

		char[] password = STORE_PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("standin.keystore", "target/standin.jks")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		sHttps = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		sHttps.createContext("/", new UploadServer(dataDir, work));
		sHttps.start();
	}

	public static synchronized void stop() {
		if (sHttp != null) {
			sHttp.stop(0);
			sHttps.stop(0);
			sHttp = null;
		}
	}

	/** Command line: [data folder, default stubs/serverdata]; runs until killed. */
	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/serverdata");
		start(data);
		System.out.println("Stand-in servers on " + InetAddress.getLoopbackAddress().getHostAddress()
				+ " ports 80 (" + AppServer.RES_HOST + ", " + AppServer.CATALOG_HOST + ") and 443 ("
				+ UploadServer.HOST + "), data " + data.getAbsolutePath());
	}
}
