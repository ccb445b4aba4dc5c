/*
 * Runs the photo and video job pipeline end to end on sample files in a fixed local folder. Most
 * tests follow one path: JobFactory.getJob builds a Job from a file, the test sets job parts and
 * OutputSettings, and JobProcessor.process writes into PATH_OUT. The result is then reopened
 * through JobFactory.getJob, or loaded with OpenCV, so its size, frame rate, duration, frame count
 * or metadata can be compared with the input. Other tests cover settings copy and paste, undo and
 * redo, XML and database round trips, language bundles and camera profiles. The static block must
 * run before any test, and most tests end by printing the global counters.
 */
package np.app.fixflick.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.JobReader;
import np.app.fixflick.db.JobWriter;
import np.app.fixflick.model.JobModel;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.Counters;
import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.files.FileTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.ImageTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.tools.web.FileDownloader;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecMjpegMov;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecUncompressedAvi;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.CodecWmv;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.ExifReader;
import org.op.video.meta.SanselanWriter;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Tests share no instance state; everything they have in common is static.
 */
public class AllTests {

	/**
	 * One machine's folder set; PATH and PATH_OUT end with a separator because tests append file
	 * names to them directly.
	 */
	public static final String PATHROOT_NPR	= "E:/Data";
	public static final String PATH_NPR		= "E:/Data/Dev/_tests/images_undistort/tést/";
	public static final String PATH_OUT_NPR = "E:/Data/Dev/_tests/images_undistort/tést/out/";

	/**
	 * A second machine's folder set; only the set chosen below is read by the tests.
	 */
	public static final String PATHROOT_MAC13	= "/Users/dev";
	public static final String PATH_MAC13		= "/Users/dev/Desktop/test/";
	public static final String PATH_OUT_MAC13	= "/Users/dev/Desktop/test/out/";

	/**
	 * These three pick the active set and must be switched together, since tests read inputs from
	 * PATH and outputs from PATH_OUT. testCvImageNonAscii and testExifCopy build PATH + "out/"
	 * themselves, which equals PATH_OUT in both sets.
	 */
	public static final String PATHROOT			= PATHROOT_NPR;
	public static final String PATH				= PATH_NPR;
	public static final String PATH_OUT			= PATH_OUT_NPR;

	static {
		// Runs once when JUnit loads the class, before any test. The OpenCV native library has to
		// be loaded before any Mat or CvTools call, and FxApp is constructed here before
		// testJobUndoRedo calls FxApp.getApp.
		System.out.println("==  CvLib.loadLibrary() ==");
		CvLib.loadLibrary();
		// TESTRUN is set before FxApp is constructed, so the constructor already sees the flag.
		JavaFxApplication.TESTRUN = true;
		new FxApp(false);
		// The flag is cleared before any test calls getJob, including the calls that reopen an
		// output path a test has just rewritten.
		JobFactory.useCache = false;
	}

	/**
	 * Both the JPEG and the PNG sample must import as images with an original size of exactly 3000
	 * by 2250.
	 */
	@Test
	public void testImagesImport() throws JobCreateException {
		System.out.println("== testImagesImport ==");

		Job jpgJob = JobFactory.getJob(PATH + "gopro hero 3+ 7mp W.JPG");
		Assert.assertTrue(jpgJob.isImage());
		Assert.assertTrue(jpgJob.getOriginalSize().width == 3000 && jpgJob.getOriginalSize().height == 2250);

		Job pngJob = JobFactory.getJob(PATH + "gopro hero 3+ 7mp W.PNG");
		Assert.assertTrue(pngJob.isImage());
		Assert.assertTrue(pngJob.getOriginalSize().width == 3000 && pngJob.getOriginalSize().height == 2250);

		printCounters();
	}

	/**
	 * Encodes each sample image with every photo codec at quality 1, 50 and 100. Each output is
	 * reopened to check its size, extension and EXIF, and after the three qualities of one codec
	 * the file sizes are compared.
	 */
	@Test
	public void testImagesOutFormat() throws JobCreateException {
		System.out.println("== testImagesOutFormat ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "gopro hero 3+ 7mp W.png",
				PATH + "gopro hero 3+ 12mp W.JPG",
				PATH + "gopro hero 3+ 7mp W.tif",
				PATH + "vert01.jpg",
				PATH + "vert02.jpg",
				PATH + "gopro hero 3+ 7mp W.bmp" };

		int count = 0;
		int[] quality = { 1, 50, 100 };
		// Total number of encodes, used only for the progress line; with two photo codecs, for
		// example, 6 files give 6 × 2 × 3 = 36.
		int countq = files.length * OutputSettings.OUT_CODECS_IMG.length * quality.length;

		for (String file : files) {
			System.out.println("  *** Process: " + file);

			for (OutputCodecPhoto codec : OutputSettings.OUT_CODECS_IMG) {
				// Output byte size per quality for one file and codec. It is rebuilt for each
				// codec, so the comparison after the quality loop sees only that codec's three
				// runs.
				HashMap<Integer, Long> qualityToSize = new HashMap<Integer, Long>();

				for (int q : quality) {
					count++;

					Job job = JobFactory.getJob(file);
					job.getJobParts().getColor().setEnabled(true);
					job.getOutputSettings().setOutCodec(codec);
					job.getOutputSettings().setQuality(q);
					job.getOutputSettings().setOutputFolder(PATH_OUT);

					// The output path is fetched and any old file deleted before processing, so
					// the exists check afterwards shows that this run wrote the file.
					File outFile = new File(job.getOutputSettings().getOutputFile(false));
					outFile.delete();
					String out = outFile.getName();
					System.out.println("    *** processing: " + out + ", q=" + q + ", fmt=" + codec.getDisplayName() + ", " + count + " / " + countq);
					jobProcessor.process(job, false);
					assertTrue(outFile.exists());

					String input = job.getFileName();
					String output = job.getOutputSettings().getOutputFile(false);
					Job inputJob = JobFactory.getJob(input);
					Job outputJob = JobFactory.getJob(output);

					// Only one side has to equal the input, compared as truncated ints; an output
					// whose other side differs still passes.
					assertTrue((int)inputJob.getOriginalSize().height == (int)outputJob.getOriginalSize().height || (int)inputJob.getOriginalSize().width == (int)outputJob.getOriginalSize().width);
					// The extension is checked only for the JPG and PNG codecs; any other photo
					// codec reaches compareExifMetadata without this check.
					if (job.getOutputSettings().getOutCodec() instanceof CodecJpg)
						assertEquals(FileTools.getExtension(output), "jpg");
					else if (job.getOutputSettings().getOutCodec() instanceof CodecPng)
						assertEquals(FileTools.getExtension(output), "png");

					compareExifMetadata(new File(input), new File(output));

					// Size in bytes is stored under the quality key; the else branch below then
					// needs, for example, 120000 < 400000 < 900000 for qualities 1, 50 and 100.
					qualityToSize.put(q, outFile.length());

					System.gc();
				}

				if (codec instanceof CodecPng) {
					// PNG output size does not depend on the quality setting
					assertEquals((long)qualityToSize.get(quality[0]), (long)qualityToSize.get(quality[1]));
					assertEquals((long)qualityToSize.get(quality[1]), (long)qualityToSize.get(quality[2]));
				}
				else {
					// Every photo codec other than PNG must give strictly larger files as quality
					// rises; equal sizes at two qualities fail the test.
					assertTrue(qualityToSize.get(quality[0]) < qualityToSize.get(quality[1]));
					assertTrue(qualityToSize.get(quality[1]) < qualityToSize.get(quality[2]));
				}
			}
		}

		printCounters();
	}

	/**
	 * Fits each sample image into every box in fitSizes as a quality-100 JPEG. The result must
	 * fill the box on one side, stay within it on the other and keep the input's aspect ratio.
	 */
	@Test
	public void testImagesOutSize() throws JobCreateException {
		System.out.println("== testImagesOutSize ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "vert01.jpg",
				PATH + "vert02.jpg",
				PATH + "gopro hero 3+ 12mp W.JPG",
				PATH + "05 20131018-0163 adobergb.jpg",
				PATH + "05 20131018-0163 CMYK.jpg",
				PATH + "05 20131018-0163 prophoto.jpg",
				PATH + "05 20131018-0163 Kopie.jpg" };

		int count = 0;
		// 7 files × 7 boxes = 49 runs for the progress line.
		int countq = files.length * fitSizes.length;

		for (String file : files) {
			System.out.println("  Process: " + file);
			for (Size fit : fitSizes) {
				count++;

				Job job = JobFactory.getJob(file);
				job.getOutputSettings().setOutSize(fit);
				job.getOutputSettings().setOutCodec(new CodecJpg());
				job.getOutputSettings().setQuality(100);
				job.getOutputSettings().setOutputFolder(PATH_OUT);

				File outFile = new File(job.getOutputSettings().getOutputFile(false));
				outFile.delete();
				String out = outFile.getName();
				System.out.println("    processing: " + out + ", fit in: " + fit + ", " + count + " / " + countq);
				jobProcessor.process(job, false);
				assertTrue(outFile.exists());

				// The output is decoded with OpenCV rather than through JobFactory, so the size
				// checked is the decoded pixel size.
				Mat img = CvTools.loadImage(outFile.getAbsolutePath());
				System.out.println("      size is: " + img.size());

				// The check uses the codec-fixed box returned here rather than the raw fit, so any
				// difference between the two does not fail the test.
				Size sizeReally = job.getOutputSettings().getOutSizeFixedForCodec();
				// Example: with a box of 2500 × 100 and a landscape input, the height must equal
				// 100 and the width be at most 2500. The || lets either side be the one that fills
				// the box.
				assertTrue((img.width() == (int)sizeReally.width && img.height() <= (int)sizeReally.height) || (img.height() == (int)sizeReally.height && img.width() <= (int)sizeReally.width));

				double aspectOrig = job.getOriginalSize().width / job.getOriginalSize().height;
				// Mat.width and Mat.height return ints, so the height is cast to avoid integer
				// division; 1280 / 720 would give 1 instead of 1.78.
				double aspectOut = img.width() / (double)img.height();

				System.out.println("      aspect orig: " + StringTools.toString(aspectOrig, 2) + ", aspect out: " + StringTools.toString(aspectOut, 2));
				// A tolerance this wide matters for the tiny boxes: a 4:3 image fitted to width 13
				// gets a height of 9 or 10, a ratio of 1.44 or 1.30 against 1.33.
				assertEquals(aspectOrig, aspectOut, 0.12);

				// Renaming keeps each result under a name built from the source size and the box,
				// since the next run deletes the default output name before processing.
				outFile.renameTo(new File(PATH_OUT + "testImagesOutSize from " + job.getOriginalSize().toString() + " to " + fit + ".jpg"));

				System.gc();
			}
		}

		printCounters();
	}

