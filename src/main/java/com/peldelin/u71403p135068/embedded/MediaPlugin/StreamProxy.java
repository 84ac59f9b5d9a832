/*
 * Serves one request at a time on a loopback port chosen by the system. init must come before
 * start: it binds the socket and records the port that callers put into the player's URL. The
 * worker thread accepts a client, takes the target URL from the request path and opens it. It
 * stores the content type, then writes the status line, the upstream headers and the body back.
 * stop clears the flag and closes both sockets, so a blocked accept or copy ends with an
 * IOException that run does not log.
 */
package com.peldelin.u71403p135068.embedded.MediaPlugin;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Local HTTP proxy between the MediaPlayer and a stream. The player asks for
 * http://127.0.0.1:port/streamUrl; the proxy opens streamUrl, tells the
 * Handler (message 4) that the stream's content type is known and passes
 * the stream on. When the stream cannot be opened it sends 17.
 */
public class StreamProxy implements Runnable {
    private final String TAG = "StreamProxy";

    private Handler handler = null;
    private ServerSocket socket = null;
    /**
     * volatile because stop() closes it from another thread while run() is copying.
     */
    private volatile Socket client = null;
    private int port = 0;
    private volatile boolean isRunning = false;
    /**
     * Written by the worker before message 4 is sent, so a Handler that calls getContentType()
     * after that message sees the new value.
     */
    private volatile String contentType = "";

    public void init(Handler handler) {
        this.handler = handler;
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 means the default queue
            // length.
            socket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
            port = socket.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, "Cannot open proxy socket: " + e.getMessage());
        }
    }

    public int getPort() {
        return port;
    }

    public String getContentType() {
        return contentType;
    }

    public void start() {
        isRunning = true;
        new Thread(this).start();
    }

    public void stop() {
        isRunning = false;
        try {
            socket.close();
            if (client != null)
                client.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        while (isRunning) {
            try {
                client = socket.accept();
                processRequest(client);
                client.close();
            } catch (IOException e) {
                if (isRunning)
                    Log.w(TAG, "Proxy request failed: " + e.getMessage());
            }
        }
    }

    private void processRequest(Socket client) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String requestLine = reader.readLine();
        if (requestLine == null)
            return;
        /* Skip the player's headers */
        String line;
        while ((line = reader.readLine()) != null && line.length() > 0) {
        }

        /* "GET /streamUrl HTTP/1.1" */
        String streamUrl = requestLine.split(" ")[1].substring(1);

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(streamUrl).openConnection();
            in = connection.getInputStream();
        } catch (Exception e) {
            Log.w(TAG, "Cannot open " + streamUrl + ": " + e);
            handler.sendEmptyMessage(17);
            return;
        }

        contentType = connection.getContentType() == null ? "" : connection.getContentType();
        handler.sendEmptyMessage(4);

        /* Pass the status, headers and body on to the player */
        StringBuilder header = new StringBuilder();
        // Header field 0 is the upstream status line, passed on unchanged.
        header.append(connection.getHeaderField(0)).append("\r\n");
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            // The null key is the status line, already written. Transfer-Encoding is dropped
            // because the body is copied as the connection decodes it. Connection is replaced with
            // close below, so the player reads until the socket closes.
            if (name == null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection"))
                continue;
            for (String value : entry.getValue())
                header.append(name).append(": ").append(value).append("\r\n");
        }
        header.append("Connection: close\r\n\r\n");

        OutputStream out = client.getOutputStream();
        try {
            out.write(header.toString().getBytes("ISO-8859-1"));
            byte[] buf = new byte[16384];
            int numread;
            // Copies in 16 KB blocks; checking isRunning lets stop() end the copy between blocks.
            while (isRunning && (numread = in.read(buf)) != -1)
                out.write(buf, 0, numread);
            out.flush();
        } finally {
            // Only the upstream stream is closed here; run() closes the client socket after
            // processRequest returns.
            in.close();
        }
    }
}
