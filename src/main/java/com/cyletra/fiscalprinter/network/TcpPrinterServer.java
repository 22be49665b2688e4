/*
 * Runs a raw TCP listener for a POS printer driver. It accepts each connection on its own thread
 * and collects the bytes it reads into job frames, where a frame ends after READ_TIMEOUT_MS of
 * silence or at end-of-stream. A read of exactly three status bytes gets an immediate one-byte
 * reply. Frames made only of drawer-pulse or status bytes are dropped. Any other frame goes to
 * Listener.onDataReceived together with a Response, which writes one newline-terminated text line
 * back on the same socket. start() must run before connections are served, and the shared volatile
 * running flag lets stop() end the accept loop and every client loop.
 */
package com.cyletra.fiscalprinter.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public final class TcpPrinterServer {

    private static final String TAG = "CyletraTcpPrinter";

    public static final int DEFAULT_PORT = 9100;

    /**
     * Status request sent by the POS printer driver; it is not a fiscal job.
     */
    private static final byte[] PRINTER_STATUS_COMMAND = new byte[]{
            0x10, 0x04, 0x01
    };

    /**
     * Cash drawer pulse sent by the POS printer driver; it is not a receipt.
     */
    private static final byte[] CASH_DRAWER_PULSE_COMMAND = new byte[]{
            0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF
    };

    /**
     * Read timeout; a pause this long after received data ends a job frame.
     */
    private static final int READ_TIMEOUT_MS = 1500;

    /**
     * Callbacks run on server threads, never on the thread that called start(). onClientConnected
     * runs on the accept thread, onDataReceived and onClientDisconnected run on the per-client
     * thread, and onError can come from either.
     */
    public interface Listener {

        void onClientConnected(String clientInfo);

        /**
         * The call is synchronous, so no further bytes are read from this client until it returns.
         * The reply must be sent before returning, because processPayload then sends a fallback
         * error, and any later send on the same Response is ignored.
         */
        void onDataReceived(byte[] frame, Response response);

        void onClientDisconnected(String clientInfo);

        void onError(Exception e);
    }

    /**
     * A one-shot reply writer, created fresh for every job frame. Only the first successful send
     * reaches the socket, and the public methods are synchronized so calls from different threads
     * cannot interleave or double-send.
     */
    public static final class Response {

        private final OutputStream output;

        /**
         * Becomes true only after the write and flush succeed, so a failed write leaves it false
         * and a later call can try again.
         */
        private boolean sent = false;

        private Response(OutputStream output) {
            this.output = output;
        }

        public synchronized void success() {
            send("SUCCESS");
        }

        /**
         * Blank or null text becomes "Unknown error"; for example, error("  paper out ") writes
         * "ERROR:paper out" followed by a newline.
         */
        public synchronized void error(String message) {

            String safe =
                    message == null || message.trim().isEmpty()
                            ? "Unknown error"
                            : message.trim();

            send("ERROR:" + safe);
        }

        public synchronized void duplicate() {
            send("DUPLICATE");
        }

        /**
         * Same trimming rule as error(): noPlu(" 123 ") writes "NO_PLU:123", while null or
         * whitespace writes "NO_PLU:Unknown article".
         */
        public synchronized void noPlu(String article) {

            String safe =
                    article == null || article.trim().isEmpty()
                            ? "Unknown article"
                            : article.trim();

            send("NO_PLU:" + safe);
        }

        /**
         * processPayload reads this after the listener returns to decide whether a fallback error
         * is needed.
         */
        public synchronized boolean isSent() {
            return sent;
        }

        /**
         * Called only from the synchronized public methods, so the check of sent and its update
         * happen under the Response lock.
         */
        private void send(String message) {

            if (sent) return;

            // With no stream nothing is written and sent stays false.
            if (output == null) return;

            long start = System.currentTimeMillis();

            try {

                // The trailing newline gives the client a line-delimited reply it can read up to
                // the line end.
                byte[] bytes =
                        (message + "\n").getBytes(
                                StandardCharsets.UTF_8
                        );

                Log.i(TAG, "TCP RESPONSE WRITE START: " + message);

                output.write(bytes);
                output.flush();

                sent = true;

                long elapsed =
                        System.currentTimeMillis() - start;

                Log.i(
                        TAG,
                        "TCP RESPONSE SENT: "
                                + message
                                + " | "
                                + elapsed
                                + " ms"
                );

            } catch (IOException e) {

                Log.e(TAG, "TCP RESPONSE FAILED", e);

            }
        }
    }

    /**
     * Both fields are fixed at construction; getPort() returns this configured value.
     */
    private final int port;
    private final Listener listener;

    /**
     * Volatile because it is written under the lock in start/stop but read without a lock by the
     * accept thread and every client thread.
     */
    private volatile boolean running = false;

    /**
     * Replaced on each start() and set to null by stop(); only start/stop change it, both under
     * the instance lock.
     */
    private ServerSocket serverSocket;
    private Thread serverThread;

    public TcpPrinterServer(
            int port,
            Listener listener
    ) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Does nothing while already running. The socket is bound before the flag is set, so a bind
     * failure throws IOException and leaves the server stopped. After stop() it can be called
     * again to bind a new socket and thread.
     */
    public synchronized void start() throws IOException {

        if (running) return;

        serverSocket = new ServerSocket(port);

        running = true;

        serverThread = new Thread(
                this::acceptLoop,
                "cyletra-tcp-server"
        );

        serverThread.start();

        Log.i(TAG, "TCP SERVER LISTENING: " + port);
    }

    /**
     * Blocks in accept() until a client arrives, then starts a handler thread and loops. stop()
     * closes the server socket, which makes accept() throw; because running is already false, that
     * exception is not reported and the loop ends.
     */
    private void acceptLoop() {

        while (running) {

            Socket socket = null;

            try {

                socket = serverSocket.accept();

                // The "address:port" string identifies the session in every log line and listener
                // callback.
                String client =
                        socket.getInetAddress().getHostAddress()
                                + ":"
                                + socket.getPort();

                Log.i(TAG, "============================================");
                Log.i(TAG, "POS CONNECTED: " + client);
                Log.i(TAG, "TCP ACCEPT TIME: " + now());

                if (listener != null) {
                    listener.onClientConnected(client);
                }

                // Copied into an effectively final local so the lambda below can capture it.
                Socket finalSocket = socket;

                // One unpooled thread per accepted connection; each handler closes its own socket
                // when it finishes.
                new Thread(
                        () -> handleClient(
                                finalSocket,
                                client
                        ),
                        "cyletra-tcp-client"
                ).start();

            } catch (IOException e) {

                // Reported only while running, so the expected failure caused by stop() closing
                // the socket stays silent.
                if (running) {

                    Log.e(TAG, "TCP SERVER ERROR", e);

                    if (listener != null) {
                        listener.onError(e);
                    }
                }

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads one persistent session that can carry many jobs. Chunks are appended to buffer until a
     * read times out, then the frame is classified, processed and cleared, and reading continues
     * on the same socket. The session ends on end-of-stream, on any exception, or when running is
     * seen false.
     */
    private void handleClient(
            Socket socket,
            String client
    ) {

        // Start time for all elapsed-time logs of this session, including those inside
        // processPayload.
        long connectedAt = System.currentTimeMillis();

        ByteArrayOutputStream buffer =
                new ByteArrayOutputStream();

        // These three values describe only the frame currently being collected and are reset after
        // each frame.
        boolean receivedAnyData = false;

        int totalBytes = 0;
        int readCount = 0;

        // try-with-resources closes the streams and socket before the catch and finally blocks
        // run, so onClientDisconnected is always called after the socket is closed.
        try (Socket clientSocket = socket;
             InputStream in = clientSocket.getInputStream();
             OutputStream out = clientSocket.getOutputStream()) {

            // The read timeout is the frame delimiter: a read with no bytes for 1500 ms throws
            // SocketTimeoutException instead of blocking forever.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            Log.i(
                    TAG,
                    "TCP CLIENT HANDLER START: " + client
            );
            Log.i(TAG, "TCP PERSISTENT SESSION ENABLED: " + client + " | jobTimeout=" + READ_TIMEOUT_MS + " ms");

            // A single read may return only part of a frame, so chunks from this 4096-byte buffer
            // are copied into buffer.
            byte[] temp = new byte[4096];

            // running is checked between reads, and a read waits at most READ_TIMEOUT_MS, so after
            // stop() the loop ends at its next check unless a listener call is still in progress.
            while (running) {

                try {

                    long beforeRead = System.currentTimeMillis();

                    int read = in.read(temp);

                    long readElapsed =
                            System.currentTimeMillis() - beforeRead;

                    readCount++;

                    Log.i(
                            TAG,
                            "TCP READ RESULT: "
                                    + client
                                    + " | bytes="
                                    + read
                                    + " | elapsed="
                                    + readElapsed
                                    + " ms"
                    );

                    /*
                     * The POS closed the connection; any buffered data is
                     * processed before the session ends.
                     */
                    if (read == -1) {

                        Log.i(
                                TAG,
                                "TCP END-OF-STREAM: "
                                        + client
                        );

                        // Data buffered without a pause before the peer closed is still processed,
                        // so a client that writes and then disconnects still gets its job handled.
                        if (receivedAnyData && buffer.size() > 0) {
                            processPayload(buffer.toByteArray(), out, client, connectedAt);
                        }

                        break;
                    }

                    if (read <= 0) continue;

                    // This only matches when a read returns exactly the three status bytes. For
                    // example, 10 04 01 on its own is answered at once and never buffered, but the
                    // same bytes arriving with other data go into the frame.
                    if (isImmediateStatusRequest(temp, read)) {
                        respondToStatusRequest(out, temp, read, client);
                        Log.i(TAG, "TCP STATUS HANDLED - SESSION KEPT OPEN: " + client);
                        continue;
                    }

                    // Logs the delay to first data once per frame, since the flag is reset after
                    // each frame.
                    if (!receivedAnyData) {

                        receivedAnyData = true;

                        long firstDataElapsed =
                                System.currentTimeMillis()
                                        - connectedAt;

                        Log.i(
                                TAG,
                                "TCP FIRST DATA: "
                                        + client
                                        + " | "
                                        + firstDataElapsed
                                        + " ms after connection"
                        );
                    }

                    // totalBytes is an int; it counts only the current frame and is used for
                    // logging.
                    totalBytes += read;

                    buffer.write(temp, 0, read);

                    Log.i(
                            TAG,
                            "TCP DATA CHUNK: "
                                    + client
                                    + " | chunk="
                                    + read
                                    + " | total="
                                    + totalBytes
                    );

                    Log.i(
                            TAG,
                            "TCP DATA HEX: "
                                    + bytesToHex(temp, read)
                    );


                } catch (SocketTimeoutException e) {

                    long elapsed =
                            System.currentTimeMillis()
                                    - connectedAt;

                    Log.i(
                            TAG,
                            "TCP JOB-FRAME TIMEOUT: "
                                    + client
                                    + " | receivedData="
                                    + receivedAnyData
                                    + " | totalBytes="
                                    + totalBytes
                                    + " | elapsedSinceConnection="
                                    + elapsed
                                    + " ms"
                    );

                    /*
                     * No data yet: keep waiting. Otherwise the pause ends the
                     * current job frame, which is handled without closing the session.
                     */
                    if (!receivedAnyData) {
                        // An idle connection with nothing buffered just waits through another
                        // timeout period.
                        continue;
                    }

                    byte[] partialPayload =
                            buffer.toByteArray();

                    // A frame holding only control bytes is discarded with no reply, and the frame
                    // state is reset as for a processed job.
                    if (isNonReceiptControlData(partialPayload)) {

                        Log.i(
                                TAG,
                                "TCP CONTROL DATA RECEIVED - KEEPING SESSION OPEN: "
                                        + client
                                        + " | data="
                                        + bytesToHex(partialPayload)
                        );

                        buffer.reset();
                        receivedAnyData = false;
                        totalBytes = 0;
                        continue;
                    }

                    Log.i(
                            TAG,
                            "TCP PAYLOAD COMPLETE BY TIMEOUT: "
                                    + client
                                    + " | totalBytes="
                                    + totalBytes
                                    + " | PROCESSING WITHOUT CLOSING SESSION"
                    );

                    // Runs the listener synchronously on this thread, then clears the frame state
                    // so the next job on the same connection starts empty.
                    processPayload(partialPayload, out, client, connectedAt);
                    buffer.reset();
                    receivedAnyData = false;
                    totalBytes = 0;
                    Log.i(TAG, "TCP SESSION STILL CONNECTED: " + client);
                    continue;

                }
            }

        } catch (Exception e) {

            // Covers IOExceptions from the socket and runtime exceptions thrown by the listener;
            // they are reported only while the server is running.
            if (running) {

                Log.e(
                        TAG,
                        "CLIENT ERROR: " + client,
                        e
                );

                if (listener != null) {
                    listener.onError(e);
                }
            }

        } finally {

            long total =
                    System.currentTimeMillis()
                            - connectedAt;

            Log.i(
                    TAG,
                    "TCP CLIENT HANDLER END: "
                            + client
                            + " | total="
                            + total
                            + " ms"
                            + " | reads="
                            + readCount
            );

            // Runs on every exit path, normal or exceptional.
            if (listener != null) {
                listener.onClientDisconnected(client);
            }

            Log.i(TAG, "POS TCP SESSION CLOSED: " + client);
            Log.i(TAG, "============================================");
        }
    }


    /**
     * Checks the number of bytes read, not the array size, because the 4096-byte read buffer is
     * passed in. Accepts 10 04 followed by 01, 02, 03 or 04, which is wider than
     * PRINTER_STATUS_COMMAND, which holds only the 01 form.
     */
    private boolean isImmediateStatusRequest(
            byte[] frame,
            int length
    ) {

        if (frame == null || length != 3) return false;

        return frame[0] == 0x10
                && frame[1] == 0x04
                && (
                frame[2] == 0x01
                        || frame[2] == 0x02
                        || frame[2] == 0x03
                        || frame[2] == 0x04
        );
    }

    /**
     * Writes a single byte with no newline. The reply depends on the third byte: 01, 03 and 04 get
     * 0x12, 02 gets 0x00, and anything else gets no reply. A write failure is only logged and the
     * session continues.
     */
    private void respondToStatusRequest(
            OutputStream out,
            byte[] frame,
            int length,
            String client
    ) {

        if (out == null || frame == null || length < 3) return;

        byte response;

        // Masking with 0xFF compares the byte as an unsigned value against the case labels.
        switch (frame[2] & 0xFF) {

            case 0x01:
                response = 0x12;
                break;

            case 0x02:
                response = 0x00;
                break;

            case 0x03:
                response = 0x12;
                break;

            case 0x04:
                response = 0x12;
                break;

            default:
                return;
        }

        try {

            out.write(response);
            out.flush();

            Log.i(
                    TAG,
                    "TCP STATUS RESPONSE SENT: "
                            + bytesToHex(frame, length)
                            + " -> "
                            + bytesToHex(new byte[]{response})
                            + " | "
                            + client
            );

        } catch (IOException e) {

            Log.e(
                    TAG,
                    "TCP STATUS RESPONSE FAILED: " + client,
                    e
            );
        }
    }

    /**
     * Skips empty payloads, drops control-only frames, and otherwise hands the frame to the
     * listener. Whenever a listener exists, this guarantees exactly one reply line per receipt
     * frame.
     */
    private void processPayload(
            byte[] payload,
            OutputStream out,
            String client,
            long connectedAt
    ) {

        if (payload == null || payload.length == 0) return;

        Log.i(
                TAG,
                "TCP BUFFER COMPLETE: "
                        + client
                        + " | bytes="
                        + payload.length
        );

        Log.i(
                TAG,
                "RECEIPT RECEIVED: "
                        + payload.length
                        + " bytes"
        );

        // Drawer pulses and status requests are not receipts and are not forwarded.
        if (isNonReceiptControlData(payload)) {

            Log.i(
                    TAG,
                    "IGNORING NON-RECEIPT CONTROL DATA: "
                            + bytesToHex(payload)
            );

            Log.i(
                    TAG,
                    "TCP CONTROL DATA PROCESS TIME: "
                            + elapsedSince(connectedAt)
                            + " ms"
            );

            return;
        }

        // With no listener, receipt frames get no reply at all.
        if (listener == null) return;

        Response response = new Response(out);
        long processStart = System.currentTimeMillis();

        Log.i(TAG, "============================================");
        Log.i(TAG, "TCP -> FISCAL SERVICE START: " + client);
        Log.i(TAG, "TCP PROCESS START TIME: " + now());
        Log.i(TAG, "TCP PAYLOAD SIZE: " + payload.length + " bytes");

        Log.i(TAG, ">>> CALLING LISTENER.onDataReceived()");

        listener.onDataReceived(payload,response);

        Log.i(TAG, "<<< LISTENER.onDataReceived() RETURNED");

        long elapsed =
                System.currentTimeMillis()
                        - processStart;

        Log.i(
                TAG,
                "TCP -> FISCAL SERVICE FINISHED: "
                        + elapsed
                        + " ms"
        );

        Log.i(TAG, "TCP TOTAL CONNECTION TIME BEFORE RESPONSE CHECK: " + elapsedSince(connectedAt) + " ms");

        // If the listener returned without replying, the client gets "ERROR:Receipt processor did
        // not return a response". If that write also fails, only the failure is logged.
        if (!response.isSent()) {

            Log.w(
                    TAG,
                    "NO TCP RESPONSE FROM FISCAL PROCESSOR"
            );

            response.error(
                    "Receipt processor did not return a response"
            );
        }

        Log.i(TAG, "TCP RESPONSE CHECK COMPLETE: " + client);
    }


    /**
     * Matches only exact whole payloads: the 3-byte status command, the 5-byte drawer pulse, or an
     * 8-byte pulse followed by status. For example, 1B 70 00 3C FF 10 04 01 has length 5+3,
     * matches the pulse at offset 0 and the status at offset 5, and returns true. Any other mix,
     * such as status sent twice, is treated as a receipt.
     */
    private boolean isNonReceiptControlData(byte[] payload) {

        if (payload == null || payload.length == 0) return false;

        if (matchesSequence(payload, PRINTER_STATUS_COMMAND)) {
            return true;
        }

        if (matchesSequence(payload, CASH_DRAWER_PULSE_COMMAND)) {
            return true;
        }

        if (payload.length == CASH_DRAWER_PULSE_COMMAND.length
                + PRINTER_STATUS_COMMAND.length) {

            boolean startsWithPulse = matchesSequenceAt(payload, CASH_DRAWER_PULSE_COMMAND, 0);
            boolean endsWithStatus = matchesSequenceAt(payload, PRINTER_STATUS_COMMAND, CASH_DRAWER_PULSE_COMMAND.length);

            if (startsWithPulse && endsWithStatus) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the lengths are equal and every byte matches.
     */
    private boolean matchesSequence(byte[] payload, byte[] sequence) {

        if (payload == null || sequence == null) return false;
        if (payload.length != sequence.length) return false;

        return matchesSequenceAt(payload, sequence, 0);
    }

    /**
     * Returns false instead of throwing when the sequence would run past the end of payload or the
     * offset is negative.
     */
    private boolean matchesSequenceAt(byte[] payload, byte[] sequence, int offset) {

        if (payload == null || sequence == null) return false;

        if (offset < 0 || offset + sequence.length > payload.length) {
            return false;
        }

        for (int i = 0; i < sequence.length; i++) {
            if (payload[offset + i] != sequence[i]) {
                return false;
            }
        }

        return true;
    }

    private String bytesToHex(byte[] bytes) {

        if (bytes == null || bytes.length == 0) return "";

        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Formats uppercase two-digit hex separated by spaces, with the trailing space trimmed; for
     * example {0x1B, 0x70} gives "1B 70". The length is clamped to the array size, so only the
     * bytes actually read from the 4096-byte buffer are shown.
     */
    private String bytesToHex(byte[] bytes, int length) {

        if (
                bytes == null
                        || bytes.length == 0
                        || length <= 0
        ) {
            return "";
        }

        int safeLength = Math.min(length, bytes.length);

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < safeLength; i++) {

            builder.append(
                    String.format(
                            "%02X ",
                            bytes[i] & 0xFF
                    )
            );
        }

        return builder.toString().trim();
    }

    /**
     * Epoch milliseconds as text, used only in log lines.
     */
    private String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private long elapsedSince(
            long startTime
    ) {
        return System.currentTimeMillis()
                - startTime;
    }

    /**
     * Clears the flag before closing the socket so the accept thread treats the resulting
     * exception as a shutdown rather than an error. Client sessions are not closed here; each ends
     * at its next running check. Clearing the fields lets a later start() bind a fresh socket and
     * thread.
     */
    public synchronized void stop() {

        running = false;

        if (serverSocket != null) {

            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }

            serverSocket = null;
        }

        serverThread = null;

        Log.i(
                TAG,
                "TCP SERVER STOPPED"
        );
    }

    /**
     * Reads the volatile flag. It is true from a successful start() until stop().
     */
    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }
}
