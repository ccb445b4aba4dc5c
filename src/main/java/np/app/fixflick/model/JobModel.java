/*
 * Exposes a Job as JavaFX properties for UI binding and keeps them in two-way sync with the job's
 * parts and output settings. updateFromJob copies job state into the properties and then calls
 * updateJob. Any property change also calls updateJob, which writes the properties back, marks the
 * job changed, and may apply a named preset and re-read the job. The flags syncingFromJob,
 * updatingJob and settingOutSize block re-entry between the two directions. The static getJobsMap
 * methods map each model to the models that will actually be processed, splitting a job into
 * per-section jobs when its cut sections are exported separately.
 */
package np.app.fixflick.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import np.app.fixflick.db.PresetReader;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.misc.ArrayTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class JobModel {
	/**
	 * Identity of the model: equals compares this job, and every listener set up in the
	 * constructor reads and writes it.
	 */
	final Job job;

	/**
	 * The returned map has one entry, which maps the given model to a one-element list holding
	 * that same model.
	 */
	public static HashMap<JobModel, List<JobModel>> getJobsMap(final JobModel jobModel) {
		final HashMap<JobModel, List<JobModel>> tnWorkerJobsMap = new HashMap<>();
		final ArrayList<JobModel> list = new ArrayList<>();
		list.add(jobModel);
		tnWorkerJobsMap.put(jobModel, list);
		return tnWorkerJobsMap;
	}

	/**
	 * Two conditions must both hold to split a job: more than one cut section, and
	 * isExportSectionsIndividually. Then the value is a list of new models, one per job from
	 * getCutSectionJobs; otherwise the model maps to a list of itself. Example: a job with 3
	 * sections and individual export maps to 3 new models, and a job with 1 section maps to
	 * itself. Models that are equal overwrite each other's entry, because HashMap.put replaces the
	 * value.
	 */
	public static HashMap<JobModel, List<JobModel>> getJobsMap(final List<JobModel> values) {
		final HashMap<JobModel, List<JobModel>> map = new HashMap<>();

		for (final JobModel mm : values) {
			if (mm.getJob().getCutSections().size() > 1 && mm.getJob().getOutputSettings().isExportSectionsIndividually()) {
				final List<Job> cutJobs = mm.getJob().getCutSections().getCutSectionJobs();

				final List<JobModel> jobModels = new ArrayList<JobModel>();
				for (Job j : cutJobs) {
					// Each new model registers its own observers on its cut-section job and syncs
					// from it at construction.
					jobModels.add(new JobModel(j));
				}
				map.put(mm, jobModels);
			} else {
				final ArrayList<JobModel> list = new ArrayList<>();
				list.add(mm);
				map.put(mm, list);
			}
		}

		return map;
	}

	/**
	 * These initial values are placeholders. Field initializers run before the constructor body,
	 * whose updateFromJob overwrites them from the job. lplPresetName and meta are exceptions:
	 * lplPresetName is never read from the job, and meta keeps its value if getMetaInfo throws.
	 */
	private BooleanProperty fixFisheye = new SimpleBooleanProperty(false);
	private BooleanProperty fixSharpen = new SimpleBooleanProperty(false);
	private BooleanProperty fixRoundedCorners = new SimpleBooleanProperty(false);

	private BooleanProperty fixNoise = new SimpleBooleanProperty(false);
	private BooleanProperty fixShake = new SimpleBooleanProperty(false);
	private BooleanProperty fixSpeed = new SimpleBooleanProperty(false);
	private BooleanProperty fixColors = new SimpleBooleanProperty(false);
	private BooleanProperty fixRotate = new SimpleBooleanProperty(false);
	private BooleanProperty fixFlicker = new SimpleBooleanProperty(false);
	private BooleanProperty fixEffect = new SimpleBooleanProperty(false);
	private BooleanProperty fixWatermark = new SimpleBooleanProperty(false);
	private BooleanProperty fixText = new SimpleBooleanProperty(false);

	private BooleanProperty noAudio = new SimpleBooleanProperty(false);
	private BooleanProperty isInterlaced = new SimpleBooleanProperty(false);

	private BooleanProperty fixTiltShift = new SimpleBooleanProperty(false);

	private StringProperty outFormat = new SimpleStringProperty("");
	private IntegerProperty outQuality = new SimpleIntegerProperty(1);
	final IntegerProperty outWidth = new SimpleIntegerProperty(1);
	final IntegerProperty outHeight = new SimpleIntegerProperty(1);

	private StringProperty inFileName = new SimpleStringProperty("");

	private StringProperty effectName = new SimpleStringProperty("");

	/**
	 * Works as a one-shot request. A non-empty name makes updateJob apply that preset to the job,
	 * after which the property is reset to "".
	 */
	private StringProperty lplPresetName = new SimpleStringProperty("");

	private StringProperty denoiseDevice = new SimpleStringProperty("");

	private StringProperty meta = new SimpleStringProperty("");

	private StringProperty camera = new SimpleStringProperty("");

	private DoubleProperty rotAngle = new SimpleDoubleProperty(0);

	private DoubleProperty outSpeed = new SimpleDoubleProperty(1);
	private DoubleProperty outFps = new SimpleDoubleProperty(25);
	private DoubleProperty imageOutputAsVideoDurationS = new SimpleDoubleProperty(1);

	private DoubleProperty effectOpacity = new SimpleDoubleProperty(1);

	private DoubleProperty exposure = new SimpleDoubleProperty(0);

	private BooleanProperty flipV = new SimpleBooleanProperty(false);
	private BooleanProperty flipH = new SimpleBooleanProperty(false);

	private DoubleProperty outVolume = new SimpleDoubleProperty(1);

	/**
	 * Shared by every property in allProps; it is created only after the first updateFromJob.
	 */
	private ChangeListener<Object> changeListener;

	/**
	 * True while updateFromJob copies job values into the properties; other code reads it through
	 * isAdjusting.
	 */
	private boolean adjusting = false;

	/**
	 * While true, updateJob returns at once, so property changes caused by reading from the job
	 * are not written back to it.
	 */
	boolean syncingFromJob = false;

	/**
	 * Every property that gets the change listener. allPropsAffectingTn is the subset without the
	 * pure output settings such as format, quality, size, speed, fps, volume, interlacing and file
	 * name.
	 */
	private Property[] allProps;
	private Property[] allPropsAffectingTn;

	/**
	 * True while the output size is written and read back, so the size block in updateJob cannot
	 * run nested.
	 */
	private boolean settingOutSize = false;
	private boolean updatingJob = false;

	public JobModel(final Job job) {
		this.job = job;
		// A data reset on the job re-reads every property from it.
		this.job.observersDataReset.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				updateFromJob();
			}
		});

		// Only the size is refreshed here, under syncingFromJob, so the changed outWidth/outHeight
		// do not write back. The int casts drop any fractional part of the size.
		this.job.getOutputSettings().obsSizeChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				try {
					syncingFromJob = true;
					outWidth.set((int) JobModel.this.job.getOutputSettings().getOutSize().width);
					outHeight.set((int) JobModel.this.job.getOutputSettings().getOutSize().height);
				} finally {
					syncingFromJob = false;
				}
			}
		});
		// Runs before the listener is attached, so the many sets inside it do not each call
		// updateJob. Its own trailing updateJob pushes the values back to the job once.
		updateFromJob();

		allPropsAffectingTn = new Property[] { fixFisheye, fixNoise, fixShake, fixColors, camera, noAudio, fixSharpen, fixRotate, rotAngle, camera, denoiseDevice, fixEffect,
				fixText, fixFlicker, effectName, effectOpacity, flipH, flipV, exposure, fixTiltShift, fixRoundedCorners, fixWatermark, lplPresetName };

		allProps = new Property[] { fixFisheye, fixNoise, fixShake, fixColors, outFormat, outQuality, inFileName,
				camera, noAudio, outWidth, outHeight, fixSharpen, fixRoundedCorners, fixRotate, rotAngle, outSpeed, fixSpeed,
				camera, denoiseDevice, fixEffect, fixText, fixWatermark, fixFlicker, fixTiltShift, effectName, isInterlaced, effectOpacity, outFps, flipH, flipV, imageOutputAsVideoDurationS, outVolume, exposure, lplPresetName };

		changeListener = new ChangeListener<Object>() {
			@Override
			public void changed(final ObservableValue<? extends Object> observable, final Object oldValue, final Object newValue) {
				// A null new value is ignored. Any other change writes the whole model back, not
				// just the property that changed.
				if (newValue != null) {
					updateJob();
				}
			}
		};

		// Listeners are attached last, after the first sync, so that sync fires no per-property
		// updates.
		addListeners(allProps);

	}

	private void addListeners(final Property[] props) {
		for (Property p : props) {
			p.addListener(changeListener);
		}
	}

	@Override
	public boolean equals(final Object o) {
		// Two models are equal when their jobs are equal. hashCode uses the input file name, so
		// map lookups first bucket by name and then compare jobs.
		if ((o instanceof JobModel) && ((JobModel) o).getJob().equals(getJob())) {
			return true;
		} else {
			return false;
		}
	}

	public Property[] getAllProps() {
		return allProps;
	}

	public Property[] getAllPropsAffectingTn() {
		return allPropsAffectingTn;
	}

	public StringProperty getCamera() {
		return camera;
	}

	public StringProperty getDenoiseDevice() {
		return denoiseDevice;
	}

	public StringProperty getEffectName() {
		return effectName;
	}

	public DoubleProperty getEffectOpacity() {
		return effectOpacity;
	}

	public DoubleProperty getExposure() {
		return exposure;
	}

	public BooleanProperty getFixColors() {
		return fixColors;
	}

	public BooleanProperty getFixEffect() {
		return fixEffect;
	}

	public BooleanProperty getFixFisheye() {
		return fixFisheye;
	}

	public BooleanProperty getFixFlicker() {
		return fixFlicker;
	}

	public BooleanProperty getFixNoise() {
		return fixNoise;
	}

	public BooleanProperty getFixRotate() {
		return fixRotate;
	}

	public BooleanProperty getFixRoundedCorners() {
		return fixRoundedCorners;
	}

	public BooleanProperty getFixShake() {
		return fixShake;
	}

	public BooleanProperty getFixSharpen() {
		return fixSharpen;
	}

	public BooleanProperty getFixSpeed() {
		return fixSpeed;
	}

	public BooleanProperty getFixText() {
		return fixText;
	}

	public BooleanProperty getFixTiltShift() {
		return fixTiltShift;
	}

	public BooleanProperty getFixWatermark() {
		return fixWatermark;
	}

	public BooleanProperty getFlipH() {
		return flipH;
	}

	public BooleanProperty getFlipV() {
		return flipV;
	}

	public DoubleProperty getImageOutputAsVideoDurationS() {
		return imageOutputAsVideoDurationS;
	}

	public StringProperty getInFileName() {
		return inFileName;
	}

	public BooleanProperty getIsInterlaced() {
		return isInterlaced;
	}

	public Job getJob() {
		return job;
	}

	public StringProperty getLplPresetName() {
		return lplPresetName;
	}

	public StringProperty getMeta() {
		return meta;
	}

	public BooleanProperty getNoAudio() {
		return noAudio;
	}

	public StringProperty getOutFormat() {
		return outFormat;
	}

	public DoubleProperty getOutFps() {
		return outFps;
	}

	public IntegerProperty getOutHeight() {
		return outHeight;
	}

	public IntegerProperty getOutQuality() {
		return outQuality;
	}

	public DoubleProperty getOutSpeed() {
		return outSpeed;
	}

	public DoubleProperty getOutVolume() {
		return outVolume;
	}

	public IntegerProperty getOutWidth() {
		return outWidth;
	}

	public DoubleProperty getRotAngle() {
		return rotAngle;
	}

	@Override
	public int hashCode() {
		// The hash depends on the current inFileName value, which updateFromJob refreshes from the
		// job.
		return inFileName.getValue().hashCode();
	}

	public boolean isAdjusting() {
		return adjusting;
	}

	public void setAdjusting(final boolean adjusting) {
		this.adjusting = adjusting;
	}

	/**
	 * sets the supplied format, if supported by the type (image or video) of
	 * this job.
	 */
	public void setOutFormatIfSupported(final String fmt) {
		// The codec is resolved from the name. The format is set only if the codec is in the image
		// list for an image job, or in the video list otherwise. A format that does not match
		// leaves outFormat unchanged. Setting it fires the listener and so updateJob.
		final OutputCodec ofmt = OutputCodec.getCodec(fmt);

		if ((job.isImage() && ArrayTools.contains(OutputSettings.OUT_CODECS_IMG, ofmt))
				|| (!job.isImage() && ArrayTools.contains(OutputSettings.OUT_CODECS_VID, ofmt))) {
			getOutFormat().set(fmt);
		}
	}

	public void updateFromJob() {
		// Returns early while updateJob is writing or another sync is running. This breaks the
		// cycle in which updateJob calls updateFromJob, which calls updateJob.
		if (updatingJob || syncingFromJob) {
			return;
		}
		try {
			setAdjusting(true);
			syncingFromJob = true;
			final JobParts jobParts = job.getJobParts();
			final OutputSettings outputSettings = job.getOutputSettings();
			fixFisheye.set(jobParts.getFisheye().isEnabled());
			fixSharpen.set(jobParts.getSharpen().isEnabled());
			fixRoundedCorners.set(jobParts.getRoundedCorners().isEnabled());
			fixNoise.set(jobParts.getNoise().isEnabled());
			fixShake.set(jobParts.getShake().isEnabled());
			fixSpeed.set(jobParts.getSpeed().isEnabled());
			fixColors.set(jobParts.getColor().isEnabled());
			exposure.set(jobParts.getColor().getExposure());
			fixRotate.set(jobParts.getRotateCrop().isEnabled());
			rotAngle.set(jobParts.getRotateCrop().getAngle());
			outSpeed.set(jobParts.getSpeed().getSpeed());
			outFps.set(outputSettings.getOutFps());
			outVolume.set(outputSettings.getAudioVolume());
			imageOutputAsVideoDurationS.set(job.getOutputSettings().getImageOutputAsVideoDurationS());
			isInterlaced.set(job.isInterlaced());
			effectOpacity.set(jobParts.getEffect().getOpacity());
			noAudio.set(outputSettings.isRemoveAudio());
			fixEffect.set(jobParts.getEffect().isEnabled());
			fixWatermark.set(jobParts.getWatermark().isEnabled());
			fixText.set(jobParts.getText().isEnabled());
			effectName.set(jobParts.getEffect().getEffectName());
			fixFlicker.set(jobParts.getFlicker().isEnabled());
			fixTiltShift.set(jobParts.getTiltShift().isEnabled());
			flipH.set(jobParts.getRotateCrop().isFlipH());
			flipV.set(jobParts.getRotateCrop().isFlipV());
			outFormat.set(outputSettings.getOutCodec().getDisplayName());
			outQuality.set(outputSettings.getQuality());
			outWidth.set(outputSettings.getOutWidth());
			outHeight.set(outputSettings.getOutHeight());
			// When the fisheye part has no camera, Camera.UNKNOWN is used as the display name.
			camera.set(job.getJobParts().getFisheye().getCamera() != null ? job.getJobParts().getFisheye().getCamera().getDisplayName() : Camera.UNKNOWN);
			denoiseDevice.set(jobParts.getNoise().getDenoiseDevice());
			// A failure to read metadata is swallowed, and meta keeps its previous value.
			try {
				meta.set(job.getMetaInfo());
			} catch (final Exception e) {
				// ignore
			}

			inFileName.set(job.getFileName(false));
		} finally {
			syncingFromJob = false;
			setAdjusting(false);
		}
		// Runs after both flags are cleared. It writes the values just read back to the job,
		// re-reads the output size and marks the job changed.
		updateJob();
	}

	/**
	 * Updates all values which are not null from this model to the current
	 * job.
	 */
	public void updateJob() {
		// Skips while reading from the job or while already writing, so property sets made inside
		// this method cannot recurse into it.
		if (syncingFromJob || updatingJob) {
			return;
		}

		try {
			updatingJob = true;

			// setBeingUpdated(true) covers all the setters below. The finally block clears it and
			// calls job.changed(true) once, even if a setter throws.
			job.setBeingUpdated(true);

			final JobParts jobParts = job.getJobParts();
			final OutputSettings outputSettings = job.getOutputSettings();
			if (imageOutputAsVideoDurationS.getValue() != null) {
				job.getOutputSettings().setImageOutputAsVideoDurationS(imageOutputAsVideoDurationS.get());
			}

			if (isInterlaced.getValue() != null) {
				job.setInterlaced(isInterlaced.getValue());
			}

			if (fixFisheye.getValue() != null) {
				jobParts.getFisheye().setEnabled(fixFisheye.getValue());
			}
			if (fixSharpen.getValue() != null) {
				jobParts.getSharpen().setEnabled(fixSharpen.getValue());
			}
			if (fixRoundedCorners.getValue() != null) {
				jobParts.getRoundedCorners().setEnabled(fixRoundedCorners.getValue());
			}
			if (fixColors.getValue() != null) {
				jobParts.getColor().setEnabled(fixColors.getValue());
			}
			if (flipH.getValue() != null) {
				jobParts.getRotateCrop().setFlipH(flipH.getValue());
			}
			if (flipV.getValue() != null) {
				jobParts.getRotateCrop().setFlipV(flipV.getValue());
			}
			if (fixRotate.getValue() != null) {
				jobParts.getRotateCrop().setEnabled(fixRotate.getValue());
			}
			if (effectOpacity.getValue() != null) {
				jobParts.getEffect().setOpacity(effectOpacity.getValue());
			}
			if (exposure.getValue() != null) {
				jobParts.getColor().setExposure(exposure.getValue());
			}
			if (fixNoise.getValue() != null) {
				jobParts.getNoise().setEnabled(fixNoise.getValue());
			}
			if (fixShake.getValue() != null) {
				jobParts.getShake().setEnabled(fixShake.getValue());
			}

			if (outFormat.get() != null) {
				// The displayed format name is turned back into a codec through
				// OutputCodec.getCodec.
				outputSettings.setOutCodec(OutputCodec.getCodec(outFormat.get()));
			}
			// A quality of 0 counts as unset and is not written.
			if (outQuality.get() != 0) {
				outputSettings.setQuality(outQuality.get());
			}
			// Width and height are written as a pair, then read back, so the properties show
			// whatever size the output settings kept. Those sets fire the listener, but updateJob
			// returns early because updatingJob is still true.
			if (outWidth.getValue() != null && outHeight.getValue() != null && !settingOutSize) {
				settingOutSize = true;
				outputSettings.setOutSize(outWidth.get(), outHeight.get());
				outWidth.set(outputSettings.getOutWidth());
				outHeight.set(outputSettings.getOutHeight());
				settingOutSize = false;
			}
			if (camera.getValue() != null) {
				// The camera is looked up by its display name, the same name updateFromJob stores.
				final Camera cam = CameraLibrary.getInstance().getCameraByDisplayName(camera.getValue());
				jobParts.getFisheye().setCamera(cam);
			}
			if (denoiseDevice.getValue() != null) {
				final String device = denoiseDevice.getValue();
				jobParts.getNoise().setDenoiseDevice(device);
			}
			if (rotAngle.getValue() != null) {
				jobParts.getRotateCrop().setAngle(rotAngle.getValue());
			}

			if (outSpeed.getValue() != null) {
				jobParts.getSpeed().setSpeed(outSpeed.get());
			}

			if (outFps.getValue() != null) {
				outputSettings.setOutFps(outFps.get());
			}

			if (outVolume.getValue() != null) {
				outputSettings.setAudioVolume(outVolume.get());
			}

			if (fixSpeed.getValue() != null) {
				jobParts.getSpeed().setEnabled(fixSpeed.get());
			}

			if (fixFlicker.getValue() != null) {
				jobParts.getFlicker().setEnabled(fixFlicker.getValue());
			}

			if (fixTiltShift.getValue() != null) {
				jobParts.getTiltShift().setEnabled(fixTiltShift.getValue());
			}

			if (fixText.getValue() != null) {
				jobParts.getText().setEnabled(fixText.getValue());
			}

			if (fixEffect.getValue() != null) {
				jobParts.getEffect().setEnabled(fixEffect.getValue());
			}

			if (effectName.getValue() != null) {
				jobParts.getEffect().setEffectName(effectName.getValue());
			}

			if (fixWatermark.getValue() != null) {
				jobParts.getWatermark().setEnabled(fixWatermark.getValue());
			}

			if (noAudio.getValue() != null) {
				outputSettings.setRemoveAudio(noAudio.getValue());
			}

		} finally {
			updatingJob = false;
			job.setBeingUpdated(false);
			job.changed(true);
		}

		// Runs after the finally, with updatingJob false. The name is cleared first, which fires
		// the listener: updateJob runs again, finds the name empty and skips this block, so the
		// preset is applied only once. The preset is then applied if PresetReader finds it, and
		// updateFromJob pulls the preset's settings into the properties. It does this even when no
		// preset is found.
		final String n = lplPresetName.getValue();
		if (n != null && n.length() > 0) {
			lplPresetName.set("");
			final PresetReader pr = new PresetReader();
			final Preset lpl = pr.getLplPreset(n);
			if (lpl != null) {
				lpl.apply(job);
			}
			updateFromJob();
		}
	}

}
