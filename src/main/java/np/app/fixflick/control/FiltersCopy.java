/*
 * A modal JavaFX dialog that lets the user pick which groups of job settings to copy: color,
 * output, metadata, effects and others. The caller passes the source job, its parts, its output
 * settings and an image flag through setJob, which disables the checkboxes that do not apply. Ok
 * turns every checked, enabled box into a SettingsCopyChoice and keeps it. Unless setDoCopy(false)
 * was called, Ok also hands that choice and the sources to the UI settings clipboard. All and None
 * toggle every box, and Cancel closes without building a choice.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobParts;

public class FiltersCopy extends ModalDialog
{

public static final String FXML = "/np/app/fixflick/view/FiltersCopy.fxml";

@FXML
public CheckBox fxChkColorShadHlCol;
@FXML
public CheckBox fxChkMetaArtist;
@FXML
public CheckBox fxChkMetaComment;
@FXML
public CheckBox fxChkMetaCopyright;
@FXML
public CheckBox fxChkMetaTitle;
@FXML
public CheckBox fxChkEffect;
@FXML
public CheckBox fxChkFlicker;
@FXML
public CheckBox fxChkColorExposure;
@FXML
public CheckBox fxChkFisheye;
@FXML
public CheckBox fxChkSharp;
@FXML
public CheckBox fxChkShake;
@FXML
public CheckBox fxChkNoise;
@FXML
public CheckBox fxChkColorLevels;
@FXML
public CheckBox fxChkColorSat;
@FXML
public CheckBox fxChkColorWb;
@FXML
public CheckBox fxChkRotCrop;
@FXML
public CheckBox fxChkSpeed;
@FXML
public CheckBox fxChkOutSize;
@FXML
public CheckBox fxChkOutFormat;
@FXML
public CheckBox fxChkOutQuality;
@FXML
public CheckBox fxChkOutAudio;
@FXML
public CheckBox fxChkOutInterlace;
@FXML
public CheckBox fxChkColorVignette;
@FXML
public CheckBox fxChkText;
@FXML
public CheckBox fxChkOutVolume;
@FXML
public CheckBox fxChkOutMusic;
@FXML
public CheckBox fxChkTiltShift;
@FXML
public CheckBox fxChkRoundedCorners;
@FXML
public CheckBox fxChkWatermark;

/**
 * Stays null until Ok is pressed, so a caller reading it after Cancel on a fresh dialog gets null.
 */
private SettingsCopyChoice madeChoice = null;
/**
 * When false, Ok only records the choice for the caller and leaves the clipboard untouched.
 */
private boolean doCopy = true;
private Job job;
private OutputSettings outputSettings;
private JobParts jobParts;
/**
 * Set by setJob; when true it disables the video-only boxes and is passed on to the clipboard
 * copy.
 */
private boolean isImage = false;

@Override
protected void doWhenDialogOpen()
{
}

@FXML
public void fxHandleBtnAll()
{
   // Selection is set regardless of disabled state; a disabled box may show as checked, but
   // fxHandleBtnOk still drops it.
   setAllSelected(true);
}

@FXML
public void fxHandleBtnCancel()
{
   // Closes without touching madeChoice, so any earlier result on this instance is kept.
   close();
}

@FXML
public void fxHandleBtnNone()
{
   setAllSelected(false);
}

