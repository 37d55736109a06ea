package com.synonix.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the maker's web servers, which are not here: the version list and APK download
 * (FragmentSystem, http://203.0.113.10/...), the network time (EsyDs3231Rtc.syncWithNet) and the
 * device data post (GlobalConst.DEVICE_DATA_POST_URL, https). The app reaches it through the JDK's
 * proxy settings (http.proxyHost, https.proxyHost = 127.0.0.1, the ports = this server's port), so
 * the URLs in the code stay: a plain request carries the absolute URL; an https one comes as
 * CONNECT, after which this server speaks TLS itself with the keystore -Dweb.keystore (password
 * changeit), whose certificate the app trusts (javax.net.ssl.trustStore).
 * <ul>
 * <li>GET ...getTimestamp: the current time, {"data":{"t":"millis"}} as ProofTimeResult reads it;</li>
 * <li>any other GET: the file named by the path's last part in the folder (version.json, the APK);</li>
 * <li>POST: the body, gunzipped when it is application/octet-stream (EsyUtils.compress), added as
 * one line to posts.txt in the folder.</li>
 * </ul>
 * As a process: java -Dweb.keystore=target/web-replacement.jks -cp target/classes
 * com.synonix.web.WebReplacement PORT FOLDER
 */
public class WebReplacement implements Runnable {
    public final File folder;
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Thread acceptor = new Thread(this, "WebReplacement");

    private WebReplacement(int port, File folder) throws Exception {
        this.folder = folder;
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("web.keystore", "target/web-replacement.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port);
    }

    public static WebReplacement start(int port, File folder) throws Exception {
        WebReplacement web = new WebReplacement(port, folder);
        web.acceptor.start();
        return web;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /**
     * Returns once the port is shut: the socket closes for good only when the accept under way ends.
     */
    public void stop() throws Exception {
        server.close();
        acceptor.join();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException ignore) {
                // closed by stop
            }
        }
    }

    private void serve(Socket socket) {
        try {
            String[] request = readLine(socket.getInputStream()).split(" ");
            if (request[0].equals("CONNECT")) {
                readHeaders(socket.getInputStream());
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket secure = (SSLSocket) tls.createSocket(socket, "localhost", socket.getPort(), true);
                secure.setUseClientMode(false);
                socket = secure;
                request = readLine(socket.getInputStream()).split(" ");
            }
            answer(request, socket.getInputStream(), socket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void answer(String[] request, InputStream in, OutputStream out) throws IOException {
        String headers = readHeaders(in);
        String path = request[1].split("\\?")[0];
        byte[] reply;
        int status = 200;
        if (request[0].equals("POST")) {
            int length = Integer.parseInt(header(headers, "content-length"));
            InputStream body = new ByteArrayInputStream(in.readNBytes(length));
            if ("application/octet-stream".equals(header(headers, "content-type"))) body = new GZIPInputStream(body);
            synchronized (this) {
                try (OutputStream posts = new FileOutputStream(new File(folder, "posts.txt"), true)) {
                    body.transferTo(posts);
                    posts.write('\n');
                }
            }
            reply = "{\"errno\":0}".getBytes(StandardCharsets.UTF_8);
        } else if (request[1].contains("getTimestamp")) {
            reply = ("{\"api\":\"mtop.common.getTimestamp\",\"v\":\"*\",\"ret\":[\"SUCCESS\"],\"data\":{\"t\":\"" + System.currentTimeMillis() + "\"}}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                reply = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                reply = new byte[0];
            }
        }
        out.write(("HTTP/1.1 " + status + " \r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply);
        out.flush();
    }

    /**
     * Byte by byte, so that nothing after the header is read ahead (the TLS handshake after CONNECT).
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        return line.toString("ISO-8859-1");
    }

    private static String readHeaders(InputStream in) throws IOException {
        StringBuilder headers = new StringBuilder("\n");
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) headers.append(line.toLowerCase()).append('\n');
        return headers.toString();
    }

    private static String header(String headers, String name) {
        int start = headers.indexOf("\n" + name + ":");
        if (start < 0) return null;
        start += name.length() + 2;
        return headers.substring(start, headers.indexOf('\n', start)).trim();
    }
}
