package org.op.video.processor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.track.Trans2D;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.job.jobparts.JobParts;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** A job's enabled fixes applied to its frames, as export, player and preview take them. */
public class JobFiltersTest {

    @BeforeClass
    public static void load() {
        CvLib.loadLibrary();
    }

    @Test
    public void photoFixesAndPreviewGiveTheSameFrame() throws Exception {
        File f = File.createTempFile("photo", ".png");
        f.deleteOnExit();
        Mat src = FiltersTest.scene();
        Imgcodecs.imwrite(f.getPath(), src);
        Job job = JobFactory.getJob(f.getPath());
        JobParts p = job.getJobParts();
        p.getColor().setEnabled(true);
        p.getColor().setExposure(1);
        p.getRotateCrop().setEnabled(true);
        p.getRotateCrop().setAngle(90);
        p.getText().setEnabled(true);
        FormattedText t = new FormattedText(job, "TEXT");
        t.setFont(new Font("Arial", Font.BOLD, 40));
        t.setColorText(Color.RED);
        p.getText().add(new TextOverlay(job, t, 0, 1000));
        Image2Process img = new Image2Process(0, 0, src, job);
        Mat out = img.process();
        assertEquals(new Size(240, 320), out.size());
        assertTrue(FiltersTest.lab(out).val[0] > FiltersTest.lab(src).val[0] + 15);
        Mat textArea = out.submat(new Rect(60, 240, 120, 60));
        assertTrue(Core.minMaxLoc(channel(textArea, 2)).maxVal > 240 && Core.minMaxLoc(channel(textArea, 1)).minVal < 40);
        Mat same = new Mat();
        Core.absdiff(new Preview().getPreview(job, img, 1000, 1000), out, same);
        assertEquals(0, Core.sumElems(same).val[0], 0);
        Core.absdiff(FxCvTools.getMat(FxCvTools.getImage(out)), out, same);
        assertEquals(0, Core.sumElems(same).val[0], 0);
        Mat small = new Preview().getPreview(job, img, 100, 100);
        assertTrue(small.cols() <= 100 && small.rows() == 100);
        assertEquals(Core.mean(out).val[1], Core.mean(small).val[1], 8);
        Job pj = JobFactory.getJobDummy();
        pj.getJobParts().getEffect().setEnabled(true);
        pj.getJobParts().getEffect().setEffectName("Mono1");
        SettingsCopyChoice all = new SettingsCopyChoice();
        all.setAll(true);
        double[] px = new PresetPreview().getPresetPreview(new Preset("mono", "", pj, all), img, 1000, 1000).get(90, 90);
        assertEquals(px[0], px[2], 2);
        assertFalse(p.getEffect().isEnabled());
    }

    static Mat channel(Mat m, int c) {
        Mat r = new Mat();
        Core.extractChannel(m, r, c);
        return r;
    }

    @Test
    public void deflickerAndStabiliseVideoFrames() {
        Job job = JobFactory.getJobDummy();
        job.setOriginalSize(new Size(320, 240));
        Mat base = FiltersTest.scene();
        Random rnd = new Random(3);
        List<Mat> frames = new ArrayList<>();
        List<Trans2D> motions = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            Mat f = new Mat();
            Imgproc.warpAffine(base, f, new Trans2D(rnd.nextInt(17) - 8, rnd.nextInt(17) - 8, 0, null).getMat(), base.size(), Imgproc.INTER_LINEAR,
                    Core.BORDER_REFLECT);
            f.convertTo(f, -1, i % 2 == 0 ? 1 : 1.2, 0);
            motions.add(i == 0 ? null : Trans2D.estimate(frames.get(i - 1), f));
            frames.add(f);
        }
        job.getAnalysisData().setFrameTransList(motions);
        job.getJobParts().getFlicker().setEnabled(true);
        job.getJobParts().getShake().setEnabled(true);
        job.getJobParts().getShake().setSmoothNrFrames(1.2);
        List<Mat> out = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++)
            out.add(new Image2Process(1, i, frames.get(i), job).process());
        assertTrue(jitter(out) < jitter(frames) / 2);
        assertTrue(spread(out) < spread(frames) / 3);
    }

    static double jitter(List<Mat> l) {
        double s = 0;
        for (int i = 1; i < l.size(); i++) {
            Mat a = new Mat(), b = new Mat(), d = new Mat();
            Core.normalize(grey(l.get(i)).submat(new Rect(80, 60, 160, 120)), a, 0, 255, Core.NORM_MINMAX);
            Core.normalize(grey(l.get(i - 1)).submat(new Rect(80, 60, 160, 120)), b, 0, 255, Core.NORM_MINMAX);
            Core.absdiff(a, b, d);
            s += Core.sumElems(d).val[0];
        }
        return s;
    }

    static Mat grey(Mat m) {
        Mat g = new Mat();
        Imgproc.cvtColor(m, g, Imgproc.COLOR_BGR2GRAY);
        return g;
    }

    static double spread(List<Mat> l) {
        double min = 1e9, max = -1e9;
        for (int i = 2; i < l.size(); i++) {
            double v = Core.mean(l.get(i)).val[0];
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return max - min;
    }
}
