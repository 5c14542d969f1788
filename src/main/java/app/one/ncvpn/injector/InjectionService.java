/*
 * Runs a loopback listener that the first start command opens, an accept loop on its own thread,
 * and one thread per accepted client. Each connection uses two threads, one for each direction.
 * When a direction's source ends, it closes its destination socket, so a close on either side
 * tears down both. Destroying the service closes the listener, and that ends the accept loop.
 */
package app.one.ncvpn.injector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.one.ncvpn.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import logging.Logger;

/**
 * The local HTTP proxy on 127.0.0.1:8084 that the OpenVPN profile points at. For each connection
 * it reads the client's request, connects to the proxy (ProxyIp, else ServerDomain) on ProxyPort,
 * sends the payload in place of the request (the request itself when no payload is set) and then
 * relays both ways.
 */
public class InjectionService extends Service implements Runnable {

    private ServerSocket server;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the running listener instead of binding port 8084 again.
        if (server == null) {
            try {
                // Backlog of 50, bound to the loopback address only, so only this device can
                // connect.
                server = new ServerSocket(8084, 50, InetAddress.getByName("127.0.0.1"));
                new Thread(this).start();
            } catch (IOException e) {
                Logger.d("Injection error: " + e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> inject(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void inject(Socket client) {
        // Settings are read for each connection, so a changed proxy applies to the next client. An
        // empty or non-numeric port throws NumberFormatException, which is logged, and the client
        // is closed.
        String host = ConfigProvider.getProxyIp().isEmpty() ? ConfigProvider.getServerDomain() : ConfigProvider.getProxyIp();
        try (Socket remote = new Socket(host, Integer.parseInt(ConfigProvider.getProxyPort()))) {
            // The client's header is always read, even when a payload replaces it, so the header
            // is never relayed upstream afterwards.
            String request = readRequest(client.getInputStream());
            String payload = ConfigProvider.getPayloadKey().isEmpty() ? request : ConfigProvider.getPayloadKey();
            remote.getOutputStream().write(payload.getBytes());
            new Thread(() -> relay(remote, client)).start();
            // Runs on this thread until the client side ends; then try-with-resources closes
            // remote, which ends the other relay, and finally closes client.
            relay(client, remote);
        } catch (IOException | NumberFormatException e) {
            Logger.d("Injection error: " + e);
        } finally {
            close(client);
        }
    }

    /** Reads up to the blank line that ends an HTTP request header. */
    private static String readRequest(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            header.append((char) b);
            // Only the last four characters are searched, so each byte costs the same; with fewer
            // than four read, the negative start index counts as 0.
            if (header.indexOf("\r\n\r\n", header.length() - 4) >= 0) {
                break;
            }
        }
        return header.toString();
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
    }
}
