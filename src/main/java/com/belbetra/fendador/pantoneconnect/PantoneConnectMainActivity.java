/*
 * Application subclass keeping one app-wide Boolean flag, false until set, exposed through a
 * getter and setter.
 */
package com.belbetra.fendador.pantoneconnect;

import android.app.Application;

public class PantoneConnectMainActivity extends Application {
    private Boolean webview = false;

    public Boolean getWebview() {
        return this.webview;
    }

    public void setWebview(Boolean webview) {
        this.webview = webview;
    }
}
