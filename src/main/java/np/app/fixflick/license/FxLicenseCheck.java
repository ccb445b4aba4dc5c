/*
 * Works out what a label should say about the license state, and opens the license key dialog when
 * a key is still needed. getLicenseChecker builds the checker class named by the app property
 * "lcc" through reflection and falls back to LicenseCheckerActivation. checkLicense asks that
 * checker whether a key is needed, then reads the stored key from option slot 0. It picks the
 * label text "activated", "BETA", "DEMO" or empty, and sets it on the JavaFX UI thread.
 */
package np.app.fixflick.license;

import java.lang.reflect.Constructor;

import javafx.scene.control.Labeled;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.LicenseKeyDialog;

import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.app.license3.LicenseCheckerActivation;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.IAboutLicenseCheck;

public class FxLicenseCheck implements IAboutLicenseCheck {

	/**
	 * Loads the class named by "lcc" and calls its public no-argument constructor. Any exception
	 * is logged and a LicenseCheckerActivation is returned instead, so callers always get a
	 * checker. This covers a missing property, an unknown class, no such constructor or a failed
	 * cast. Each call builds a new instance.
	 */
	public static ILicenseChecker getLicenseChecker() {
		try {
			final Class<?> cls = Class.forName(FxApp.getApp().getPropertyString("lcc"));
			final Constructor<?> constructor = cls.getConstructor();
			final Object checker = constructor.newInstance();
			return (ILicenseChecker) checker;
		} catch (final Exception e) {
			JavaApplication.log(e);
		}
		return new LicenseCheckerActivation();
	}

	@Override
	public boolean checkLicense(final Labeled show, final boolean showIfActivated) {
		boolean licensed = false;

		if (!getLicenseChecker().needsLicenseKey()) {
			showIsActivated(show, showIfActivated);
			licensed = true;
		} else { // we need a key
			final String key = AppOptionsStore.getInstance().getOption(0);
			if (new KeyChecker().isSpecialOrPromoLicense(JavaApplication.getApp(), key)) {
				showIsActivated(show, showIfActivated);
				licensed = true;
			} else {
				// getLicenseChecker builds a fresh checker here as well, separate from the one
				// used for needsLicenseKey.
				final ILicenseChecker licenseChecker = getLicenseChecker();

				if (JavaApplication.getApp().isBetaVersion()) {
					showText(show, "BETA");
					licensed = true;
				} else if (licenseChecker.getLicenseLevel(key) == 0) {
					showText(show, "DEMO");
					licensed = true;
				} else {
					showIsActivated(show, showIfActivated);
					licensed = true;
				}
			}
		}
		return licensed;
	}

	/**
	 * Text is set through runInUiThread so that callers off the JavaFX thread can use this. When
	 * showIfActivated is false the label is cleared instead.
	 */
	protected void showIsActivated(final Labeled show, final boolean showIfActivated) {
		FxTools.runInUiThread(new Runnable() {
			@Override
			public final void run() {
				if (showIfActivated) {
					show.setText(JavaApplication.getLabel("activated"));
				} else {
					show.setText("");
				}
			}
		});
	}

	@Override
	public void showLicenseKeyInput() {
		// The dialog opens only when a key is needed. Its FXML is loaded and the controller shows
		// it modally over the main stage.
		if (FxLicenseCheck.getLicenseChecker().needsLicenseKey()) {
			final FxRootControl licenseDiag = FxTools.load("/np/app/fixflick/view/LicenseKeyDialog.fxml");
			((LicenseKeyDialog) licenseDiag.controller).showModal(licenseDiag, FxApp.getApp().getMainStage(), JavaApplication.getLabel("lickey"), StageStyle.UTILITY);
		}
	}

	/**
	 * Wraps setText in runInUiThread so the label is changed on the JavaFX thread whatever thread
	 * calls it.
	 */
	protected void showText(final Labeled control, final String text) {
		FxTools.runInUiThread(new Runnable() {
			@Override
			public void run() {
				control.setText(text);
			}
		});

	}

}
