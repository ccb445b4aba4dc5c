/*
 * Maps LEFT and RIGHT key presses to single-frame steps on a VideoPlayerBase.
 * setControlEventFilters installs handle as a KEY_PRESSED filter on the given controls, and a
 * handled event is consumed so nothing later acts on it.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.op.tools.fx.misc.StandardEventsListener;

public class VideoPlayerKeyHandler {
	private VideoPlayerBase player;

	public VideoPlayerKeyHandler(VideoPlayerBase ui) {
		this.player = ui;
	}
	public void handle(KeyEvent ke) {
		// Events already consumed elsewhere are ignored, and the right key steps without resuming
		// playback.
		if (!ke.isConsumed()) {
			if (ke.getCode() == KeyCode.LEFT) {
				player.showPrevFrame();
				ke.consume();
			}
			if (ke.getCode() == KeyCode.RIGHT) {
				player.showNextFrame(false);
				ke.consume();
			}
		}
	}
	public void setControlEventFilters(Control[] controls) {
		StandardEventsListener.setEventFilter(controls,
				KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {			
					@Override
					public void handle(KeyEvent ke) {
						VideoPlayerKeyHandler.this.handle(ke);
					}
				});
	}
}
