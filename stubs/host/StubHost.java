/*
 * Stand-in for the app's two servers that can't be reached here: the HD texture host and the
 * release host. Run it from the project's root as its own process:
 *     java stubs/host/StubHost.java FOLDER
 * It listens on 127.0.0.1 on a free port and prints that port alone as its first line. A client
 * that takes it as its HTTPS proxy (CONNECT) gets TLS with the self-signed certificate in
 * stubs/host/host.p12 (assets.example, api.github.com, github.com; password "stubhost"), and each
 * GET of https://HOST/PATH is answered with the file FOLDER/HOST/PATH, or 404 where there is none.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StubHost {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] password = "stubhost".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/host/host.p12")) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLSocketFactory factory = tls.getSocketFactory();

        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.out.println(server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> {
                try (Socket c = client) { serve(c, factory, folder); } catch (Exception ignored) { }
            }).start();
        }
    }

    private static void serve(Socket client, SSLSocketFactory factory, Path folder) throws Exception {
        BufferedReader proxyIn = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] connect = proxyIn.readLine().split(" ");
        while (!proxyIn.readLine().isEmpty()) { }
        if (!connect[0].equals("CONNECT")) { reply(client.getOutputStream(), 405, new byte[0]); return; }
        String host = connect[1].split(":")[0];
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();

        try (SSLSocket tls = (SSLSocket) factory.createSocket(client, host, client.getPort(), true)) {
            tls.setUseClientMode(false);
            BufferedReader in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            while (!in.readLine().isEmpty()) { }
            Path file = folder.resolve(host).resolve(request[1].replaceFirst("^/", "").split("\\?")[0]).normalize();
            if (request[0].equals("GET") && file.startsWith(folder) && Files.isRegularFile(file)) {
                reply(tls.getOutputStream(), 200, Files.readAllBytes(file));
            } else {
                reply(tls.getOutputStream(), 404, new byte[0]);
            }
        }
    }

    private static void reply(OutputStream out, int code, byte[] body) throws Exception {
        // Replies here carry no Content-Type header, whereas api.github.com labels its JSON as
        // application/json, so a client here gets only the status, length and body bytes.
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
