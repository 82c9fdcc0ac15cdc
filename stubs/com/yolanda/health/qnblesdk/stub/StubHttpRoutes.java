// Stand-in plumbing for the servers the SDK names by address (its device-registration server):
// a URLStreamHandlerFactory installed in the test JVM that hands http(s) requests for a routed host
// to a stand-in server object on this machine, so the code's own addresses stay as written. Hosts
// that are not routed get an IOException: tests reach no outside server.
package com.yolanda.health.qnblesdk.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubHttpRoutes {

    /** A stand-in server: answers one request (the body the SDK posted) with the response body. */
    public interface Server {
        byte[] answer(String method, String path, byte[] body) throws IOException;
    }

    private static final Map<String, Server> ROUTES = new ConcurrentHashMap<>();
    private static final List<String> OPENED = new CopyOnWriteArrayList<>();
    private static boolean installed;

    private StubHttpRoutes() {
    }

    /** Installs the factory once per JVM (URL accepts only one). */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    OPENED.add(url.toString());
                    Server server = ROUTES.get(url.getHost());
                    if (server == null) {
                        throw new IOException("no route to " + url.getHost() + " in this test JVM");
                    }
                    return new Connection(url, server);
                }
            };
        });
        installed = true;
    }

    public static void route(String host, Server server) {
        install();
        ROUTES.put(host, server);
    }

    public static void unroute(String host) {
        ROUTES.remove(host);
    }

    /** Every http(s) address the JVM opened since install, in order. */
    public static List<String> opened() {
        return OPENED;
    }

    /** The request goes to the server when the SDK asks for the response. */
    private static final class Connection extends HttpURLConnection {
        private final Server server;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] response;

        Connection(URL url, Server server) {
            super(url);
            this.server = server;
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() {
            // Unlike HttpURLConnection, this does not throw ProtocolException when doOutput was
            // left false: any caller gets the body stream.
            connect();
            return body;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (response == null) {
                connect();
                response = server.answer(getRequestMethod(), url.getPath(), body.toByteArray());
                // The status is always 200 once the server answers. A failing server's IOException
                // is thrown here instead, while a real HttpURLConnection reports the status the
                // server sent.
                responseCode = 200;
            }
            return new ByteArrayInputStream(response);
        }

        @Override
        public int getResponseCode() throws IOException {
            getInputStream();
            return responseCode;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
