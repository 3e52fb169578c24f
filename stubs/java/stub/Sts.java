// Stand-in for AWS STS: answers AssumeRole on loopback over HTTPS with the key pair of
// stubs/s3proxy.conf as the role's temporary credentials. It checks no signature.
package stub;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class Sts
{
	static HttpsServer start(Properties conf) throws Exception {
		char[] password = conf.getProperty("s3proxy.keystore-password").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(conf.getProperty("s3proxy.keystore-path")), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// The port that the regions file gives STS.
		int port = URI.create("https://" + RegionUtils.getRegion("aws-global").getServiceEndpoint("sts")).getPort();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			String session = form.get("RoleSessionName");
			// Like STS, refuses a request without a session name.
			if (!"AssumeRole".equals(form.get("Action")) || session == null) {
				// A refused request gets an empty 400 here, where STS sends an ErrorResponse
				// document.
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			// Every call returns the same fixed key pair, where STS issues new keys.
			// DurationSeconds is ignored, and there is no ResponseMetadata.
			String xml = "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
				+ "<Credentials><AccessKeyId>" + conf.getProperty("s3proxy.identity") + "</AccessKeyId>"
				+ "<SecretAccessKey>" + conf.getProperty("s3proxy.credential") + "</SecretAccessKey>"
				+ "<SessionToken>" + UUID.randomUUID() + "</SessionToken>"
				+ "<Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration></Credentials>"
				+ "<AssumedRoleUser><Arn>" + form.get("RoleArn").replace(":iam:", ":sts:").replace(":role/", ":assumed-role/") + "/" + session
				+ "</Arn><AssumedRoleId>AROASTANDIN:" + session + "</AssumedRoleId></AssumedRoleUser>"
				+ "</AssumeRoleResult></AssumeRoleResponse>";
			byte[] body = xml.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
