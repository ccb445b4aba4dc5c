package org.op.tools.fx;

import org.op.tools.ui.SystemBrowser;

public class FxBrowser {
    /**
     * Opens a web address or a file URI outside the FX thread.
     */
    public static void navigate(String url) {
        FxTools.runInWorker(() -> SystemBrowser.navigate(url));
    }
}