@FXML
public void fxHandleBtnOk()
{
   // Each flag is true only when its box is both checked and enabled. For example, with isImage
   // true a checked Speed box is disabled by setJob, so choice.speed ends up false.
   SettingsCopyChoice choice = new SettingsCopyChoice();

   choice.colorLevels = fxChkColorLevels.isSelected() && !fxChkColorLevels.isDisabled();
   choice.colorExp = fxChkColorExposure.isSelected() && !fxChkColorExposure.isDisabled();
   choice.colorSat = fxChkColorSat.isSelected() && !fxChkColorSat.isDisabled();
   choice.colorWb = fxChkColorWb.isSelected() && !fxChkColorWb.isDisabled();
   choice.colorShadHlCol = fxChkColorShadHlCol.isSelected() && !fxChkColorShadHlCol.isDisabled();
   choice.colorVignette = fxChkColorVignette.isSelected() && !fxChkColorVignette.isDisabled();
   choice.fisheye = fxChkFisheye.isSelected() && !fxChkFisheye.isDisabled();
   choice.noise = fxChkNoise.isSelected() && !fxChkNoise.isDisabled();
   choice.outAudio = fxChkOutAudio.isSelected() && !fxChkOutAudio.isDisabled();
   choice.outFormat = fxChkOutFormat.isSelected() && !fxChkOutFormat.isDisabled();
   choice.outInterlace = fxChkOutInterlace.isSelected() && !fxChkOutInterlace.isDisabled();
   choice.outQuality = fxChkOutQuality.isSelected() && !fxChkOutQuality.isDisabled();
   choice.outSize = fxChkOutSize.isSelected() && !fxChkOutSize.isDisabled();
   choice.rotCrop = fxChkRotCrop.isSelected() && !fxChkRotCrop.isDisabled();
   choice.shake = fxChkShake.isSelected() && !fxChkShake.isDisabled();
   choice.sharp = fxChkSharp.isSelected() && !fxChkSharp.isDisabled();
   choice.speed = fxChkSpeed.isSelected() && !fxChkSpeed.isDisabled();
   choice.flicker = fxChkFlicker.isSelected() && !fxChkFlicker.isDisabled();
   choice.effect = fxChkEffect.isSelected() && !fxChkEffect.isDisabled();

   choice.watermark = fxChkWatermark.isSelected() && !fxChkWatermark.isDisabled();
   choice.text = fxChkText.isSelected() && !fxChkText.isDisabled();
   choice.metaArtist = fxChkMetaArtist.isSelected() && !fxChkMetaArtist.isDisabled();
   choice.metaComment = fxChkMetaComment.isSelected() && !fxChkMetaComment.isDisabled();
   choice.metaCopyright = fxChkMetaCopyright.isSelected() && !fxChkMetaCopyright.isDisabled();
   choice.metaTitle = fxChkMetaTitle.isSelected() && !fxChkMetaTitle.isDisabled();
   choice.outVolume = fxChkOutVolume.isSelected() && !fxChkOutVolume.isDisabled();
   choice.outMusic = fxChkOutMusic.isSelected() && !fxChkOutMusic.isDisabled();
   // These two boxes are null-checked, so if the layout does not inject them their flags are
   // simply false instead of throwing.
   choice.roundedCorners = fxChkRoundedCorners != null && fxChkRoundedCorners.isSelected() && !fxChkRoundedCorners.isDisabled();
   choice.tiltShift = fxChkTiltShift != null && fxChkTiltShift.isSelected() && !fxChkTiltShift.isDisabled();

   // Stored before the clipboard call so getMadeChoice reflects the choice even when copying is
   // turned off.
   madeChoice = choice;

   if (doCopy)
   {
      // Uses the clipboard instance keyed by ID_UI and passes the fields set by setJob; if setJob
      // was never called these are null and isImage is false.
      SettingsClipboard c = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
      c.copySettings(jobParts, outputSettings, job, isImage, madeChoice);
   }

   close();
}

/**
 * Returns whatever setJob stored, or null before setJob.
 */
public Job getJob()
{
   return job;
}

/**
 * Returns the choice built by the last Ok press, or null if Ok was never pressed.
 */
public SettingsCopyChoice getMadeChoice()
{
   return madeChoice;
}

@FXML
public void initialize()
{
   // Registers each checkbox with ValueRestore, using a key string equal to its field name.
   ValueRestore.bind(fxChkColorExposure, "fxChkColorExposure");
   ValueRestore.bind(fxChkColorLevels, "fxChkColorLevels");
   ValueRestore.bind(fxChkColorSat, "fxChkColorSat");
   ValueRestore.bind(fxChkColorWb, "fxChkColorWb");
   ValueRestore.bind(fxChkColorShadHlCol, "fxChkColorShadHlCol");
   ValueRestore.bind(fxChkFisheye, "fxChkFisheye");
   ValueRestore.bind(fxChkNoise, "fxChkNoise");
   ValueRestore.bind(fxChkOutAudio, "fxChkOutAudio");
   ValueRestore.bind(fxChkOutFormat, "fxChkOutFormat");
   ValueRestore.bind(fxChkOutInterlace, "fxChkOutInterlace");
   ValueRestore.bind(fxChkOutQuality, "fxChkOutQuality");
   ValueRestore.bind(fxChkOutSize, "fxChkOutSize");
   ValueRestore.bind(fxChkRotCrop, "fxChkRotCrop");
   ValueRestore.bind(fxChkSharp, "fxChkSharp");
   ValueRestore.bind(fxChkSpeed, "fxChkSpeed");
   ValueRestore.bind(fxChkShake, "fxChkShake");
   ValueRestore.bind(fxChkFlicker, "fxChkFlicker");
   ValueRestore.bind(fxChkEffect, "fxChkEffect");

   ValueRestore.bind(fxChkMetaArtist, "fxChkMetaArtist");
   ValueRestore.bind(fxChkMetaComment, "fxChkMetaComment");
   ValueRestore.bind(fxChkMetaCopyright, "fxChkMetaCopyright");
   ValueRestore.bind(fxChkMetaTitle, "fxChkMetaTitle");
   ValueRestore.bind(fxChkColorVignette, "fxChkColorVignette");
   ValueRestore.bind(fxChkText, "fxChkText");
   ValueRestore.bind(fxChkOutVolume, "fxChkOutVolume");
   ValueRestore.bind(fxChkOutMusic, "fxChkOutMusic");

   ValueRestore.bind(fxChkWatermark, "fxChkWatermark");
   ValueRestore.bind(fxChkTiltShift, "fxChkTiltShift");

   // Each label is built as "group - item" from two looked-up labels, for example the color label,
   // a dash, then the exposure label.
   fxChkColorExposure.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("colorexposure"));
   fxChkColorLevels.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("colorlevels"));
   fxChkColorSat.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("colorsat"));
   fxChkColorWb.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("whitebal"));
   fxChkColorShadHlCol.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("colorshadhl"));
   fxChkColorVignette.setText(JavaApplication.getLabel("color") + " - " + JavaApplication.getLabel("vignette"));

   fxChkOutAudio.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("remaudio"));
   fxChkOutFormat.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("format2"));
   fxChkOutInterlace.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("deinterlace2"));
   fxChkOutQuality.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("quality2"));
   fxChkOutSize.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("size2"));
   // Colons are stripped from the origvol and music labels before they are joined.
   fxChkOutVolume.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("origvol").replace(":", ""));
   fxChkOutMusic.setText(JavaApplication.getLabel("btnoutput") + " - " + JavaApplication.getLabel("music").replace(":", ""));

   fxChkMetaArtist.setText(JavaApplication.getLabel("meta") + " - " + JavaApplication.getLabel("metaartist"));
   fxChkMetaComment.setText(JavaApplication.getLabel("meta") + " - " + JavaApplication.getLabel("metacomment"));
   fxChkMetaCopyright.setText(JavaApplication.getLabel("meta") + " - " + JavaApplication.getLabel("metacopyright"));
   fxChkMetaTitle.setText(JavaApplication.getLabel("meta") + " - " + JavaApplication.getLabel("metatitle"));
}

