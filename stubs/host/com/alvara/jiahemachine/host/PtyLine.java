// Host plumbing for the device stand-ins (not a device itself): one serial line behind a
// pseudo-terminal. socat (from Debian) makes the pty, links it at a path and connects it to a TCP
// socket that this class accepts on 127.0.0.1, so the app does real file I/O on a device path
// while the stand-in reads and writes the socket.
package com.alvara.jiahemachine.host;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The device side of a pseudo-terminal: {@code socat pty,raw,echo=0,link=PATH tcp:127.0.0.1:PORT}.
 * A subclass reads the requests the app writes to PATH in {@link #serve(InputStream)} (on its own
 * thread) and answers with {@link #write(byte[])}.
 */
abstract class PtyLine implements Closeable {
    private static final long START_TIMEOUT_MS = 10000;

    private final File link;
    private ServerSocket server;
    private Socket socket;
    private Process socat;
    private Thread thread;
    private OutputStream out;
    private volatile boolean closed;

    protected PtyLine(File link) {
        this.link = link.getAbsoluteFile();
    }

    /** The device path the app opens (a symlink to the pty). */
    public String path() {
        return link.getPath();
    }

    /** Makes the pty, waits until socat is connected and the link exists, then serves. */
    public synchronized void start() throws IOException {
        link.getParentFile().mkdirs();
        Files.deleteIfExists(link.toPath());
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout((int) START_TIMEOUT_MS);
        ProcessBuilder pb = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link.getPath(),
                "tcp:127.0.0.1:" + server.getLocalPort());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(link.getPath() + ".socat.log"));
        try {
            socat = pb.start();
            socket = server.accept();
            socket.setTcpNoDelay(true);
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(START_TIMEOUT_MS);
            while (!link.exists()) {
                if (System.nanoTime() > end || !socat.isAlive()) {
                    throw new IOException("socat made no pty at " + link);
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            close();
            throw new IOException("could not start the line at " + link, e);
        }
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serve(in);
                } catch (IOException e) {
                    if (!closed) {
                        System.err.println(getClass().getSimpleName() + " line lost: " + e);
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads and answers requests until the stream ends. */
    protected abstract void serve(InputStream in) throws IOException;

    /** Sends bytes to the app (from the serving thread or any other). */
    protected void write(byte[] bytes) throws IOException {
        synchronized (this) {
            if (out == null || closed) {
                throw new IOException("line closed");
            }
        }
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /** Reads exactly one byte; IOException at the end of the stream. */
    protected static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return b;
    }

    /** Stops socat (which removes the link), closes the sockets and ends the serving thread. */
    @Override
    public void close() {
        Thread t;
        synchronized (this) {
            closed = true;
            t = thread;
        }
        if (socat != null) {
            socat.destroy();
            try {
                if (!socat.waitFor(2, TimeUnit.SECONDS)) {
                    socat.destroyForcibly().waitFor(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        closeQuietly(socket);
        closeQuietly(server);
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
