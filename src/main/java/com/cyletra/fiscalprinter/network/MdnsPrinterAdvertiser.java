/*
 * Advertises the device on the local network through Android NSD as a DNS-SD service of type
 * "_pdl-datastream._tcp" on port 9100, with two TXT attributes. start() gets the NsdManager, takes
 * a Wi-Fi multicast lock, builds a registration listener and registers; stop() asks NSD to
 * unregister. A non-null registrationListener marks a registration as pending or active, and
 * registering is true from the register call until its callback. Failures and unregister callbacks
 * end in releaseRegistrationListener, which clears that state and releases the lock so start() can
 * run again.
 */
package com.cyletra.fiscalprinter.network;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public final class MdnsPrinterAdvertiser {

    private static final String TAG = "FiscalMdns";
    private static final String SERVICE_NAME = "MyVirtualPrinter";
    private static final String SERVICE_TYPE = "_pdl-datastream._tcp";
    private static final int PORT = 9100;

    private final Context context;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    private boolean registering;
    private WifiManager.MulticastLock multicastLock;

    public MdnsPrinterAdvertiser(Context context) {
        // Keeps only the application context, so this object does not hold on to the caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        // Makes start() a no-op while a registration is pending or active.
        if (registering || registrationListener != null) {
            return;
        }

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            Log.e(TAG, "NSD MANAGER UNAVAILABLE");
            return;
        }

        // The lock is released in releaseRegistrationListener; if Wi-Fi is unavailable or
        // acquiring it throws, registration still goes ahead without it.
        acquireMulticastLock();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(SERVICE_NAME);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(PORT);
        serviceInfo.setAttribute("txtvers", "1");
        serviceInfo.setAttribute("ty", "Virtual POS Printer");

        // Only the callbacks that end a registration release the listener; onServiceRegistered
        // keeps it so stop() can later unregister with it.
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                registering = false;
                Log.i(TAG, "mDNS REGISTERED: " + serviceInfo.getServiceName()
                        + " | " + serviceInfo.getServiceType()
                        + " | port=" + serviceInfo.getPort());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                registering = false;
                Log.e(TAG, "mDNS REGISTRATION FAILED: error=" + errorCode);
                releaseRegistrationListener();
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "mDNS UNREGISTERED: " + serviceInfo.getServiceName());
                releaseRegistrationListener();
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "mDNS UNREGISTRATION FAILED: error=" + errorCode);
                releaseRegistrationListener();
            }
        };

        // Set before the call because NSD answers asynchronously through the listener.
        registering = true;
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            Log.i(TAG, "mDNS REGISTRATION STARTED: " + SERVICE_NAME + " / " + SERVICE_TYPE + " / " + PORT);
        } catch (Throwable e) {
            // Any Throwable from registerService resets the state, so a later start() can try
            // again.
            registering = false;
            Log.e(TAG, "mDNS REGISTRATION START ERROR", e);
            releaseRegistrationListener();
        }
    }

    public synchronized void stop() {
        if (nsdManager != null && registrationListener != null) {
            try {
                // Unregistering is asynchronous: the listener and lock are released when
                // onServiceUnregistered or onUnregistrationFailed arrives.
                nsdManager.unregisterService(registrationListener);
            } catch (Throwable e) {
                Log.w(TAG, "mDNS UNREGISTER ERROR", e);
                // If the call itself throws, state is released right away instead of waiting for a
                // callback.
                releaseRegistrationListener();
            }
        } else {
            // Nothing is registered, so only leftover state and the lock need clearing.
            releaseRegistrationListener();
        }
    }

    private void acquireMulticastLock() {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }

            multicastLock = wifiManager.createMulticastLock("fiscal-mdns");
            // Without reference counting, one release() frees the lock however many times it was
            // acquired.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            Log.i(TAG, "mDNS multicast lock acquired");
        } catch (Throwable e) {
            Log.w(TAG, "Unable to acquire mDNS multicast lock", e);
        }
    }

    /**
     * Called from the synchronized public methods and from NSD callbacks; the lock is reentrant,
     * so the nested calls from start() and stop() do not block.
     */
    private synchronized void releaseRegistrationListener() {
        registrationListener = null;
        registering = false;

        if (multicastLock != null) {
            try {
                if (multicastLock.isHeld()) {
                    multicastLock.release();
                }
            } catch (Throwable e) {
                Log.w(TAG, "Unable to release mDNS multicast lock", e);
            }
            multicastLock = null;
        }
    }
}