/**
 * Used by both the All and None buttons and touches every checkbox field, enabled or not.
 */
private void setAllSelected(boolean selected)
{
   fxChkColorExposure.setSelected(selected);
   fxChkTiltShift.setSelected(selected);
   fxChkRoundedCorners.setSelected(selected);
   fxChkColorLevels.setSelected(selected);
   fxChkColorSat.setSelected(selected);
   fxChkColorWb.setSelected(selected);
   fxChkColorShadHlCol.setSelected(selected);
   fxChkColorVignette.setSelected(selected);
   fxChkFisheye.setSelected(selected);
   fxChkNoise.setSelected(selected);
   fxChkOutAudio.setSelected(selected);
   fxChkOutFormat.setSelected(selected);
   fxChkOutInterlace.setSelected(selected);
   fxChkOutQuality.setSelected(selected);
   fxChkOutSize.setSelected(selected);
   fxChkRotCrop.setSelected(selected);
   fxChkSharp.setSelected(selected);
   fxChkSpeed.setSelected(selected);
   fxChkShake.setSelected(selected);
   fxChkFlicker.setSelected(selected);
   fxChkEffect.setSelected(selected);
   fxChkText.setSelected(selected);

   fxChkMetaArtist.setSelected(selected);
   fxChkMetaComment.setSelected(selected);
   fxChkMetaCopyright.setSelected(selected);
   fxChkMetaTitle.setSelected(selected);
   fxChkOutVolume.setSelected(selected);
   fxChkOutMusic.setSelected(selected);

   fxChkWatermark.setSelected(selected);
}

/**
 * Must be called before Ok is pressed to take effect, because fxHandleBtnOk reads the flag at that
 * moment.
 */
public void setDoCopy(boolean doCopy)
{
   this.doCopy = doCopy;
}

/**
 * Needs the FXML fields to be injected first, since it calls setDisable on them. Call it before
 * the dialog is used so that Ok filters by the right enabled state.
 */
public void setJob(Job job, JobParts jobParts, OutputSettings outputSettings, boolean isImage)
{
   this.job = job;
   this.jobParts = jobParts;
   this.outputSettings = outputSettings;
   this.isImage = isImage;

   // A null outputSettings disables the noise, output and metadata boxes. An image disables speed,
   // shake, flicker, audio and interlace. For example, an image with output settings leaves noise,
   // format, quality, size, volume, music and the metadata boxes enabled.
   fxChkNoise.setDisable(outputSettings == null);
   fxChkSpeed.setDisable(isImage);
   fxChkShake.setDisable(isImage);
   fxChkFlicker.setDisable(isImage || outputSettings == null);
   fxChkOutAudio.setDisable(isImage || outputSettings == null);
   fxChkOutVolume.setDisable(outputSettings == null);
   fxChkOutMusic.setDisable(outputSettings == null);
   fxChkOutFormat.setDisable(outputSettings == null);
   // Interlace is the only box that also depends on job being non-null.
   fxChkOutInterlace.setDisable(isImage || job == null || outputSettings == null);
   fxChkOutQuality.setDisable(outputSettings == null);
   fxChkOutSize.setDisable(outputSettings == null);

   fxChkMetaArtist.setDisable(outputSettings == null);
   fxChkMetaComment.setDisable(outputSettings == null);
   fxChkMetaCopyright.setDisable(outputSettings == null);
   fxChkMetaTitle.setDisable(outputSettings == null);
}

}
