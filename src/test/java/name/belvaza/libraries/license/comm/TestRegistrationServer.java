/*
 * Runs a JDK HttpServer for the license tests. The constructor starts it, getEndpoint gives the
 * base URL that clients are pointed at, and close stops it, which lets tests use it in
 * try-with-resources.
 */
package name.belvaza.libraries.license.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A registration server on localhost for tests: answers every request with the given status, content
 * type and text, and keeps the last request's path and body.
 */
public class TestRegistrationServer implements Closeable {

	/**
	 * Volatile because the handler writes these fields on a server thread while the test reads
	 * them on its own thread.
	 */
	public volatile String lastPath;
	public volatile String lastBody;

	private final HttpServer server;

	public TestRegistrationServer(final int status, final String contentType, final String reply) throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The "/" context matches every path, so the full path a client sends, for example under
		// /hxlicense, is recorded as is.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				lastPath = exchange.getRequestURI().getPath();
				// Reads the whole request body before replying.
				lastBody = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", contentType);
				// The declared length is the byte count of the UTF-8 reply, not its character
				// count.
				exchange.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		server.start();
	}

	public String getEndpoint() {
		// Appends /hxlicense so clients build their request paths under it.
		return "http://localhost:" + server.getAddress().getPort() + "/hxlicense";
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
