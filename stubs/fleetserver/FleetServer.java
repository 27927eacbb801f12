/*
 * Stand-in for the fleet server (a server that commands other machines), on loopback only.
 * TCP 9896: prints each event of the unit and answers "A", or instead the next line typed on its
 * standard input (a whitelist such as <,9C32AF5D,11111111,> or a path such as
 * /datasync/task/app-debug.apk). Kryonet on 9999: prints each string it gets. HTTP on 8080: serves
 * the files of the folder given as the first argument and answers /datain/e with 200, printing
 * each request.
 */
package fleetserver;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public class FleetServer implements Closeable {

    /** Answers to the next events, in turn; then each event is answered with ack, or not at all when it is null. */
    public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    public volatile String ack = "A";

    private final File folder;
    private final Consumer<String> out;
    private ServerSocket events;
    private volatile Socket unit;
    private Server kryonet;
    private HttpServer http;

    public FleetServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(new File(args.length > 0 ? args[0] : "."), System.out::println);
        server.startKryonet();
        server.startHttp();
        server.startEvents();
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = typed.readLine()) != null; ) {
            server.replies.add(line.trim());
        }
    }

    public void startEvents() throws IOException {
        events = new ServerSocket();
        events.setReuseAddress(true);
        events.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9896));
        Thread thread = new Thread(this::serveEvents, "fleet-events");
        thread.setDaemon(true);
        thread.start();
    }

    private void serveEvents() {
        while (!events.isClosed()) {
            try (Socket socket = events.accept()) {
                unit = socket;
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.accept("[9896] " + new String(buffer, 0, count));
                    String reply = replies.poll();
                    if (reply == null) {
                        reply = ack;
                    }
                    if (reply != null) {
                        socket.getOutputStream().write(reply.getBytes());
                    }
                }
            } catch (IOException e) {
                out.accept("[9896] " + e.getMessage());
            }
        }
    }

    public void startKryonet() throws IOException {
        kryonet = new Server();
        kryonet.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof String) {
                    out.accept("[9999] " + object);
                }
            }
        });
        kryonet.start();
        kryonet.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999), null);
    }

    public void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        http.createContext("/", exchange -> {
            out.accept("[8080] " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            byte[] body = path.equals("/datain/e") ? "OK".getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
    }

    @Override
    public void close() throws IOException {
        if (events != null) {
            events.close();
            if (unit != null) {
                unit.close();
            }
        }
        if (kryonet != null) {
            kryonet.stop();
        }
        if (http != null) {
            http.stop(0);
        }
    }
}
