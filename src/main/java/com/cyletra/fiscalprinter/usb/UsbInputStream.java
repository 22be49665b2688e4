package com.cyletra.fiscalprinter.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the printer's bulk IN endpoint. Each transfer fills a packet buffer that later reads
 * drain; a transfer that times out or fails is an IOException.
 */
public final class UsbInputStream extends InputStream {

    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final int timeoutMs;
    private final byte[] packet;
    private int position;
    private int count;

    public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint, int timeoutMs) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.timeoutMs = timeoutMs;
        this.packet = new byte[Math.max(endpoint.getMaxPacketSize(), 64)];
    }

    @Override
    public int read() throws IOException {
        fill();
        return packet[position++] & 0xFF;
    }

    /** Waits for the next packet when the buffer is empty; zero-length packets are skipped. */
    private void fill() throws IOException {
        while (position >= count) {
            int n = connection.bulkTransfer(endpoint, packet, packet.length, timeoutMs);
            if (n < 0) {
                throw new IOException("USB read timed out or failed after " + timeoutMs + " ms");
            }
            position = 0;
            count = n;
        }
    }
}