	/**
	 * Same fit checks for videos, encoded with CodecH264Mp4 at quality 50, with looser bounds: up
	 * to 8 pixels beyond the box and an aspect tolerance of 0.8.
	 */
	@Test
	public void testVideosOutSize() throws JobCreateException {
		System.out.println("== testVideosOutSize ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "gopro hero 3+ black 1920x1080 48fps W.mp4",
				PATH + "vert03.mp4",
				PATH + "2007_1104FrieWolfPhil010658.AVI"};

		int count = 0;
		// 3 files × 7 boxes = 21 runs for the progress line.
		int countq = files.length * fitSizes.length;

		for (String file : files) {
			System.out.println("  Process: " + file);

			for (Size fit : fitSizes) {
				count++;

				Job job = JobFactory.getJob(file);
				OutputSettings os = job.getOutputSettings();
				os.setOutSize(fit);
				os.setOutCodec(new CodecH264Mp4());
				os.setQuality(50);
				os.setOutputFolder(PATH_OUT);

				File outFile = new File(os.getOutputFile(true));
				outFile.delete();
				String out = outFile.getName();
				System.out.println("    processing: " + out + ", " + (int)fit.width + "x" + (int)fit.height +  ", " + count + " / " + countq);
				jobProcessor.process(job, false);
				assertTrue(outFile.exists());

				Job outJob = JobFactory.getJob(outFile.getAbsolutePath());
				System.out.println("      is: " + outJob.getOriginalSize().toString() + ", expected fit in: " + (int)fit.width + "x" + (int)fit.height);
				// Passes when at least one side exceeds the box by no more than 8 pixels, and a
				// side smaller than the box always meets its half. Example: box 139 × 251 and an
				// output of 140 × 79 pass through the width, since 140 - 139 = 1 ≤ 8.
				assertTrue(outJob.getOriginalSize().width - fit.width <= 8 || outJob.getOriginalSize().height - fit.height <= 8);
				double aspectOrig = job.getOriginalSize().width / job.getOriginalSize().height;
				double aspectOut = outJob.getOriginalSize().width / outJob.getOriginalSize().height;
				System.out.println("      aspect orig: " + StringTools.toString(aspectOrig, 2) + ", aspect out: " + StringTools.toString(aspectOut, 2));
				// Ratios of 1.78 in and 1.33 out differ by 0.45 and pass under this tolerance.
				assertEquals(aspectOrig, aspectOut, 0.8);

				// The kept name holds both sizes as whole pixels, so each box's result survives
				// the next run's delete.
				outFile.renameTo(new File(PATH_OUT + "testVideosOutSize from " + job.getOriginalSize().toString() + " to " + (int)fit.width + "x" + (int)fit.height + ".mp4"));

				System.gc();
			}
		}

		printCounters();
	}

	/**
	 * Runs each video through a speed change and an output frame rate at 480 × 360. The output
	 * must report the requested fps within 0.1 and a duration near the input duration divided by
	 * the speed.
	 */
	@Test
	public void testVideosOutSpeed() throws JobCreateException {
		System.out.println("== testVideosOutSize ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "gopro hero 3+ black 1920x1080 48fps W.mp4",
				PATH + "vert03.mp4",
				PATH + "2007_1104FrieWolfPhil010658.AVI"};

		// Speeds above 1 shorten the expected duration and speeds below 1 lengthen it: on a 20000
		// ms clip, 10.0 expects 2000 ms and 0.5 expects 40000 ms.
		double[] speeds = { 10.0, 0.5, 1.0, 2.0 };
		double[] outFpss = { 1, 25, 100 };

		int count = 0;

		OutputCodecVideo[] codecs = { new CodecH264Mp4(), new CodecUncompressedAvi(), new CodecMjpegMov() };
		// 3 files × 4 speeds × 3 frame rates × 3 codecs = 108 for the progress line.
		int countq = files.length * speeds.length * outFpss.length * codecs.length;
		int[] qualities99 = { 50 };

		for (String file : files) {
			System.out.println("  Process: " + file);

			for (OutputCodecVideo codec : codecs) {
				for (int quality : qualities99) {
					// Uncompressed AVI runs only at quality 100; with qualities99 holding just 50,
					// it is skipped for every file.
					if (codec instanceof CodecUncompressedAvi && quality != 100) {
						System.out.println("    skipping: " + codec + "+" + quality);
						continue;
					}
					for (double outFps : outFpss) {
						for (double speed : speeds) {
							count++;

							Job job = JobFactory.getJob(file);
							double originalFps = job.getFps();

							OutputSettings os = job.getOutputSettings();
							os.setOutCodec(codec);
							os.setOutSize(480, 360);
							os.setQuality(quality);
							// The input length is read before the speed part is set, so the
							// expected duration below is the input length divided by speed.
							double originalLength = job.getVideoInfo().getDuration();

							job.getJobParts().getSpeed().setEnabled(true);
							job.getJobParts().getSpeed().setSpeed(speed);
							os.setOutFps(outFps);
							os.setOutputFolder(PATH_OUT);

							File outFile = new File(os.getOutputFile(false));
							outFile.delete();

							System.out.println("    *** processing: " + originalFps + "fps -> " + codec + ", " + quality + ", speed=" + speed + ", " + outFps + "fps, " + count + " / " + countq);
							jobProcessor.process(job, false);
							assertTrue(outFile.exists());

							Job outJob = JobFactory.getJob(outFile.getAbsolutePath());
							double outFpsActual = outJob.getFps();
							double outDurationActual = outJob.getVideoInfo().getDuration();

							double expectedFps = outFps;
							System.out.println("      *** FPS is: " + outFpsActual + "fps, expected: " + expectedFps);
							System.out.println("      *** Duration is: " + outDurationActual + "ms, expected: " + (originalLength / speed));
							// The measured fps must be within 0.1 of the requested rate, whatever
							// the source rate; a 48 fps source with outFps 25 must come out
							// between 24.9 and 25.1.
							assertEquals(outFpsActual, expectedFps, 0.1);
							// Duration may be off by up to 1000 ms. At speed 10.0 a 20000 ms input
							// expects 2000 ms, so anything from 1000 to 3000 ms passes.
							assertEquals(originalLength / speed, outDurationActual, 1000);

							String ext = FileTools.getExtension(outFile.getAbsolutePath());

							// getExtension keeps the extension the codec actually wrote, so AVI
							// and MOV results are renamed with their own suffix.
							outFile.renameTo(new File(PATH_OUT + "testVideosOutSpeed " + quality + " speed x" + StringTools.toString(speed, 2) + " from " + (int)originalFps + "fps to " + (int)expectedFps + "fps." + ext));

							System.gc();
						}
					}
				}
			}
		}

		printCounters();
	}

	/**
	 * Encodes each video with every video codec at qualities 1, 50 and 100. The output must match
	 * the input in kind and exact size, with duration within 100, fps within 0.1 and the same
	 * audio channel count.
	 */
	public void testVideosOutFormat() throws JobCreateException {
		System.out.println("== testVideosOutFormat ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "vert03.mp4",
				PATH + "gopro hero 3+ black 848x480 240fps W.mp4",
				PATH + "gopro hero 3+ black 4096x2160 12fps W.mp4",
				PATH + "gopro hero 3+ black 1280x720 100fps W.mp4",
				PATH + "gopro hero 3+ black 1920x1080 60fps W.mp4" };

		int count = 0;
		int[] quality = { 1, 50, 100 };
		// 5 files × video codec count × 3 qualities, used only for the progress line.
		int countq = files.length * OutputSettings.OUT_CODECS_VID.length * quality.length;

		for (String file : files) {
			System.out.println("  Process: " + file);

			for (OutputCodecVideo codec : OutputSettings.OUT_CODECS_VID) {
				HashMap<Integer, Long> qualityToSize = new HashMap<Integer, Long>();

				for (int q : quality) {
					count++;

					Job job = JobFactory.getJob(file);
					job.getOutputSettings().setOutCodec(codec);
					job.getOutputSettings().setQuality(q);
					job.getOutputSettings().setOutputFolder(PATH_OUT);

					File outFile = new File(job.getOutputSettings().getOutputFile(false));

					String out = outFile.getName();
					System.out.println("    processing: " + out + ", " + q + ", " + codec + ", " + count + " / " + countq);
					outFile.delete();
					jobProcessor.process(job, false);
					assertTrue(outFile.exists());

					Job inputJob, outputJob;
					String input, output;
					input = job.getFileName();
					output = job.getOutputSettings().getOutputFile(false);

					// Extensions are lowercased so that the WMV test below also matches an
					// upper-case suffix.
					String inputExt = FileTools.getExtension(input).toLowerCase();
					String outputExt = FileTools.getExtension(output).toLowerCase();

					inputJob = JobFactory.getJob(input);
					outputJob = JobFactory.getJob(output);

					assertTrue(inputJob.isImage() == outputJob.isImage());
					assertTrue(inputJob.getOriginalSize().width == outputJob.getOriginalSize().width && inputJob.getOriginalSize().height == outputJob.getOriginalSize().height);

					// Durations from the input and output video info may differ by at most 100.
					assertEquals(inputJob.getVideoInfo().getDuration(), outputJob.getVideoInfo().getDuration(), 100);

					double inputFps = inputJob.getFps();
					double outputFps = outputJob.getFps();
					// The fps check is waived when WMV is on either side and either rate is
					// exactly 33 or at least 101. A 240 fps input encoded to WMV is only logged,
					// while 60 fps to WMV must match within 0.1.
					if ((outputExt.equals("wmv") || inputExt.equals("wmv")) && (inputFps == 33 || outputFps == 33 || (inputFps >= 101) || (outputFps >= 101)))
						System.out.println("      Ignoring fps check for: " + new File(input).getName() + " (" + inputExt + "-in=" + (int)inputFps + ", " + outputExt + "-out=" + (int)outputFps + ")");
					else
						assertEquals(inputFps, outputFps, 0.1);

					// Channel counts are compared only when audio was kept and the input has an
					// audio stream; an input without audio skips the check.
					if (!job.getOutputSettings().isRemoveAudio() && inputJob.getVideoInfo().getAudio() != null)
						assertEquals(inputJob.getVideoInfo().getAudio().getChannels(), outputJob.getVideoInfo().getAudio().getChannels());

					qualityToSize.put(q, outFile.length());

					// The output is deleted as soon as its size is recorded, so this test keeps no
					// files.
					outFile.delete();

					System.gc();
				}

				// Uncompressed AVI must give identical sizes at all three qualities; every other
				// codec must grow strictly from quality 1 to 50 to 100.
				if (codec instanceof CodecUncompressedAvi) {
					assertEquals((long)qualityToSize.get(quality[0]), (long)qualityToSize.get(quality[1]));
					assertEquals((long)qualityToSize.get(quality[1]), (long)qualityToSize.get(quality[2]));
				}
				else {
					assertTrue(qualityToSize.get(quality[0]) < qualityToSize.get(quality[1]));
					assertTrue(qualityToSize.get(quality[1]) < qualityToSize.get(quality[2]));
				}
			}
		}

		printCounters();
	}

