/*
 * Couples a named, grouped job with a choice of which setting groups to take from it. apply copies
 * those settings from the preset's job into the shared preset clipboard and pastes them onto a
 * target job. The two XML getters serialise the job and the choice. isFromLpl compares the group
 * with LPL_GROUP.
 */
package org.op.video.job.presets;

import java.util.ArrayList;
import java.util.List;

import org.op.video.job.Job;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;

/** Named settings of a job with the groups they apply to. */
public class Preset {
    /** Group of the presets installed from the maker's library. */
    public static final String LPL_GROUP = "Example Studio Presets";
    private String name;
    private String group;
    /**
     * The preset's job is only ever the source of settings; apply never writes to it.
     */
    private final Job job;
    private final SettingsCopyChoice choice;

    public Preset(String name, String group, Job job, SettingsCopyChoice choice) {
        this.name = name;
        // A null group becomes the empty string here, but setGroup stores any value as given, and
        // isFromLpl is false for null.
        this.group = group == null ? "" : group;
        this.job = job;
        this.choice = choice;
    }

    public static List<String> getNames(List<Preset> presets) {
        List<String> names = new ArrayList<>();
        for (Preset p : presets) {
            names.add(p.getName());
        }
        return names;
    }

    /** Pastes the chosen groups onto the job. */
    public void apply(Job target) {
        SettingsClipboard c = SettingsClipboard.getInstance(SettingsClipboard.ID_PRESET);
        // Copy and paste run under the clipboard's lock, so another apply using the same clipboard
        // instance cannot slip its settings in between.
        synchronized (c) {
            c.copySettings(job, choice);
            c.pasteSettings(target);
        }
    }

    public String getJobXml() {
        return new JobXml().getXml(job);
    }

    public String getCopyChoiceXml() {
        return new SettingsCopyChoiceXml().getXml(choice);
    }

    public boolean isFromLpl() {
        return LPL_GROUP.equals(group);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
