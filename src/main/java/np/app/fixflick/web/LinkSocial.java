/*
 * Opens the social page URL from the application's strings in the browser.
 */
package np.app.fixflick.web;

import np.app.fixflick.FxApp;

import org.op.tools.fx.FxBrowser;

public class LinkSocial {

    public static void navigate() {
        FxBrowser.navigate(FxApp.getApp().getString("urlsocial"));
    }
}
