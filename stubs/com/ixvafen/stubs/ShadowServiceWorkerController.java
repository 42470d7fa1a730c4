/*
 * Stand-in for part of the device's WebView provider: Robolectric has no service-worker
 * controller, so Capacitor's Bridge gets a plain one that keeps the client it is given.
 */
package com.ixvafen.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            private ServiceWorkerClient client;

            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                this.client = client;
            }
        };
    }
}
