/*
 * STAND-IN for the registration server, which is outside code that can't be had here. It is a
 * licence server, so it ALWAYS REFUSES: every request under /hxlicense (registration, express
 * evaluation, licence deletion) gets HTTP 403 with a text/plain reason, and each request's path and
 * body are printed. Uses only the JDK; run it as: java stubs/RegistrationServerStandIn.java [port]
 * The default port is the one runner.registrationEndpoint names.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistrationServerStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hxlicense", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody())
                {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0;)
                    {
                        body.write(buffer, 0, n);
                    }
                }
                System.out.println(exchange.getRequestURI().getPath() + " "
                    + body.toString("UTF-8"));
                byte[] reply = ("Refused: the stand-in registration server refuses "
                    + exchange.getRequestURI().getPath())
                    .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type",
                    "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(403, reply.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(reply);
                }
            }
        });
        server.start();
        System.out.println("Stand-in registration server refusing every request on http://localhost:"
            + port + "/hxlicense");
    }
}
