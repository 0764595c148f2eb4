/*
 * Runs a milter listener on a TCP port and hands each accepted connection, with a fresh handler
 * from the subclass, to a fixed-size thread pool. run blocks in the accept loop. close, called
 * from another thread, closes the server socket so that accept fails and run returns. A connection
 * that finds every thread busy and the queue full is refused by closing its handler and socket.
 */
package msh.app.milter;

import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import msh.lib.base.iface.IContext;

/**
 * The milter server: each connection's {@link JilterProcessor} runs on a bounded pool; one finding it full is closed.
 */
@Slf4j
public abstract class MilterHandlerFactory {

    protected final IContext context;
    private final int port;
    private final int poolSize;
    private final int queueSize;

    private ServerSocket serverSocket;
    /**
     * Guarded by this object's lock together with serverSocket, so a close that comes before the
     * socket is published still stops run.
     */
    private boolean closed;

    public MilterHandlerFactory(IContext context, int port, int poolSize, int queueSize) {
        this.context = context;
        this.port = port;
        this.poolSize = poolSize;
        this.queueSize = queueSize;
    }

    /** A new handler for one milter connection. */
    protected abstract JilterHandler getHandler();

    /** Accepts connections until {@link #close()}. */
    public void run() throws IOException {
        AtomicInteger threadCount = new AtomicInteger();
        // Core and maximum sizes are equal, so exactly poolSize threads run. AbortPolicy makes
        // execute throw once the queue of queueSize is also full. Both sizes must be positive, or
        // the pool or queue constructor throws IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueSize),
                runnable -> new Thread(runnable, "milter-" + threadCount.incrementAndGet()),
                new ThreadPoolExecutor.AbortPolicy());
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            // Checked after binding: if close has already run, run returns at once and the try
            // block closes the socket.
            synchronized (this) {
                if (closed) {
                    return;
                }
                serverSocket = server;
            }
            log.info("Milter listening on port {}", port);
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    // An accept failure caused by close ends the loop normally. Any other failure
                    // propagates.
                    if (server.isClosed()) {
                        break;
                    }
                    throw e;
                }
                JilterHandler handler = getHandler();
                try {
                    executor.execute(new JilterProcessor(socket, handler));
                } catch (RejectedExecutionException e) {
                    log.warn("Milter pool and queue full, closing connection from {}",
                            socket.getRemoteSocketAddress());
                    handler.close();
                    closeQuietly(socket);
                }
            }
        } finally {
            // Stops the pool from taking new tasks. Connections already in the pool keep running.
            executor.shutdown();
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Cannot close milter connection: {}", e.getMessage());
        }
    }

    /** Closes the server socket, so that {@link #run()} returns. */
    public synchronized void close() {
        closed = true;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.warn("Cannot close milter server socket: {}", e.getMessage());
            }
        }
    }

}
