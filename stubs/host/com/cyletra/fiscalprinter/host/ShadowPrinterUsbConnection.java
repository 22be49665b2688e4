package com.cyletra.fiscalprinter.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the printer stand-in (see README): the USB line between the app and
 * {@link MirivoPrinterStandIn}. Robolectric's own shadow writes every bulk transfer, IN included,
 * to one outgoing pipe; here bulk OUT goes to the printer and bulk IN reads the printer's replies.
 * A device with no printer on it answers no transfer.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject private UsbDeviceConnection realConnection;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.on(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
        if (printer == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? printer.receive(buffer, offset, length)
                : printer.send(buffer, offset, length, timeout);
    }
}
