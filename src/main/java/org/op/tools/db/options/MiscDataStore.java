/*
 * OptionsStore bound to the miscellaneous data table; its single instance is created at class
 * load.
 */
package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

public class MiscDataStore extends OptionsStore {
    private static final MiscDataStore instance = new MiscDataStore();

    private MiscDataStore() {
        super(OptDbC.T_MISCDATA_MD, OptDbC.C_MD_ID, OptDbC.C_MD_VALUE);
    }

    public static MiscDataStore getInstance() {
        return instance;
    }
}
