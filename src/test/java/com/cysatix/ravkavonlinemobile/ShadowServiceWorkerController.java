/*
 * Replaces ServiceWorkerController.getInstance with a controller whose settings are null and whose
 * client setter does nothing, so web view setup can finish under Robolectric.
 */
package com.cysatix.ravkavonlinemobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView service workers; Cordova's SystemWebViewClient asks for them. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Returns a new controller on each call, and nothing set on it is kept.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
