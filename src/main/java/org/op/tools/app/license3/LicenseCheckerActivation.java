package org.op.tools.app.license3;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.web.HttpRequestHelper;

/**
 * Asks the licence server (string urllicensecheck) about the key; its answer is the licence level.
 * No key, no answer or any other answer is level 0.
 */
public class LicenseCheckerActivation implements ILicenseChecker {
    @Override
    public int getLicenseLevel(String key) {
        if (key == null || key.trim().isEmpty()) {
            return 0;
        }
        String url = JavaApplication.getApp().getString("urllicensecheck");
        String answer = new HttpRequestHelper()
                .executeGetRequest(url + "?key=" + URLEncoder.encode(key.trim(), StandardCharsets.UTF_8));
        try {
            return Math.max(0, Integer.parseInt(answer.trim()));
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean needsLicenseKey() {
        return true;
    }
}
