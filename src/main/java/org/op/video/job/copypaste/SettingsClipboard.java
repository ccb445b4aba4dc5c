/*
 * Keeps one snapshot of a job's parts, its output values as strings, its interlace flag and a copy
 * of the chosen groups, and pastes the chosen groups onto other jobs. Instances are created
 * lazily, one per id. A paste applies the output values first, then the chosen color groups, whole
 * parts, the text list and the crop rectangle. All of it runs with the target's being-updated flag
 * set and ends with one job.changed(true). Nothing is pasted before the first copySettings call.
 */
package org.op.video.job.copypaste;

import java.util.HashMap;
import java.util.Map;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.job.jobparts.JobParts;

/**
 * Copied settings of one job with the groups chosen, pasted onto other jobs. A photo never gets a
 * video format (nor a video a photo format), and shake and audio removal are not taken from a photo.
 */
public class SettingsClipboard {
    public static final int ID_UI = 0;
    public static final int ID_PRESET = 1;
    /**
     * Access is synchronized only through getInstance; the instances' methods are not
     * synchronized.
     */
    private static final Map<Integer, SettingsClipboard> instances = new HashMap<>();
    /**
     * Index i matches the chosen flags in pasteColor: levels, exposure, saturation, white balance,
     * shadow and highlight colors, vignette.
     */
    private static final String[][] COLOR_GROUPS = {
            { "levelsLow", "levelsMid", "levelsHigh", "autoLevels", "whitePoint", "blackPoint" },
            { "exposure", "shadowRecovery", "highlightRecovery" }, { "saturation" }, { "temp", "tint" },
            { "shadowColor", "highlightColor", "shadowColorStrength", "highlightColorStrength" }, { "vignette" } };

    private JobParts parts;
    private Map<String, String> output;
    private boolean interlaced;
    private boolean fromImage;
    private SettingsCopyChoice choice;

    public static synchronized SettingsClipboard getInstance(int id) {
        return instances.computeIfAbsent(id, i -> new SettingsClipboard());
    }

    public boolean hasCopy() {
        return parts != null;
    }

    public void copySettings(Job job, SettingsCopyChoice choice) {
        copySettings(job.getJobParts(), job.getOutputSettings(), job, job.isImage(), choice);
    }

    public void copySettings(JobParts jobParts, OutputSettings outputSettings, Job job, boolean isImage, SettingsCopyChoice choice) {
        // A detached copy, so later edits to the source job don't reach the clipboard.
        parts = new JobParts(null);
        parts.copyFrom(jobParts);
        // A snapshot of strings, so later changes to the source settings aren't seen.
        output = JobXml.outputValues(outputSettings);
        interlaced = job.isInterlaced();
        fromImage = isImage;
        // The XML round trip gives an independent copy of the choice that the caller can keep
        // editing.
        this.choice = new SettingsCopyChoiceXml().parseXml(new SettingsCopyChoiceXml().getXml(choice));
    }

    public void pasteSettings(Job job) {
        pasteSettings(job.getJobParts(), job.getOutputSettings(), job);
    }

    public void pasteSettings(JobParts jobParts, OutputSettings outputSettings, Job job) {
        if (parts == null) {
            return;
        }
        boolean wasUpdated = job.isBeingUpdated();
        try {
            job.setBeingUpdated(true);
            pasteOutput(outputSettings, job);
            pasteColor(jobParts);
            SettingsCopyChoice c = choice;
            paste(jobParts, "fisheye", c.fisheye);
            paste(jobParts, "noise", c.noise);
            paste(jobParts, "sharpen", c.sharp);
            // Shake values are never taken from a photo.
            paste(jobParts, "shake", c.shake && !fromImage);
            paste(jobParts, "speed", c.speed);
            paste(jobParts, "flicker", c.flicker);
            paste(jobParts, "effect", c.effect);
            paste(jobParts, "watermark", c.watermark);
            paste(jobParts, "roundedCorners", c.roundedCorners);
            paste(jobParts, "tiltShift", c.tiltShift);
            if (c.text) {
                paste(jobParts, "text", true);
                // The list is cleared and refilled with the clipboard's entries, so the job ends
                // with exactly the copied texts.
                jobParts.getText().getTextList().clear();
                jobParts.getText().getTextList().addAll(parts.getText().getTextList());
            }
            if (c.rotCrop) {
                paste(jobParts, "rotateCrop", true);
                // The crop rectangle is set explicitly after the part's values.
                Rectangle4d r = parts.getRotateCrop().getCropRect();
                jobParts.getRotateCrop().setCropRect(r);
            }
        } finally {
            job.setBeingUpdated(wasUpdated);
        }
        // Reported after the earlier flag is restored, even when no group was chosen.
        job.changed(true);
    }

    private void paste(JobParts to, String part, boolean chosen) {
        if (chosen) {
            // Each name passed here must be a key of JobParts.getAll in both part sets.
            to.getAll().get(part).setValues(parts.getAll().get(part).getValues());
        }
    }

    private void pasteColor(JobParts to) {
        boolean[] chosen = { choice.colorLevels, choice.colorExp, choice.colorSat, choice.colorWb, choice.colorShadHlCol, choice.colorVignette };
        Map<String, String> from = parts.getColor().getValues();
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < chosen.length; i++) {
            if (chosen[i]) {
                // The enabled flag comes along with any chosen group. Example: choosing only
                // saturation passes {enabled, saturation}.
                values.put("enabled", from.get("enabled"));
                for (String key : COLOR_GROUPS[i]) {
                    values.put(key, from.get(key));
                }
            }
        }
        to.getColor().setValues(values);
    }

    private void pasteOutput(OutputSettings to, Job job) {
        SettingsCopyChoice c = choice;
        Map<String, String> values = new HashMap<>();
        OutputCodec codec = OutputCodec.getCodec(output.get("codec"));
        // The format is pasted only when its kind matches the job, so a JPG copied from a photo
        // never reaches a video job. An unknown name gives null, which counts as a video format
        // and is then ignored by setOutputValues.
        if (c.outFormat && (codec instanceof OutputCodecPhoto) == job.isImage()) {
            values.put("codec", output.get("codec"));
        }
        copy(values, c.outQuality, "quality");
        // Width and height always come together, so setOutputValues stores them exactly without
        // fitting.
        copy(values, c.outSize, "width", "height");
        // Audio removal is never taken from a photo.
        copy(values, c.outAudio && !fromImage, "removeAudio");
        copy(values, c.outVolume, "volume");
        copy(values, c.outMusic, "music");
        // The meta enabled flag comes along whenever any meta text is chosen.
        copy(values, c.metaArtist || c.metaTitle || c.metaComment || c.metaCopyright, "meta");
        copy(values, c.metaArtist, "artist");
        copy(values, c.metaTitle, "title");
        copy(values, c.metaComment, "comment");
        copy(values, c.metaCopyright, "copyright");
        // fps, keepAspect, imageDurationS and individually are never put into the map, so a paste
        // never changes them.
        JobXml.setOutputValues(to, values);
        if (c.outInterlace) {
            // The interlace flag is not part of the output map and is applied separately.
            job.setInterlaced(interlaced);
        }
    }

    private void copy(Map<String, String> to, boolean chosen, String... keys) {
        if (chosen) {
            for (String k : keys) {
                // Every key asked for here is one that outputValues fills.
                to.put(k, output.get(k));
            }
        }
    }
}
