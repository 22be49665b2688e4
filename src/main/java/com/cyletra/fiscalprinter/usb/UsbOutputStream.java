package com.cyletra.fiscalprinter.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the printer's bulk OUT endpoint; a transfer that times out or fails is an
 * IOException.
 */
public final class UsbOutputStream extends OutputStream {

    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final int timeoutMs;

    public UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint, int timeoutMs) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = connection.bulkTransfer(endpoint, buffer, offset, length, timeoutMs);
            if (n < 0) {
                throw new IOException("USB write timed out or failed after " + timeoutMs + " ms");
            }
            offset += n;
            length -= n;
        }
    }
}
