/*
 * Records one on or off flag per group of job settings, so a copy can carry some groups and leave
 * others out. Each public field is a group, and its name is also the element name
 * SettingsCopyChoiceXml writes, so renaming a field changes the stored form. A new instance starts
 * with every flag false.
 */
package org.op.video.job.copypaste;

import java.lang.reflect.Field;

/** Which groups of settings a copy takes. */
public class SettingsCopyChoice {
    public boolean colorLevels;
    public boolean colorExp;
    public boolean colorSat;
    public boolean colorWb;
    public boolean colorShadHlCol;
    public boolean colorVignette;
    public boolean fisheye;
    public boolean noise;
    public boolean outAudio;
    public boolean outFormat;
    public boolean outInterlace;
    public boolean outQuality;
    public boolean outSize;
    public boolean rotCrop;
    public boolean shake;
    public boolean sharp;
    public boolean speed;
    public boolean flicker;
    public boolean effect;
    public boolean watermark;
    public boolean text;
    public boolean metaArtist;
    public boolean metaComment;
    public boolean metaCopyright;
    public boolean metaTitle;
    public boolean outVolume;
    public boolean outMusic;
    public boolean roundedCorners;
    public boolean tiltShift;

    public void setAll(boolean value) {
        // Walks the public fields by reflection, so an added group is covered without change here;
        // a public field that is not boolean would make setBoolean throw IllegalArgumentException.
        for (Field f : SettingsCopyChoice.class.getFields()) {
            try {
                f.setBoolean(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
