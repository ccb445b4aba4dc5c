/*
 * Checks how job settings move between jobs and over time. Settings are remembered per file
 * through JobPersistor, copied and pasted with a SettingsCopyChoice, and reset. They are also
 * undone and redone through the app's undo stack, and written and read back as presets. Setup
 * reuses JobFactoryTest's init and media helpers to make a 16:9 video, a 4:3 video and a 4:3
 * photo. changeAll sets one fixed group of non-default values, which the tests then look for on
 * other jobs.
 */
package org.op.video.job;

import static org.junit.Assert.*;

import java.util.List;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.PresetWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.threading.ThreadTools;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class JobSettingsTest {
    static String video169, video43, photo43;

    @BeforeClass
    public static void init() throws Exception {
        // Reuses the native library load, the cache switch and the temporary folder from
        // JobFactoryTest; the app is started next.
        JobFactoryTest.init();
        TestApp.start();
        video169 = JobFactoryTest.video("wide.mp4", "320x180");
        video43 = JobFactoryTest.video("narrow.mp4", "320x240");
        photo43 = JobFactoryTest.photo("photo.png", 400, 300);
    }

    /** Makes the settings of A in AllTests testJobCopyPaste. */
    static void changeAll(Job a) {
        JobParts p = a.getJobParts();
        p.getColor().setEnabled(true);
        p.getColor().setSaturation(0.15);
        p.getColor().setTemp(20);
        p.getColor().setLevels(0.1, 0.2, 0.3);
        p.getFisheye().setEnabled(true);
        p.getFisheye().setStrength(2.5);
        p.getNoise().setEnabled(true);
        p.getRotateCrop().setEnabled(true);
        p.getRotateCrop().setAngle(1.12);
        p.getShake().setEnabled(true);
        p.getShake().setSensitivity(1.9);
        p.getEffect().setEnabled(true);
        p.getEffect().setEffectName("Mono1");
        a.getOutputSettings().setOutCodec(new CodecUncompressedAvi());
        a.getOutputSettings().setOutSize(999, 777);
        a.getOutputSettings().setQuality(1);
        a.getOutputSettings().setRemoveAudio(true);
        // The crop is set after the output size, and its height is then worked out again from
        // width and aspect, so 0.4 does not stay, as the copy test shows.
        p.getRotateCrop().setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));
    }

    @Test
    public void settingsAreRememberedPerFile() throws Exception {
        String file = JobFactoryTest.video("remembered.mp4", "320x180");
        // Passing JobPersistor ties the job's settings to this file.
        Job job = JobFactory.getJob(file, JobPersistor.getInstance());
        changeAll(job);
        job.getCutSections().get(0).setStartFrame(10);
        // The text holds an ampersand and angle brackets, which must come back unchanged.
        job.getJobParts().getText().add(new TextOverlay(job, new FormattedText(job, "Hi & <bye>"), 500, 1500));
        // The pause lies between the changes and the second load, which reads the stored settings.
        ThreadTools.sleep(400);
        Job again = JobFactory.getJob(file, JobPersistor.getInstance());
        assertNotSame(job, again);
        assertEquals(0.15, again.getJobParts().getColor().getSaturation(), 0);
        assertEquals("Mono1", again.getJobParts().getEffect().getEffectName());
        assertEquals(job.getJobParts().getRotateCrop().getCropRect(), again.getJobParts().getRotateCrop().getCropRect());
        // 999 wide on a 16:9 source gives 999 * 9 / 16 = 561.94, kept as 561.
        assertEquals(561, again.getOutputSettings().getOutHeight());
        assertTrue(again.getOutputSettings().getOutCodec() instanceof CodecUncompressedAvi);
        assertEquals(10, again.getCutSections().get(0).getStartFrame());
        TextOverlay t = again.getJobParts().getText().getTextList().get(0);
        assertEquals("Hi & <bye>", t.getText().getText());
        assertEquals(1500, t.getEndMs());
        // Settings stay with their own file: another video loaded through the persistor keeps
        // colour off.
        assertFalse(JobFactory.getJob(video43, JobPersistor.getInstance()).getJobParts().getColor().isEnabled());
    }

    @Test
    public void copyPasteWithChoiceAndReset() throws Exception {
        Job a = JobFactory.getJob(video169);
        Job b = JobFactory.getJob(video43);
        Job img = JobFactory.getJob(photo43);
        changeAll(a);
        // the crop keeps the output's aspect ratio, here the source's
        assertEquals(0.3 * (16 / 9.0) / (999 / 561.0), a.getJobParts().getRotateCrop().getCropRect().h, 1e-9);
        SettingsClipboard clip = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
        SettingsCopyChoice choice = new SettingsCopyChoice();
        // A fresh choice copies neither colour nor output size, so b keeps colour off and its 240
        // pixel height.
        clip.copySettings(a, choice);
        clip.pasteSettings(b);
        assertFalse(b.getJobParts().getColor().isEnabled());
        assertEquals(240, b.getOutputSettings().getOutHeight());

        choice.setAll(true);
        // Every part except fisheye is copied in this round.
        choice.fisheye = false;
        clip.copySettings(a, choice);
        clip.pasteSettings(b);
        assertTrue(b.getJobParts().getColor().isEnabled());
        assertEquals(0.2, b.getJobParts().getColor().getLevelsMid(), 0);
        assertFalse(b.getJobParts().getFisheye().isEnabled());
        assertEquals(1.9, b.getJobParts().getShake().getSensitivity(), 0);
        assertEquals(999, b.getOutputSettings().getOutWidth());
        assertEquals(561, b.getOutputSettings().getOutHeight());
        assertEquals(1, b.getOutputSettings().getQuality());
        assertTrue(b.getOutputSettings().getOutCodec() instanceof CodecUncompressedAvi);
        Rectangle4d ra = a.getJobParts().getRotateCrop().getCropRect(), rb = b.getJobParts().getRotateCrop().getCropRect();
        // x, y and w are copied as they are, but h is worked out again for b's 4:3 source, so it
        // differs from a's.
        assertTrue(ra.x == rb.x && ra.y == rb.y && ra.w == rb.w && ra.h != rb.h);

        // video to photo: a photo codec, the crop fitted to the photo
        clip.copySettings(b, choice);
        // The photo gets a JPG codec instead of the video's AVI, while quality 1 and audio removal
        // still carry over.
        clip.pasteSettings(img);
        assertTrue(img.getOutputSettings().getOutCodec() instanceof CodecJpg);
        assertEquals(1, img.getOutputSettings().getQuality());
        assertTrue(img.getOutputSettings().isRemoveAudio());
        // With w = 0.3, h = 0.3 * 1.3333 / 1.7807 ≈ 0.2246.
        assertEquals(rb.w * (4 / 3.0) / (999 / 561.0), img.getJobParts().getRotateCrop().getCropRect().h, 1e-9);

        // photo to video: no shake, format or audio removal from a photo
        Job fresh = JobFactory.getJob(photo43);
        choice.outSize = false;
        // With output size off, pasting the untouched photo resets colour to off with saturation 1
        // and copies quality. It leaves b's shake, output height, codec and audio removal alone.
        clip.copySettings(fresh, choice);
        clip.pasteSettings(b);
        assertFalse(b.getJobParts().getColor().isEnabled());
        assertEquals(1, b.getJobParts().getColor().getSaturation(), 0);
        assertTrue(b.getJobParts().getShake().isEnabled());
        assertEquals(561, b.getOutputSettings().getOutHeight());
        assertTrue(b.getOutputSettings().getOutCodec() instanceof CodecUncompressedAvi);
        assertTrue(b.getOutputSettings().isRemoveAudio());
        assertEquals(fresh.getOutputSettings().getQuality(), b.getOutputSettings().getQuality());

        // Both resets return to the job's defaults: shake off, mid level 0.5, full crop, the
        // source height 180 and an mp4 codec.
        a.getJobParts().reset();
        a.getOutputSettings().reset();
        assertFalse(a.getJobParts().getShake().isEnabled());
        assertEquals(0.5, a.getJobParts().getColor().getLevelsMid(), 0);
        assertEquals(new Rectangle4d(0, 0, 1, 1), a.getJobParts().getRotateCrop().getCropRect());
        assertEquals(180, a.getOutputSettings().getOutHeight());
        assertEquals("mp4", a.getOutputSettings().getOutCodec().getFileExtension());
    }

    @Test
    public void undoRedoOfSettingChanges() throws Exception {
        Job job = JobFactory.getJob(JobFactoryTest.video("undo.mp4", "320x180"), JobPersistor.getInstance());
        UndoRedoStack undoRedo = JavaApplication.getApp().getUndoRedo();
        job.getJobParts().getFisheye().setEnabled(true);
        // Each pause is far longer than the grouping time, so enabling fisheye and changing its
        // strength become separate undo steps.
        ThreadTools.sleep(600);
        job.getJobParts().getFisheye().setStrength(4.5);
        ThreadTools.sleep(600);
        // changes within 100 ms make one step
        job.getJobParts().getRotateCrop().setAngle(1.12);
        job.getJobParts().getRotateCrop().setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));
        ThreadTools.sleep(600);
        assertEquals(0.3, job.getJobParts().getRotateCrop().getCropRect().h, 0);

        // The first undo takes back angle and crop together, so the angle is 0 and the crop width
        // 1, while the strength stays 4.5.
        undoRedo.undo();
        assertEquals(0, job.getJobParts().getRotateCrop().getAngle(), 0);
        assertEquals(1, job.getJobParts().getRotateCrop().getCropRect().w, 0);
        assertEquals(4.5, job.getJobParts().getFisheye().getStrength(), 0);
        undoRedo.undo();
        assertEquals(1, job.getJobParts().getFisheye().getStrength(), 0);
        assertTrue(job.getJobParts().getFisheye().isEnabled());
        undoRedo.undo();
        assertFalse(job.getJobParts().getFisheye().isEnabled());

        undoRedo.redo();
        assertTrue(job.getJobParts().getFisheye().isEnabled());
        // Redo replays the remaining steps in order: strength, then angle and crop together.
        undoRedo.redo();
        undoRedo.redo();
        assertEquals(4.5, job.getJobParts().getFisheye().getStrength(), 0);
        assertEquals(1.12, job.getJobParts().getRotateCrop().getAngle(), 0);
        assertEquals(0.2, job.getJobParts().getRotateCrop().getCropRect().y, 0);
    }

    @Test
    public void presetWrittenIsReadBack() throws Exception {
        Job a = JobFactory.getJob(video169);
        changeAll(a);
        SettingsCopyChoice choice = new SettingsCopyChoice();
        // Only colour saturation and the effect are chosen for the preset.
        choice.colorSat = true;
        choice.effect = true;
        new PresetWriter().writeSettings(new Preset("warm 'one'", "mine", a, choice));
        Preset p = null;
        for (Preset q : new PresetReader().readPresets()) {
            // Keeps the last preset with this name, or null if there is none.
            p = q.getName().equals("warm 'one'") ? q : p;
        }
        assertEquals("mine", p.getGroup());
        Job target = JobFactory.getJob(photo43);
        p.apply(target);
        // Only what was chosen arrives: saturation 0.15 and effect Mono1, while temperature stays
        // 0 and shake stays off.
        assertEquals(0.15, target.getJobParts().getColor().getSaturation(), 0);
        assertEquals(0, target.getJobParts().getColor().getTemp());
        assertEquals("Mono1", target.getJobParts().getEffect().getEffectName());
        assertFalse(target.getJobParts().getShake().isEnabled());
        // The preset is removed again so the test leaves none behind.
        new PresetWriter().deletePreset("warm 'one'");
        List<String> names = Preset.getNames(new PresetReader().readPresets());
        assertFalse(names.contains("warm 'one'"));
    }
}