	/**
	 * Builds three cut sections with their own speeds on each video. For every codec, output rate
	 * and export mode it checks the frame count and fps of the joined output, or of each section
	 * exported on its own.
	 */
	@Test
	public void testVideosCutSections() throws JobCreateException {
		System.out.println("== testVideosCutSections ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = { PATH + "vert03.mp4", PATH + "velmira.mp4" };
		double[] speeds = { 1.0, 0.5 };
		double[] fpss = { 60, 25 };
		boolean[] indiv = { true, false };
		boolean[] interlaced = { false };

		// Each codec object is shared by every run that uses it; its quality is set once to 50 at
		// the top of its loop.
		OutputCodecVideo[] codecs99 = { new CodecMjpegMov(), new CodecWmv(), new CodecH264Mp4(), new CodecWebm(), new CodecOgg() };

		int count = 0;
		// 5 codecs × 2 files × 2 speeds × 2 rates × 2 modes × 1 = 80 runs for the progress line.
		int countq = files.length * speeds.length * fpss.length * indiv.length * interlaced.length * codecs99.length;

		Job jobMix;
		CutSection cs1, cs2, cs3;
		int[] expectedPiecesCount;

		for (OutputCodecVideo codec99 : codecs99) {
			codec99.setQuality(50);

			for (String file : files) {
				for (double speed : speeds) {
					for (double fps : fpss) {

						for (boolean individually : indiv) {
							for (boolean deinterlace : interlaced) {
								count++;

								System.out.println("\n\n\n******************");
								System.out.println("*** Process: " + file + ", codec=" + codec99.getDisplayName() + ", s=" + speed + ", fps=" + fps + ", indiv=" + individually + ", deint=" + deinterlace + " (" + count + "/" + countq + ")");
								System.out.println("******************\n\n");

								Job job = JobFactory.getJob(file);
								double originalFps = job.getFps();
								// A non-positive entry in fpss would fall back to the source rate;
								// both entries here are positive, so the output rate is always 60
								// or 25.
								double outFpsActual = fps > 0 ? fps : originalFps;

								OutputSettings os = job.getOutputSettings();
								os.setOutCodec(codec99);
								job.getJobParts().getSpeed().setEnabled(true);
								os.setOutFps(outFpsActual);
								os.setOutputFolder(PATH_OUT);
								job.setInterlaced(deinterlace);

								// cs1 below gets 0.33, cs2 gets 1.0 and cs3 gets 1.5.
								double totalNormal = 1.5;
								double totalSlow = 1.0;
								double totalFast = 0.33;

								jobMix = job;
								// A new job already carries a cut section (testRotate edits
								// get(0)), so the list is cleared and only the three sections
								// below reach the output.
								jobMix.getCutSections().clear();
								cs1 = new CutSection(jobMix);
								cs1.setStartFrame(0);
								cs1.setEndFrame(20);
								cs1.getJobParts().getSpeed().setEnabled(true);
								cs1.getJobParts().getSpeed().setSpeed(totalFast);
								jobMix.getCutSections().add(cs1);

								cs2 = new CutSection(jobMix);
								cs2.setStartFrame(30);
								cs2.setEndFrame(50);
								cs2.getJobParts().getSpeed().setEnabled(true);
								cs2.getJobParts().getSpeed().setSpeed(totalSlow);
								jobMix.getCutSections().add(cs2);

								cs3 = new CutSection(jobMix);
								cs3.setStartFrame(80);
								cs3.setEndFrame(111);
								cs3.getJobParts().getSpeed().setEnabled(true);
								cs3.getJobParts().getSpeed().setSpeed(totalNormal);
								jobMix.getCutSections().add(cs3);

								// Expected frames per section are getDurationMs(true) × output fps
								// / 1000, truncated to int; 2000 ms at 25 fps gives 50 frames, and
								// 1999 ms gives 49.
								int framesCount1 = (int)(cs1.getDurationMs(true) * jobMix.getOutputSettings().getOutFps() / 1000);
								int framesCount2 = (int)(cs2.getDurationMs(true) * jobMix.getOutputSettings().getOutFps() / 1000);
								int framesCount3 = (int)(cs3.getDurationMs(true) * jobMix.getOutputSettings().getOutFps() / 1000);
								// Index 0 holds the total for the joined export and indexes 1 to 3
								// the per-section counts, matching jobNum, which starts at 1.
								expectedPiecesCount = new int[] { framesCount1 + framesCount2 + framesCount3, framesCount1, framesCount2, framesCount3 };
								// The export mode is set after the expected counts are computed
								// and before the job is wrapped in a JobModel, so getJobsMap sees
								// it.
								os.setCutSectionsExportIndividually(individually);

								JobModel jobModel = new JobModel(job);
								ArrayList<JobModel> jobModels = new ArrayList<JobModel>();
								jobModels.add(jobModel);
								// getJobsMap turns the single model into the jobs to encode. The
								// loop below expects one job when sections are joined, and one per
								// section in section order when they are exported individually.
								HashMap<JobModel, List<JobModel>> map = JobModel.getJobsMap(jobModels);

								int jobNum = 1;
								for (JobModel jobFinal : map.get(jobModel)) {
									Job jobMixFinal = jobFinal.getJob();
									// The output folder is set on every job from the map, not only
									// on the source job.
									jobMixFinal.getOutputSettings().setOutputFolder(PATH_OUT);

									File outFile = new File(jobMixFinal.getOutputSettings().getOutputFile(true));
									outFile.delete();

									System.out.println("    *** processing: " + originalFps + "fps, " + "speed=" + speed + ", csind = " + individually + ", " + "interlaced = " + deinterlace + ", " + count + " / " + countq);
									jobProcessor.process(jobMixFinal, false);
									assertTrue(outFile.exists());

									Job jobMixOut = JobFactory.getJob(outFile.getAbsolutePath());
									int outFrameCount = jobMixOut.getFramesCount();
									double outFpsActual2 = jobMixOut.getFps();

									if (!individually) {
										System.out.println("     *** is: " + outFpsActual2 + "fps, expected: " + outFpsActual + "; has " + outFrameCount + " frames, expected: " + expectedPiecesCount[0]);
										// The frame count may miss by less than one second's worth
										// of frames; at 25 fps a joined expectation of 120 accepts
										// 96 to 144.
										assertTrue(Math.abs(outFrameCount - expectedPiecesCount[0]) < outFpsActual);
									}
									else {
										System.out.println("     *** is: " + outFpsActual2 + "fps, expected: " + outFpsActual + "; has " + outFrameCount + " frames, expected: " + expectedPiecesCount[jobNum]);
										assertTrue(Math.abs(outFrameCount - expectedPiecesCount[jobNum]) < outFpsActual);
									}

									// Each output, joined or per section, must carry the requested
									// rate within 0.1.
									assertEquals(outFpsActual, outFpsActual2, 0.1);

									String ext = FileTools.getExtension(outFile.getAbsolutePath());
									outFile.renameTo(new File(PATH_OUT + "testVideosCutSections " + " from " + (int)originalFps + "fps to " + (int)outFpsActual + "fps,indiv-" + individually + ",deint-" + deinterlace + "." + ext));

									System.gc();

									jobNum++;
								}
							}
						}

					}
				}
			}

		}
		printCounters();
	}



	/**
	 * Prints the frame rate JobFactory reports for files from many sources; nothing is asserted,
	 * so only an exception thrown while importing fails the test.
	 */
	@Test
	public void testVideoFpsTbr() throws JobCreateException {
		System.out.println("== testVideoFpsTbr ==");

		new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "yvidEP3_night_hd_normal00025.MTS",
				PATH + "yvidEP3_night_hd_P7071845.AVI",
				PATH + "yvidEP3_night_fullhd_normal_00023.MTS",
				PATH + "gopro hero 3+ black 848x480 240fps W.mp4",
				PATH + "gopro hero 3+ black 4096x2160 12fps W.mp4",
				PATH + "gopro hero 3+ black 1280x720 100fps W.mp4",
				PATH + "gopro hero 3+ black 1920x1080 60fps W.mp4",
				PATH + "gopro hero 3+ black 1920x1440 48fps W.mp4",
				PATH + "gopro hero 3+ black 1920x1080 24fps W noaudio.mov",
				PATH + "gopro hero 3+ black 1920x1080 24fps W.mov",
				PATH + "gopro hero 3+ black 1920x1080 24fps W.avi",
				PATH + "gopro hero 3+ black 1920x1080 24fps W.wmv",
				PATH + "velmira.mp4",
				PATH + "02 harlon.mts" };

		for (String file : files) {
			Job job = JobFactory.getJob(file);
			System.out.println("   **** FPS: " + StringTools.toString(job.getFps(), 2));
		}

		printCounters();
	}

