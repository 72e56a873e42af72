/*
 * Runs mDNS discovery of one service type with NsdManager, resolving each service found and
 * passing its name and port to PortListener. start and stop share the discovery field under the
 * object's lock. A non-null value means discovery is running, so start does nothing until stop
 * clears it. A failed start also clears it, so start can be retried.
 */
package com.geekgamer.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Finds a service on the local network by mDNS (Android's NsdManager): here the phone's own
 * wireless-debugging port, "_adb-tls-connect._tcp". Each service found is resolved and its port
 * handed to the listener.
 */
public class MdnsDiscoverer {
    public interface PortListener {
        void onPort(String name, int port);
    }

    private final NsdManager nsd;
    private final String serviceType;
    private final PortListener listener;
    private NsdManager.DiscoveryListener discovery;

    public MdnsDiscoverer(Context context, String serviceType, PortListener listener) {
        this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceType = serviceType;
        this.listener = listener;
    }

    public synchronized void start() {
        // nsd is null when the system has no NSD service, and then discovery never starts.
        if (discovery != null || nsd == null) {
            return;
        }
        discovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String type, int errorCode) {
                synchronized (MdnsDiscoverer.this) {
                    discovery = null;
                }
            }

            @Override
            public void onStopDiscoveryFailed(String type, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String type) {
            }

            @Override
            public void onDiscoveryStopped(String type) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                // Each found service gets its own ResolveListener. A failed resolve is dropped, so
                // that service reports no port.
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        // The listener gets one call for each successful resolve; nothing here
                        // filters repeats of the same service.
                        listener.onPort(info.getServiceName(), info.getPort());
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
            }
        };
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    public synchronized void stop() {
        if (discovery != null) {
            try {
                // An IllegalArgumentException from a listener NsdManager doesn't hold is ignored,
                // and the field is cleared either way, so start can run again.
                nsd.stopServiceDiscovery(discovery);
            } catch (IllegalArgumentException ignored) {
            }
            discovery = null;
        }
    }
}
