// Stand-in for the two update APIs that the plug-in asks, which can't be reached here: an HTTPS
// server on 127.0.0.1:443 that answers from the versions on its command line, oldest first. Its
// key comes from the javax.net.ssl.keyStore system properties.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UpdateServer {

	public static void main(String[] versions) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/legacy/update.php", exchange -> reply(exchange, versions[versions.length - 1]));
		server.createContext("/v2/resources/", exchange -> reply(exchange, Arrays.stream(versions).map(v -> "{\"name\": \"" + v + "\"}").collect(Collectors.joining(", ", "[", "]"))));
		server.start();
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