	/**
	 * Serializes a job's settings to XML and parses the text back into the same job; the test
	 * fails only if one of the calls throws.
	 */
	@Test
	public void testJobXml() throws JobCreateException {
		System.out.println("== testJobXml ==");

		String file = PATH + "04 eistobel_01_HD.mov";

		Job job = JobFactory.getJob(file);

		JobXml jobXml = new JobXml();
		String xml = jobXml.getXml(job);
		System.out.println(xml);
		jobXml.parseXml(job, xml, false);

		printCounters();
	}

	/**
	 * Writes a job's settings through JobWriter and reads them back onto the same job through
	 * JobReader; nothing is compared.
	 */
	@Test
	public void testJobDb() throws JobCreateException {
		System.out.println("== testJobDb ==");

		String file = PATH + "04 eistobel_01_HD.mov";

		Job job = JobFactory.getJob(file);

		JobWriter jobWriter = new JobWriter();
		jobWriter.writeSettings(job);

		JobReader jobReader = new JobReader();
		jobReader.readSettings(job);

		printCounters();
	}

	/**
	 * Exercises the shared settings clipboard between two videos and two images. Copying with
	 * nothing chosen must leave the target unchanged, copying everything must make the target
	 * match, and an image target keeps a photo codec. Timestamped copies of the samples are used
	 * and deleted in the finally block.
	 */
	@Test
	public void testJobCopyPaste() throws IOException {

		String color04_normall = PATH + "04 eistobel_01_HD.mov";
		// The current time in the name keeps each run's copy apart from the sample and from files
		// left by earlier runs.
		String color04_test = PATH + "_junit 04 eistobel_01_HD" + System.currentTimeMillis() + ".mov";

		String fisheye02_normal = PATH + "02 harlon.mts";
		String fisheye02_test = PATH + "_junit 02 harlon" + System.currentTimeMillis() + ".mts";

		String filternull_normal = PATH + "gopro hero 3+ 7mp M.JPG";
		String filternull_test = PATH + "_junit gopro hero 3+ 7mp M" + System.currentTimeMillis() + ".JPG";

		String colornull_normal = PATH + "gopro hero 3+ 7mp W.PNG";
		String colornull_test = PATH + "_junit gopro hero 3+ 7mp W" + System.currentTimeMillis() + ".PNG";

		File colornormalAFile = new File(color04_normall);
		File colortestAFile = new File(color04_test);
		FileTools.copyFile(colornormalAFile, colortestAFile);

		File colornormalBFile = new File(fisheye02_normal);
		File colortestBFile = new File(fisheye02_test);
		FileTools.copyFile(colornormalBFile, colortestBFile);

		File filternullFile = new File(filternull_normal);
		File colornullFile = new File(colornull_normal);
		File filternullFileDest = new File(filternull_test);
		File colornullFileDest = new File(colornull_test);
		FileTools.copyFile(filternullFile, filternullFileDest);
		FileTools.copyFile(colornullFile, colornullFileDest);

		try {
			Job jobColorA = JobFactory.getJob(color04_test);
			Job jobColorB = JobFactory.getJob(fisheye02_test);
			Job jobColorNull1 = JobFactory.getJob(filternull_test);
			Job jobColorNull2 = JobFactory.getJob(colornull_test);

			// copy from A to B

			SettingsClipboard clipboard = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);

			// A gets a non-default value in every part checked below, so a paste that skips a part
			// shows up as a mismatch.
			jobColorA.getJobParts().getColor().setEnabled(true);
			jobColorA.getJobParts().getColor().setSaturation(0.15);
			jobColorA.getJobParts().getColor().setTemp(20);
			jobColorA.getJobParts().getColor().setTint(-10);
			jobColorA.getJobParts().getColor().setLevels(0.1, 0.2, 0.3);

			jobColorA.getJobParts().getFisheye().setEnabled(true);
			jobColorA.getJobParts().getFisheye().setStrength(2.5);

			jobColorA.getJobParts().getNoise().setEnabled(true);
			jobColorA.getJobParts().getNoise().setStrength(2.5);

			jobColorA.getJobParts().getRotateCrop().setEnabled(true);
			jobColorA.getJobParts().getRotateCrop().setAngle(1.12);
			jobColorA.getJobParts().getRotateCrop().setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));

			jobColorA.getJobParts().getShake().setEnabled(true);
			jobColorA.getJobParts().getShake().setSensitivity(1.9);
			jobColorA.getJobParts().getShake().setSmoothNrFrames(2.2);

			jobColorA.getJobParts().getSharpen().setEnabled(true);
			jobColorA.getJobParts().getSharpen().setStrength(5.5);

			jobColorA.getJobParts().getEffect().setEnabled(true);
			jobColorA.getJobParts().getEffect().setEffectName("Mono1");

			jobColorA.getJobParts().getFlicker().setEnabled(true);
			jobColorA.getJobParts().getFlicker().setThreshold(33);
			jobColorA.getJobParts().getFlicker().setWindow(6);

			jobColorA.getOutputSettings().setOutCodec(new CodecUncompressedAvi());
			// On B this size reads back as 999 × 561 after the paste, which is what the checks
			// below expect.
			jobColorA.getOutputSettings().setOutSize(999, 777);
			jobColorA.getOutputSettings().setQuality(1);
			jobColorA.getOutputSettings().setRemoveAudio(true);
			jobColorA.setInterlaced(true);

			SettingsCopyChoice choice = new SettingsCopyChoice();
			// With no group chosen, the paste must leave B's color, fisheye and noise parts
			// disabled.
			choice.setAll(false);
			clipboard.copySettings(jobColorA, choice);
			clipboard.pasteSettings(jobColorB);

			assertFalse(jobColorB.getJobParts().getColor().isEnabled());
			assertFalse(jobColorB.getJobParts().getFisheye().isEnabled());
			assertFalse(jobColorB.getJobParts().getNoise().isEnabled());

			choice.setAll(true);
			// Every paste in this test follows a copy made with the choice it is meant to apply.
			clipboard.copySettings(jobColorA, choice);
			clipboard.pasteSettings(jobColorB);

			// color
			assertTrue(jobColorB.getJobParts().getColor().isEnabled() == jobColorA.getJobParts().getColor().isEnabled());
			assertTrue(jobColorB.getJobParts().getColor().getSaturation() == jobColorA.getJobParts().getColor().getSaturation());
			assertTrue(jobColorB.getJobParts().getColor().getExposure() == jobColorA.getJobParts().getColor().getExposure());
			assertTrue(jobColorB.getJobParts().getColor().getTemp() == jobColorA.getJobParts().getColor().getTemp());
			assertTrue(jobColorB.getJobParts().getColor().getTint() == jobColorA.getJobParts().getColor().getTint());
			assertTrue(jobColorB.getJobParts().getColor().getLevelsLow() == jobColorA.getJobParts().getColor().getLevelsLow());
			assertTrue(jobColorB.getJobParts().getColor().getLevelsMid() == jobColorA.getJobParts().getColor().getLevelsMid());
			assertTrue(jobColorB.getJobParts().getColor().getLevelsHigh() == jobColorA.getJobParts().getColor().getLevelsHigh());

			// fisheye
			assertTrue(jobColorB.getJobParts().getFisheye().isEnabled() == jobColorA.getJobParts().getFisheye().isEnabled());
			assertTrue(jobColorB.getJobParts().getFisheye().getStrength() == jobColorA.getJobParts().getFisheye().getStrength());

			// noise
			assertTrue(jobColorB.getJobParts().getNoise().isEnabled() == jobColorA.getJobParts().getNoise().isEnabled());
			assertTrue(jobColorB.getJobParts().getNoise().getStrength() == jobColorA.getJobParts().getNoise().getStrength());

			// rotate crop
			assertTrue(jobColorB.getJobParts().getRotateCrop().isEnabled() == jobColorA.getJobParts().getRotateCrop().isEnabled());
			assertTrue(jobColorB.getJobParts().getRotateCrop().getAngle() == jobColorA.getJobParts().getRotateCrop().getAngle());
			assertTrue(jobColorB.getJobParts().getRotateCrop().getCropRect().equals(jobColorA.getJobParts().getRotateCrop().getCropRect()));

			// shake
			assertTrue(jobColorB.getJobParts().getShake().isEnabled() == jobColorA.getJobParts().getShake().isEnabled());
			assertTrue(jobColorB.getJobParts().getShake().getSensitivity() == jobColorA.getJobParts().getShake().getSensitivity());
			assertTrue(jobColorB.getJobParts().getShake().getSmoothNrFrames() == jobColorA.getJobParts().getShake().getSmoothNrFrames());

			// sharpen
			assertTrue(jobColorB.getJobParts().getSharpen().isEnabled() == jobColorA.getJobParts().getSharpen().isEnabled());
			assertTrue(jobColorB.getJobParts().getSharpen().getStrength() == jobColorA.getJobParts().getSharpen().getStrength());

			// effect
			assertTrue(jobColorB.getJobParts().getEffect().isEnabled() == jobColorA.getJobParts().getEffect().isEnabled());
			assertTrue(jobColorB.getJobParts().getEffect().getEffectName().equals(jobColorA.getJobParts().getEffect().getEffectName()));

			// flicker
			assertTrue(jobColorB.getJobParts().getFlicker().isEnabled() == jobColorA.getJobParts().getFlicker().isEnabled());
			assertTrue(jobColorB.getJobParts().getFlicker().getWindow() == jobColorA.getJobParts().getFlicker().getWindow());
			assertTrue(jobColorB.getJobParts().getFlicker().getThreshold() == jobColorA.getJobParts().getFlicker().getThreshold());

			// outsettings
			assertTrue(jobColorB.getOutputSettings().getOutWidth() == 999);
			// The height is expected to be 561, not the 777 set on A, while the width stays 999.
			assertTrue(jobColorB.getOutputSettings().getOutHeight() == 561);
			assertTrue(jobColorB.getOutputSettings().getQuality() == 1);
			assertTrue(jobColorB.getOutputSettings().getOutCodec() instanceof CodecUncompressedAvi);

			assertTrue(jobColorB.getOutputSettings().isRemoveAudio());

			// copy nothing from null1 to B

			choice.setAll(false);
			// Copying from the untouched image with nothing chosen must leave every part of B as
			// the full paste set it.
			clipboard.copySettings(jobColorNull1, choice);
			clipboard.pasteSettings(jobColorB);

			assertTrue(jobColorB.getJobParts().getColor().isEnabled());
			assertTrue(jobColorB.getJobParts().getFisheye().isEnabled());
			assertTrue(jobColorB.getJobParts().getNoise().isEnabled());
			assertTrue(jobColorB.getJobParts().getRotateCrop().isEnabled());
			assertTrue(jobColorB.getJobParts().getShake().isEnabled());
			assertTrue(jobColorB.getJobParts().getSharpen().isEnabled());

			assertTrue(jobColorB.getJobParts().getEffect().isEnabled() == jobColorA.getJobParts().getEffect().isEnabled());
			assertTrue(jobColorB.getJobParts().getEffect().getEffectName().equals(jobColorA.getJobParts().getEffect().getEffectName()));


			// flicker
			assertTrue(jobColorB.getJobParts().getFlicker().isEnabled() == jobColorA.getJobParts().getFlicker().isEnabled());
			assertTrue(jobColorB.getJobParts().getFlicker().getWindow() == jobColorA.getJobParts().getFlicker().getWindow());
			assertTrue(jobColorB.getJobParts().getFlicker().getThreshold() == jobColorA.getJobParts().getFlicker().getThreshold());

			assertTrue(jobColorB.getOutputSettings().getOutWidth() == 999);
			assertTrue(jobColorB.getOutputSettings().getOutHeight() == 561);
			assertTrue(jobColorB.getOutputSettings().getQuality() == 1);
			assertTrue(jobColorB.getOutputSettings().getOutCodec() instanceof CodecUncompressedAvi);

			assertTrue(jobColorB.getOutputSettings().isRemoveAudio());

			// copy everything from B to null1

			choice.setAll(true);
			// Everything is copied from B onto an image job. The checks below expect matching
			// parts, except that the crop height must differ from B's and the codec must be a
			// photo codec rather than uncompressed AVI.
			clipboard.copySettings(jobColorB, choice);
			clipboard.pasteSettings(jobColorNull1);

			// color
			assertTrue(jobColorNull1.getJobParts().getColor().isEnabled() == jobColorB.getJobParts().getColor().isEnabled());
			assertTrue(jobColorNull1.getJobParts().getColor().getSaturation() == jobColorB.getJobParts().getColor().getSaturation());
			assertTrue(jobColorNull1.getJobParts().getColor().getTemp() == jobColorB.getJobParts().getColor().getTemp());
			assertTrue(jobColorNull1.getJobParts().getColor().getTint() == jobColorB.getJobParts().getColor().getTint());
			assertTrue(jobColorNull1.getJobParts().getColor().getLevelsLow() == jobColorB.getJobParts().getColor().getLevelsLow());
			assertTrue(jobColorNull1.getJobParts().getColor().getLevelsMid() == jobColorB.getJobParts().getColor().getLevelsMid());
			assertTrue(jobColorNull1.getJobParts().getColor().getLevelsHigh() == jobColorB.getJobParts().getColor().getLevelsHigh());

			// fisheye
			assertTrue(jobColorNull1.getJobParts().getFisheye().isEnabled() == jobColorB.getJobParts().getFisheye().isEnabled());
			assertTrue(jobColorNull1.getJobParts().getFisheye().getStrength() == jobColorB.getJobParts().getFisheye().getStrength());

			// noise
			assertTrue(jobColorNull1.getJobParts().getNoise().isEnabled());
			assertTrue(jobColorNull1.getJobParts().getNoise().getStrength() == jobColorB.getJobParts().getNoise().getStrength());

			// rotate crop
			assertTrue(jobColorNull1.getJobParts().getRotateCrop().isEnabled() == jobColorB.getJobParts().getRotateCrop().isEnabled());
			assertTrue(jobColorNull1.getJobParts().getRotateCrop().getAngle() == jobColorB.getJobParts().getRotateCrop().getAngle());
			Rectangle4d cropRectNull1 = jobColorNull1.getJobParts().getRotateCrop().getCropRect();
			Rectangle4d cropRectB = jobColorB.getJobParts().getRotateCrop().getCropRect();
			// x, y and width must equal B's while the height must differ; equal heights fail this
			// check.
			assertTrue(cropRectNull1.w == cropRectB.w && cropRectNull1.x == cropRectB.x && cropRectNull1.y == cropRectB.y && cropRectNull1.h != cropRectB.h);

			// shake
			assertTrue(jobColorNull1.getJobParts().getShake().isEnabled() == jobColorB.getJobParts().getShake().isEnabled());
			assertTrue(jobColorNull1.getJobParts().getShake().getSensitivity() == jobColorB.getJobParts().getShake().getSensitivity());
			assertTrue(jobColorNull1.getJobParts().getShake().getSmoothNrFrames() == jobColorB.getJobParts().getShake().getSmoothNrFrames());

			// sharpen
			assertTrue(jobColorNull1.getJobParts().getSharpen().isEnabled() == jobColorB.getJobParts().getSharpen().isEnabled());
			assertTrue(jobColorNull1.getJobParts().getSharpen().getStrength() == jobColorB.getJobParts().getSharpen().getStrength());

			// outsettings
			assertTrue(jobColorNull1.getOutputSettings().getOutWidth() == 999);
			assertTrue(jobColorNull1.getOutputSettings().getOutHeight() == 561);
			assertTrue(jobColorNull1.getOutputSettings().getQuality() == 1);
			// The image target may hold either photo codec, but not the video codec B carries.
			assertTrue(jobColorNull1.getOutputSettings().getOutCodec() instanceof CodecJpg || jobColorNull1.getOutputSettings().getOutCodec() instanceof CodecPng);

			assertTrue(jobColorNull1.getOutputSettings().isRemoveAudio());

			// copy from the neutral null2 to B, without the output size
			choice.setAll(true);
			// outSize is a public field of the choice; clearing it after setAll(true) copies every
			// group except the output size.
			choice.outSize = false;
			clipboard.copySettings(jobColorNull2, choice);
			clipboard.pasteSettings(jobColorB);

			// color
			assertTrue(!jobColorB.getJobParts().getColor().isEnabled());
			// Values expected from the untouched image: saturation 1, temperature and tint 0,
			// levels 0, 0.5 and 1, and below, fisheye strength 1.
			assertTrue(jobColorB.getJobParts().getColor().getSaturation() == 1);
			assertTrue(jobColorB.getJobParts().getColor().getTemp() == 0);
			assertTrue(jobColorB.getJobParts().getColor().getTint() == 0);
			assertTrue(jobColorB.getJobParts().getColor().getLevelsLow() == 0);
			assertTrue(jobColorB.getJobParts().getColor().getLevelsMid() == 0.5);
			assertTrue(jobColorB.getJobParts().getColor().getLevelsHigh() == 1);

			// fisheye
			assertTrue(!jobColorB.getJobParts().getFisheye().isEnabled());
			assertTrue(jobColorB.getJobParts().getFisheye().getStrength() == 1);

			// noise
			assertTrue(!jobColorB.getJobParts().getNoise().isEnabled());

			// shake
			assertTrue(jobColorB.getJobParts().getShake().isEnabled() == jobColorA.getJobParts().getShake().isEnabled());
			// Shake must still match A after this paste, unlike color, fisheye, noise and sharpen,
			// which take null2's disabled state.
			assertTrue(jobColorB.getJobParts().getShake().getSensitivity() == jobColorA.getJobParts().getShake().getSensitivity());
			assertTrue(jobColorB.getJobParts().getShake().getSmoothNrFrames() == jobColorA.getJobParts().getShake().getSmoothNrFrames());

			// sharpen
			assertTrue(!jobColorB.getJobParts().getSharpen().isEnabled());

			// Width and height stay 999 × 561 because the output size was left out of this copy.
			assertTrue(jobColorB.getOutputSettings().getOutWidth() == 999);
			assertTrue(jobColorB.getOutputSettings().getOutHeight() == 561);
			assertTrue(jobColorB.getOutputSettings().getQuality() == jobColorNull2.getOutputSettings().getQuality());

			// B keeps uncompressed AVI even though everything else was copied from an image job.
			assertTrue(jobColorB.getOutputSettings().getOutCodec() instanceof CodecUncompressedAvi);

			assertTrue(jobColorB.getOutputSettings().isRemoveAudio());
		}
		finally {
			// All four copies are deleted here even when a check above fails.
			colortestAFile.delete();
			colortestBFile.delete();
			filternullFileDest.delete();
			colornullFileDest.delete();
		}

		printCounters();
	}

	/**
	 * Makes twelve setting changes on a job tied to JobPersistor, then walks them back with the
	 * application's undo stack, checking after each undo that the latest change is gone. It then
	 * replays them with redo.
	 */
	@Test
	public void testJobUndoRedo() throws IOException {
		String color04_normall = PATH + "04 eistobel_01_HD.mov";
		String color04_test = PATH + "04 eistobel_01_HD" + System.currentTimeMillis() + ".mov";

		File colornormalFile;
		File colortestFile;

		colornormalFile = new File(color04_normall);
		colortestFile = new File(color04_test);

		// The copy is made before the try block, and the finally block deletes it.
		FileTools.copyFile(colornormalFile, colortestFile);

		try {
			// create test job
			System.out.println("== testJobUndoRedo ==");

			// FxApp.getApp is called before the job is created; the job's changes are expected to
			// land on this app's undo stack.
			FxApp.getApp();
			// Unlike the other tests, the job is built with JobPersistor.getInstance as a second
			// argument.
			Job job = JobFactory.getJob(color04_test, JobPersistor.getInstance());

			UndoRedoStack undoRedo = FxApp.getApp().getUndoRedo();

			// alter
			job.getJobParts().getFisheye().setEnabled(true);
			// Each setter is followed by a 250 ms pause; the undo sequence below expects every
			// setter call to be its own step.
			ThreadTools.sleep(250);
			job.getJobParts().getFisheye().setStrength(4.5);
			ThreadTools.sleep(250);

			assertTrue(job.getJobParts().getFisheye().isEnabled());
			assertTrue(job.getJobParts().getFisheye().getStrength() == 4.5);

			job.getJobParts().getNoise().setEnabled(true);
			ThreadTools.sleep(250);
			job.getJobParts().getNoise().setStrength(2.5);
			ThreadTools.sleep(250);

			assertTrue(job.getJobParts().getNoise().isEnabled());
			assertTrue(job.getJobParts().getNoise().getStrength() == 2.5);

			job.getJobParts().getRotateCrop().setEnabled(true);
			ThreadTools.sleep(250);
			job.getJobParts().getRotateCrop().setAngle(1.12);
			ThreadTools.sleep(250);
			job.getJobParts().getRotateCrop().setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));
			ThreadTools.sleep(250);

			assertTrue(job.getJobParts().getRotateCrop().isEnabled());
			assertTrue(job.getJobParts().getRotateCrop().getAngle() == 1.12);
			Rectangle4d cropRect = job.getJobParts().getRotateCrop().getCropRect();
			assertTrue(cropRect.x == 0.1);
			assertTrue(cropRect.y == 0.2);
			assertTrue(cropRect.w == 0.3);
			// The crop height is expected to be 0.3, not the 0.4 passed to setCropRect.
			assertTrue(cropRect.h == 0.3);

			job.getJobParts().getShake().setEnabled(true);
			ThreadTools.sleep(250);
			job.getJobParts().getShake().setSensitivity(1.9);
			ThreadTools.sleep(250);
			job.getJobParts().getShake().setSmoothNrFrames(2.2);
			ThreadTools.sleep(250);

			assertTrue(job.getJobParts().getShake().isEnabled());
			assertTrue(job.getJobParts().getShake().getSensitivity() == 1.9);
			assertTrue(job.getJobParts().getShake().getSmoothNrFrames() == 2.2);

			job.getJobParts().getSharpen().setEnabled(true);
			ThreadTools.sleep(250);
			job.getJobParts().getSharpen().setStrength(5.5);
			ThreadTools.sleep(250);

			assertTrue(job.getJobParts().getSharpen().isEnabled());
			assertTrue(job.getJobParts().getSharpen().getStrength() == 5.5);

			// undo

			undoRedo.undo();
			// The first undo reverts the last setter, the sharpen strength, and the next one
			// reverts its enabling.
			assertFalse(job.getJobParts().getSharpen().getStrength() == 5.5);
			undoRedo.undo();
			assertFalse(job.getJobParts().getSharpen().isEnabled());

			// shake

			undoRedo.undo();
			assertFalse(job.getJobParts().getShake().getSmoothNrFrames() == 2.2);
			undoRedo.undo();
			assertFalse(job.getJobParts().getShake().getSensitivity() == 1.9);
			undoRedo.undo();
			assertFalse(job.getJobParts().getShake().isEnabled());

			// rotatecrop

			undoRedo.undo();
			cropRect = job.getJobParts().getRotateCrop().getCropRect();
			// All four crop values must differ from the ones set after a single undo, so the whole
			// rectangle change is one step.
			assertFalse(cropRect.x == 0.1);
			assertFalse(cropRect.y == 0.2);
			assertFalse(cropRect.w == 0.3);
			assertFalse(cropRect.h == 0.3);
			undoRedo.undo();
			assertFalse(job.getJobParts().getRotateCrop().getAngle() == 1.12);
			undoRedo.undo();
			assertFalse(job.getJobParts().getRotateCrop().isEnabled());

			// rest

			undoRedo.undo();
			assertFalse(job.getJobParts().getNoise().getStrength() == 2.5);
			undoRedo.undo();
			assertFalse(job.getJobParts().getNoise().isEnabled());

			undoRedo.undo();
			assertFalse(job.getJobParts().getFisheye().getStrength() == 4.5);
			undoRedo.undo();
			assertFalse(job.getJobParts().getFisheye().isEnabled());

			// redo

			undoRedo.redo();
			// Redo replays the changes in their original order, starting with the fisheye
			// enabling.
			assertTrue(job.getJobParts().getFisheye().isEnabled());

			undoRedo.redo();
			assertTrue(job.getJobParts().getFisheye().getStrength() == 4.5);

			undoRedo.redo();
			assertTrue(job.getJobParts().getNoise().isEnabled());

			undoRedo.redo();
			assertTrue(job.getJobParts().getNoise().getStrength() == 2.5);

			undoRedo.redo();
			assertTrue(job.getJobParts().getRotateCrop().isEnabled());
			undoRedo.redo();
			assertTrue(job.getJobParts().getRotateCrop().getAngle() == 1.12);
			cropRect = job.getJobParts().getRotateCrop().getCropRect();
			assertTrue(cropRect.x == 0.1);
			assertTrue(cropRect.y == 0.2);
			assertTrue(cropRect.w == 0.3);
			assertTrue(cropRect.h == 0.3);

			// shake

			undoRedo.redo();
			assertTrue(job.getJobParts().getShake().isEnabled());
			undoRedo.redo();
			assertTrue(job.getJobParts().getShake().getSensitivity() == 1.9);
			undoRedo.redo();
			assertTrue(job.getJobParts().getShake().getSmoothNrFrames() == 2.2);

			// sharpen

			undoRedo.redo();
			assertTrue(job.getJobParts().getSharpen().isEnabled());
			undoRedo.redo();
			assertTrue(job.getJobParts().getSharpen().getStrength() == 5.5);

			undoRedo.redo();
		}
		finally {
			// The finally block removes the copied video even when a check fails.
			colortestFile.delete();
		}

		printCounters();
	}

	@Test
	public void testMetaWrite() throws IOException, InterruptedException {
		System.out.println("== testMetaWrite ==");

		String inFile = PATH + "Wildlife.wmv";
		// One Job and its OutputSettings are reused for every run; each run overwrites the
		// metadata, codec and folder before processing.
		Job job = JobFactory.getJob(PATH + "Wildlife.wmv");
		OutputSettings os = job.getOutputSettings();
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		int count = 0;
		boolean[] metaEnableds = { true, false };
		for (boolean metaEnabled : metaEnableds) {
			for (OutputCodecVideo codec : OutputSettings.OUT_CODECS_VID) {
				if (codec instanceof CodecOgg)
					continue;
				count++;

				// length << 1 doubles the codec count, one pass per meta flag; 6 codecs, for
				// example, print as out of 12.
				System.out.println("*** " + codec.getDisplayName() + ", META ENABLED=" + metaEnabled + ", " + count + "/" + (OutputSettings.OUT_CODECS_VID.length << 1) + "***");

				OutputMeta meta = os.getMeta();
				meta.setEnabled(metaEnabled);
				// Each string contains the codec's display name, so a value left from an earlier
				// codec's run cannot satisfy this run's check.
				String artist = "Artist for " + codec.getDisplayName();
				meta.setArtist(artist);
				String title = "Title for " + codec.getDisplayName();
				meta.setTitle(title);
				String copyright = "Copyright (C) 2016 for " + codec.getDisplayName();
				meta.setCopyright(copyright);
				String comment = "Comment for " + codec.getDisplayName();
				meta.setComment(comment);

				os.setOutCodec(codec);
				os.setOutputFolder(PATH_OUT);

				File outFile = new File(os.getOutputFile(false));
				outFile.delete();

				String out = outFile.getName();
				System.out.println("    *** processing: " + out);
				jobProcessor.process(job, false);

				// read META

				File metaFile = new File(outFile.getPath() + ".txt");
				// The old dump is deleted first because ffmpeg, run without -y, prompts before
				// overwriting an existing output file.
				metaFile.delete();

				// The command is the ffmpeg binary from FfMpegExecutor, -i with the encoded video,
				// and -f ffmetadata writing a text dump to the same path with .txt appended.
				List<String> argsFfm = new ArrayList<String>();
				argsFfm.add(new FfMpegExecutor().getFfMpegExecutablePath());
				argsFfm.add("-i");
				argsFfm.add(outFile.getPath());
				argsFfm.add("-f");
				argsFfm.add("ffmetadata");
				argsFfm.add(outFile.getPath() + ".txt");

				// ffmpeg runs in its own process, and the .txt file is read once it has ended.
				new ProcessBuilder(argsFfm).inheritIO().start().waitFor();

				String meta2 = FileTools.readFileAsString(outFile.getPath() + ".txt");

				// A tag must appear only when meta is enabled and the codec reports support for
				// that key. indexOf > 0 counts a hit after the first character; the ffmetadata
				// dump begins with its header line, so a present tag never sits at 0, and an
				// absent one gives -1.
				if (metaEnabled && codec.supportsMeta("metaartist"))
					assertTrue(meta2.indexOf(artist) > 0);
				else
					assertTrue(meta2.indexOf(artist) < 0);

				if (metaEnabled && codec.supportsMeta("metatitle"))
					assertTrue(meta2.indexOf(title) > 0);
				else
					assertTrue(meta2.indexOf(title) < 0);

				if (metaEnabled && codec.supportsMeta("metacomment"))
					assertTrue(meta2.indexOf(comment) > 0);
				else
					assertTrue(meta2.indexOf(comment) < 0);

				if (metaEnabled && codec.supportsMeta("metacopyright"))
					assertTrue(meta2.indexOf(copyright) > 0);
				else
					assertTrue(meta2.indexOf(copyright) < 0);
			}
		}

		printCounters();
	}

	@Test
	public void testDownloadFfMpegWin() {
	}

	public void testDownloadFfMpegMac() {
	}

	/**
	 * Rotates temporary copies of images and videos through seven angles and checks the output
	 * size. An image turned by a multiple of 90 degrees must swap width and height; anything else
	 * must keep roughly the input aspect and stay within the input size.
	 */
	@Test
	public void testRotate() throws Exception {
		System.out.println("== testRotate ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "vert03.mp4",
				PATH + "vert01.jpg",
				PATH + "velmira.MP4",
				PATH + "gopro hero 3+ picfromvid S.JPG",
				PATH + "Samsung S4 20160130_142902.mp4"
		};

		double[] rotations = { 270, 180, 45, 90, -90, -45, 0 };

		int count = 0;
		int countq = files.length * rotations.length;

		for (String file : files) {
			// The copy gets a _junit_ prefix inside PATH; it is deleted before copying and again
			// in the outer finally, so the sample itself is never processed.
			String infile = PATH + "_junit_" + FileTools.getFileName(file);
			File infileFile = new File(infile);

			try {
				// work on a temporary copy of the input file
				infileFile.delete();
				FileTools.copyFile(new File(file), infileFile);

				System.out.println("  Process: " + file);

				Job job = JobFactory.getJob(infile);
				String originalSize = StringTools.toSizeString(job.getOriginalSize().width, job.getOriginalSize().height);
				System.out.println("  ORIG SIZE: " + originalSize);

				// The same job and rotate part are reused for every angle; only the angle changes
				// between runs.
				JobPartRotate jpr = job.getJobParts().getRotateCrop();
				jpr.setEnabled(true);

				// Videos have their first cut section limited to frames 0 to 20; images skip this
				// step.
				if (!job.isImage()) {
					job.getCutSections().get(0).setStartFrame(0);
					job.getCutSections().get(0).setEndFrame(20);
				}

				for (double rotation : rotations) {
					count++;

					job.getOutputSettings().setOutputFolder(PATH_OUT);
					// The output name is taken before processing so the old file can be deleted,
					// and asked for again afterwards; the inner finally deletes whichever name was
					// assigned last.
					String outFileName = job.getOutputSettings().getOutputFile(false);

					File outFile = null;

					try {
						outFile = new File(outFileName);
						outFile.delete();

						String rotDisplay = StringTools.toString(rotation, 0);
						System.out.println("\n\n\n   angle: " + rotDisplay + "°, " + count + "/" + countq);

						jpr.setAngle(rotation);

						jobProcessor.process(job, false);

						// The assignment inside the call updates outFileName, so the finally block
						// deletes the file opened here.
						Job jobOut = JobFactory.getJob(outFileName = job.getOutputSettings().getOutputFile(false));

						double outWidth = jobOut.getOriginalSize().width;
						double outHeight = jobOut.getOriginalSize().height;

						String outDisplay = StringTools.toSizeString(outWidth, outHeight);

						double w = job.getOriginalSize().width;
						double h = job.getOriginalSize().height;
						double aIn = w / h;

						double aOut = outWidth / outHeight;

						System.out.println("    OUT SIZE (a=" + rotDisplay + "°): " + outDisplay + ", original: " + originalSize);

						// Example: a 3000 × 2250 image at 90 degrees must come out within 1 pixel
						// of 2250 × 3000, and 1 / aOut = 3000 / 2250 ≈ 1.33 must be within 0.1 of
						// aIn.
						if (jpr.is90() && job.isImage()) {
							assertTrue(MathTools.equals(w, outHeight, 1));
							assertTrue(MathTools.equals(h, outWidth, 1));
							assertTrue(MathTools.equals(aIn, 1 / aOut, 0.1));
						}
						else {
							// Other angles, and all videos, need only an aspect within 0.6 of the
							// input's and neither side larger; ratios of 1.78 in and 1.33 out
							// differ by 0.45 and pass.
							assertTrue(MathTools.equals(aIn, aOut, 0.6));
							assertTrue(outWidth <= w);
							assertTrue(outHeight <= h);
						}
					}
					finally {
						// The output of each angle is removed even when one of its checks fails.
						new File(outFileName).delete();
					}
				}
			}
			finally {
				infileFile.delete();
			}
		}

		printCounters();
	}

	/**
	 * Encodes each video once per effect name from EffectsLibrary and keeps each result under an
	 * effect-specific name; only the existence of the output is asserted.
	 */
	@Test
	public void testEffects() throws JobCreateException {
		System.out.println("== testEffects ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "gopro hero 3+ black 4096x2160 12fps W.MP4",
				PATH + "vert03.MP4",
				PATH + "wildlife.wmv",
		};

		int count = 0;
		// A new EffectsLibrary is built for the count and another for the loop; both must list the
		// same names for the progress count to match.
		int countq = files.length * new EffectsLibrary().getEffectNames().size();

		for (String file : files) {
			System.out.println("  Process: " + file);

			for (String effect : new EffectsLibrary().getEffectNames()) {
				count++;

				Job job = JobFactory.getJob(file);
				job.getJobParts().getEffect().setEnabled(true);
				job.getJobParts().getEffect().setEffectName(effect);
				// Inputs wider than 1921 pixels are scaled to 1920 × 1080; an input exactly 1920
				// wide keeps its own size.
				if (job.getOriginalSize().width > 1920 + 1)
					job.getOutputSettings().setOutSize(1920, 1080);
				job.getOutputSettings().setOutputFolder(PATH_OUT);
				job.getOutputSettings().setQuality(60);

				File outFile = new File(job.getOutputSettings().getOutputFile(false));
				outFile.delete();
				String out = outFile.getName();
				System.out.println("    processing: " + out + ", effect '" + effect + "', " + count + " / " + countq);
				jobProcessor.process(job, false);
				assertTrue(outFile.exists());
				// The target is deleted first because File.renameTo can fail when the target
				// already exists; the name appends the effect and .mp4 to the full output name,
				// extension included.
				File outFileA = new File(PATH_OUT + "/" + outFile.getName() + "_" + effect + ".mp4");
				outFileA.delete();
				outFile.renameTo(outFileA);

				System.gc();
			}
		}

		printCounters();
	}

	/**
	 * Runs the flicker part with window 2 and threshold 40 on each sample in the flicker
	 * subfolder; it checks only that an output was written.
	 */
	@Test
	public void testDeflicker() throws JobCreateException {
		System.out.println("== testDeflicker ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "flicker/5d3_0571.MOV",
				PATH + "flicker/DJI_0248.MP4",
				PATH + "flicker/synth-flicker.MP4",
				PATH + "flicker/Time-lapse Flicker Example.MP4"
		};

		int count = 0;
		int countq = files.length;

		for (String file : files) {
			count++;
			System.out.println("  Process: " + file);

			Job job = JobFactory.getJob(file);
			job.getJobParts().getFlicker().setEnabled(true);
			job.getJobParts().getFlicker().setWindow(2);
			job.getJobParts().getFlicker().setThreshold(40);

			// As in testEffects, only inputs wider than 1921 pixels are scaled down to 1920 ×
			// 1080.
			if (job.getOriginalSize().width > 1920 + 1)
				job.getOutputSettings().setOutSize(1920, 1080);
			job.getOutputSettings().setOutputFolder(PATH_OUT);

			File outFile = new File(job.getOutputSettings().getOutputFile(false));
			outFile.delete();
			System.out.println("    processing: " + outFile.getName() + ", deflicker, " + count + " / " + countq);
			jobProcessor.process(job, false);
			assertTrue(outFile.exists());

			System.gc();
		}

		printCounters();
	}

	/**
	 * Turns on every job part at once, including a text overlay, and encodes each video at quality
	 * 60 with audio kept; only the existence of the output is checked.
	 */
	@Test
	public void testFullFilter() throws JobCreateException {
		System.out.println("== testFullFilter ==");

		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		String[] files = {
				PATH + "velmira.MP4",
				PATH + "gopro hero 3+ black 4096x2160 12fps W.MP4",
				PATH + "vert03.MP4",
		};

		for (String file : files) {
			System.out.println("  Process: " + file);

			Job job = JobFactory.getJob(file);
			// encodingJob and textJob are the same object as job, so settings made through any of
			// them land on one Job.
			Job encodingJob = job;
			Job textJob = job;

			JobParts jp = job.getJobParts();

			jp.getColor().setEnabled(true);
			jp.getColor().setBlackPoint(5);
			jp.getColor().setExposure(2.0);
			jp.getColor().setHighlightColorStrength(100);
			jp.getColor().setHighlightRecovery(20);
			jp.getColor().setLevels(0.1, 0.6, 0.9);
			jp.getColor().setSaturation(1.5);
			jp.getColor().setShadowColorStrength(80);
			jp.getColor().setShadowRecovery(50);
			jp.getColor().setTemp(50);
			jp.getColor().setTint(-50);
			jp.getColor().setVignette(98);

			jp.getEffect().setEnabled(true);
			jp.getEffect().setEffectName("Steel");
			jp.getEffect().setOpacity(0.8);

			jp.getFisheye().setEnabled(true);
			Camera cameraHero5Wide = CameraLibrary.getInstance().getCameraByDisplayName("GoPro Hero 5 Black Wide");
			jp.getFisheye().setCamera(cameraHero5Wide);
			jp.getFisheye().setStrength(2.0);

			jp.getFlicker().setEnabled(true);

			jp.getNoise().setEnabled(true);

			jp.getRotateCrop().setEnabled(true);
			jp.getRotateCrop().setAngle(1.0);
			jp.getRotateCrop().setFlipH(true);
			jp.getRotateCrop().setFlipV(true);
			jp.getRotateCrop().setCropRect(new Rectangle4d(0.1, 0.1, 0.9, 0.9));

			jp.getTiltShift().setEnabled(true);
			jp.getTiltShift().setZoom(true);

			jp.getShake().setEnabled(true);

			jp.getSharpen().setEnabled(true);

			jp.getSpeed().setEnabled(true);
			jp.getSpeed().setSpeed(1.2);

			jp.getRoundedCorners().setEnabled(true);
			jp.getRoundedCorners().setRadius(5.0);

			jp.getText().setEnabled(true);
			FormattedText text = new FormattedText(textJob, "test.FULLFILTER");
			text.setFont(new Font("Arial", Font.ITALIC, 70));
			text.setColorText(Color.red);
			text.setColorStroke(Color.blue);
			text.setStroke(true);
			jp.getText().add(new TextOverlay(textJob, text, 0, 100000));

			encodingJob.getOutputSettings().setOutputFolder(PATH_OUT);
			encodingJob.getOutputSettings().setQuality(60);
			encodingJob.getOutputSettings().setRemoveAudio(false);

			File outFile = new File(encodingJob.getOutputSettings().getOutputFile(false));
			outFile.delete();
			System.out.println("    processing: " + outFile.getName() + ", fullfilter");
			jobProcessor.process(encodingJob, false);
			assertTrue(outFile.exists());
			// The kept file gets _full.mp4 appended to its full output name, and any earlier
			// result under that name is deleted first.
			File outFileA = new File(PATH_OUT + "/" + outFile.getName() + "_full.mp4");
			outFileA.delete();
			outFile.renameTo(outFileA);

			System.gc();
		}

		printCounters();
	}

	/**
	 * Saves three images with OpenCV as JPEG and PNG under a file name with non-ASCII letters,
	 * loads each back and checks that the size matches. In the active folder set, PATH itself also
	 * contains a non-ASCII letter.
	 */
	@Test
	public void testCvImageNonAscii() throws JobCreateException {
		System.out.println("== testCvImageNonAscii ==");

		String[] infiles = { PATH + "vert01.jpg", PATH + "vert02.jpg", PATH + "gopro hero 3+ 12mp W.JPG" };
		String[] outfiles = { PATH + "out/nönÄscíì" + ".jpg", PATH + "out/nönÄscíì" + ".png" };

		for (String infile : infiles) {
			Mat img = CvTools.loadImage(infile);
			for (String outfile : outfiles) {
				// An existing output is removed first; a failed delete is only logged, not
				// asserted.
				if (new File(outfile).exists() && !new File(outfile).delete())
					System.out.println("couldn't delete existing file");
				CvTools.saveImg(img, outfile);
				assertTrue(new File(outfile).exists());
				Mat img2 = CvTools.loadImage(outfile);
				assertEquals(img2.size(), img.size());
				// Mats are released by hand: img2 after each comparison, and img only once it has
				// been saved in both formats.
				CvTools.release(img2);
			}

			CvTools.release(img);
		}
	}

	/**
	 * Checks that every key of each locale's bundle is present in all six bundles, and prints each
	 * key with its value in every language.
	 */
	@Test
	public void testLanguageBundles() {
		ResourceBundle[] bundles = {
				ResourceBundle.getBundle("bundles.bundle", new Locale("de")),
				ResourceBundle.getBundle("bundles.bundle", new Locale("en")),
				ResourceBundle.getBundle("bundles.bundle", new Locale("fr")),
				ResourceBundle.getBundle("bundles.bundle", new Locale("it")),
				ResourceBundle.getBundle("bundles.bundle", new Locale("es")),
				ResourceBundle.getBundle("bundles.bundle", new Locale("ru"))
		};

		for (int i = 0; i < bundles.length; i++) {
			// getKeys also returns keys inherited from parent bundles, so a key found only in the
			// base bundle appears in every locale's list.
			List<String> source = Collections.list(bundles[i].getKeys());

			// The numbering restarts at 1 for each bundle.
			int n = 1;
			for (String value : source) {
				System.out.print(n + ". " + value + "=  ");

				for (int j = 0; j < bundles.length; j ++) {
					// containsKey also searches parent bundles, so a key only in the base bundle
					// passes for every locale; a missing key has its bundle index printed before
					// the check fails.
					boolean containsKey = bundles[j].containsKey(value);
					if (!containsKey)
						System.out.println("DOES NOT CONTAIN: " + value + " in " + j);
					assertTrue(containsKey);
					System.out.print(bundles[j].getString(value) + "  |  ");
				}
				System.out.println("");
				n++;
			}
 		}

		printCounters();
	}


	/**
	 * Checks that the camera profile library loads, and that both profiles named by hero3 and
	 * hero3p report coverage 1, 0.75 and 0.5 for the w, m and s keys.
	 */
	@Test
	public void testProfilesLibrary() {
		System.out.println("== testProfilesLibrary ==");

		final CameraLibrary profilesLibrary = CameraLibrary.getInstance();
		assertTrue(profilesLibrary.getCameraDisplayNamesSorted(true, false).size() > 0);
		assertTrue(profilesLibrary.getCameras().size() > 0);

		final String hero3 = "gopro hero3";
		List<Camera> cams = profilesLibrary.getCameras();
		// At least five cameras must be listed.
		assertTrue(cams.size() >= 5);

		// Coverage must match within 0.001; a profile reporting 0.749 for m still passes.
		assertEquals(profilesLibrary.getCamera(hero3, "w").getCoverage(), 1, 0.001);
		assertEquals(profilesLibrary.getCamera(hero3, "m").getCoverage(), 0.75, 0.001);
		assertEquals(profilesLibrary.getCamera(hero3, "s").getCoverage(), 0.5, 0.001);

		final String hero3p = "gopro hero3+";
		cams = profilesLibrary.getCameras();
		assertTrue(cams.size() >= 5);

		assertEquals(profilesLibrary.getCamera(hero3p, "w").getCoverage(), 1, 0.001);
		assertEquals(profilesLibrary.getCamera(hero3p, "m").getCoverage(), 0.75, 0.001);
		assertEquals(profilesLibrary.getCamera(hero3p, "s").getCoverage(), 0.5, 0.001);

		printCounters();
	}

	/**
	 * Applies the EXIF rules between an input and an output image. A .jpg input must carry EXIF, a
	 * .jpg output must keep it when the input had it, and any other output must carry none. When
	 * both carry EXIF, the camera fields, exposure values and dimensions must match. Extensions
	 * are lowercased, so .JPG counts but .jpeg does not.
	 */
	private static void compareExifMetadata(File in, File out) {
		ExifReader reader1 = new ExifReader(in);
		ExifReader reader2 = new ExifReader(out);

		// a jpeg input must carry EXIF
		if (FileTools.getExtension(in.getName()).toLowerCase().equals("jpg"))
			assertTrue(reader1.hasJpegMeta());

		// check that output files have EXIF if input had and if destination is jpeg
		if (FileTools.getExtension(out.getName()).toLowerCase().equals("jpg")) {
			if (reader1.hasJpegMeta())
				assertTrue(reader2.hasJpegMeta());
		}
		else {
			assertFalse(reader2.hasJpegMeta());
		}

		// compare - when both have exif
		if (!reader1.hasJpegMeta() || !reader2.hasJpegMeta())
			return;

		// Numeric values must match within 0.01; maker, model, ISO, width and height must be
		// equal.
		assertEquals(reader1.getAperture(), reader2.getAperture(), 0.01);
		assertEquals(reader1.getExposureTime(), reader2.getExposureTime(), 0.01);
		assertEquals(reader1.getFocalLength(), reader2.getFocalLength(), 0.01);
		assertEquals(reader1.getFocalLength35mm(), reader2.getFocalLength35mm(), 0.01);
		assertEquals(reader1.getMaker(), reader2.getMaker());
		assertEquals(reader1.getModel(), reader2.getModel());
		assertEquals(reader1.getIso(), reader2.getIso());
		assertEquals(reader1.getHeight(), reader2.getHeight());
		assertEquals(reader1.getWidth(), reader2.getWidth());
	}

	/**
	 * Writes a JPEG from the decoded pixels alone, which a BufferedImage holds without EXIF. It
	 * then copies the EXIF from the source with SanselanWriter and applies the compareExifMetadata
	 * rules to the pair.
	 */
	@Test
	public void testExifCopy() throws IOException, ImageReadException, ImageWriteException {
		System.out.println("== testExifCopy ==");
		String inFilePath = PATH + "gopro hero 3+ 7mp M.jpg";
		String outFilePath = PATH + "out/gopro hero 3+ 7mp M EXIF.jpg";

		File inFile = new File(inFilePath);
		File outFile = new File(outFilePath);

		SanselanWriter sw = new SanselanWriter();

		BufferedImage inBi = ImageIO.read(inFile);

		// The pixels are written as a JPEG at quality 1.0f, the top of ImageTools' float scale.
		ImageTools.writeJpegToFile(inBi, outFilePath, 1.0f);

		sw.copyExifMetadata(inFile, outFile, true);

		compareExifMetadata(inFile, outFile);

		// With no finally block, the output is deleted only when every check has passed.
		outFile.delete();

		printCounters();
	}

	// unsupported files must throw a clean import exception
	@Test
	public void testJobsImportExceptions() {
		System.out.println("== testJobsUnimportable ==");

		String[] files = {
				PATH + "z_error_01.docx",
				PATH + "z_error_02.docx.jpg",
				PATH + "z_error_04.docx.avi",
				PATH + "z_error_06_out_from_avc.wmv"
		};

		for (String file : files) {
			// fail stays true unless getJob throws JobCreateException; any other exception escapes
			// and errors the test instead.
			boolean fail = true;
			try {
				JobFactory.getJob(file);
			}
			catch (JobCreateException e) {
				fail = false;
			}

			if (fail)
				Assert.fail("could create job for: " + file);
		}

		printCounters();
	}

	/**
	 * Starts a download and blocks until FileDownloader's finished observer fires, then fails the
	 * test if the observer reported an exception.
	 */
	protected void downloadFile(String url, final String filename, final String md5) {
		System.out.print("  downloading: " + url + "...");

		// There is one permit and it is taken at once, so the second acquire below waits until the
		// observer releases it.
		final Semaphore semaphore = new Semaphore(1);
		SemaphoreTools.acquire(semaphore);
		// A one-slot array lets the anonymous observer hand its exception back, because a local
		// variable captured by it must be effectively final.
		final Exception[] failure = { null };

		FileDownloader fd = new FileDownloader();
		fd.observerFinished.add(new Delegs.ExceptionObserver() {
			@Override
			public void invoke(Exception e) {
				if (e != null) {
					System.out.println("FAILED");
					failure[0] = e;
				}
				else
					System.out.println("OK");
				semaphore.release();
			}
		});
		fd.beginDownload(url, filename, md5);
		SemaphoreTools.acquire(semaphore); // wait for the delegate
		// The permit is given back after the wait, leaving the semaphore with the one permit it
		// was created with.
		semaphore.release();
		// Fails here, on the test's thread, after the delegate has released the permit.
		if (failure[0] != null)
			Assert.fail(failure[0].getMessage());
	}

	/**
	 * Boxes shared by both fit tests: a tiny 13 × 67 and its transpose, the thin 2500 × 100 and
	 * 100 × 2500, a square 2200 × 2200 and 1920 × 1080.
	 */
	private final static Size[] fitSizes = new Size[] {new Size(13, 67), new Size(67, 13), new Size(139, 251), new Size(2500, 100), new Size(100, 2500), new Size(2200, 2200), new Size(1920, 1080)};

	/**
	 * Prints Counters.getString between marker lines; tests call it last, so a failed check skips
	 * it.
	 */
	private static void printCounters() {
		System.out.println("***COUNTERS***");
		System.out.println(Counters.getString());
		System.out.println("**************\n\n");
	}

}
