package org.op.video.job;

import org.op.tools.db.OptDbC;
import org.op.tools.db.options.OptionsStore;

/** The user's default output formats and qualities for new jobs. */
public class DefaultExportSettingsStore extends OptionsStore {
    public static final int ID_PHOTO_CODEC = 1;
    public static final int ID_VIDEO_CODEC = 2;
    public static final int ID_PHOTO_QUALITY = 3;
    public static final int ID_VIDEO_QUALITY = 4;
    private static final DefaultExportSettingsStore instance = new DefaultExportSettingsStore();

    private DefaultExportSettingsStore() {
        super(OptDbC.T_DEFAULTEXPORTSETTINGS_DES, OptDbC.C_DES_ID, OptDbC.C_DES_VALUE);
    }

    public static DefaultExportSettingsStore getInstance() {
        return instance;
    }
}
