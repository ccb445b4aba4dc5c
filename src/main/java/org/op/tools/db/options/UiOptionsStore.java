/*
 * Gives the single options store instance that reads and writes the OptDbC UI options table, using
 * its id and value columns.
 */
package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

public class UiOptionsStore extends OptionsStore {
    private static final UiOptionsStore instance = new UiOptionsStore();

    private UiOptionsStore() {
        super(OptDbC.T_UIOPTIONS_UO, OptDbC.C_UO_ID, OptDbC.C_UO_VALUE);
    }

    public static UiOptionsStore getInstance() {
        return instance;
    }
}
