/*
 * OptionsStore bound to the app options table; its single instance is created at class load.
 */
package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

public class AppOptionsStore extends OptionsStore {
    private static final AppOptionsStore instance = new AppOptionsStore();

    private AppOptionsStore() {
        super(OptDbC.T_APPOPTIONS_AO, OptDbC.C_AO_ID, OptDbC.C_AO_VALUE);
    }

    public static AppOptionsStore getInstance() {
        return instance;
    }
}
