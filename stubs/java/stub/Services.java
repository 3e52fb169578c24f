// Starts the stand-ins for Amazon's services on loopback: s3proxy for S3, with the settings of
// stubs/s3proxy.conf, and Sts for STS. The start (main) and the tests both use it.
package stub;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.sun.net.httpserver.HttpsServer;
import org.gaul.s3proxy.BlobStores;
import org.gaul.s3proxy.S3Proxy;

public class Services
{
	/** The settings of stubs/s3proxy.conf, once started. */
	public static final Properties conf = new Properties();
	private static S3Proxy s3;
	private static HttpsServer sts;

	public static void start() throws Exception {
		try (Reader reader = new FileReader("stubs/s3proxy.conf")) {
			conf.load(reader);
		}
		Files.createDirectories(Path.of(conf.getProperty("jclouds.filesystem.basedir")));
		s3 = S3Proxy.Builder.fromProperties(conf)
			.blobStore(BlobStores.create(conf.getProperty("jclouds.provider"), conf))
			.build();
		s3.start();
		sts = Sts.start(conf);
	}

	public static void stop() throws Exception {
		sts.stop(0);
		s3.stop();
	}

	/** Runs the stand-in server with these arguments between the start and the stop of both. */
	public static void main(String[] args) throws Exception {
		start();
		int code;
		try {
			code = DirectoryServer.run(args);
		} finally {
			stop();
		}
		System.exit(code);
	}
}
