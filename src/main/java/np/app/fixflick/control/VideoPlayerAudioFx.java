/*
 * Plays the audio track of a job's input file with a JavaFX MediaPlayer, driven by frame-based
 * video playback. init builds the Media and player inside a Runnable passed to
 * FxTools.runInWorker, then invokes the registered observers. Until that succeeds, mediaPlayer is
 * null and every control method does nothing, so calls made before init or after a failed load are
 * ignored. Frame numbers are turned into playback time with the job's fps, and dispose stops and
 * releases the player.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class VideoPlayerAudioFx {
	Media media;
	MediaPlayer mediaPlayer;
	/**
	 * Invoked from inside the worker Runnable once the player is constructed, without waiting for
	 * the onReady callback.
	 */
	public final ArrayList<Delegs.VoidObserver> obsAudioExtraction = new ArrayList<>();

	final Job job;
	

	public VideoPlayerAudioFx(Job j) {
		this.media = null;
		this.mediaPlayer = null;
		this.job = j;
	}

	
	public void dispose() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.dispose();
		}
	}

	public void init() {
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				try {
					File videofile = job.getInput(false);
					// Media takes a URL string, so the file goes through URI to URL.
					media = new Media(videofile.toURI().toURL().toString());
					mediaPlayer = new MediaPlayer(media);
					mediaPlayer.setOnReady(new Runnable() {
						@Override
						public void run() {
							System.out.println("MediaPlayer: audio is ready.");
						}
					});
					mediaPlayer.setOnStalled(new Runnable() {
						@Override
						public void run() {
							System.out
									.println("MediaPlayer: Playing of the audio stalled.");
						}
					});
					notifyAudioExtraction();

				} catch (Exception e) {
					System.out
							.println("Playing of audio FAILED, however the video should work...");
					// Leaving the player null turns every later call into a no-op, so video goes
					// on without sound.
					mediaPlayer = null;
					return;
				}
				
			}
		}, null);
	}


	/**
	 * Tracks the requested state only; setPlaying writes it without touching the player, so it can
	 * differ from what the player does.
	 */
	private boolean playing;
	
	public boolean isPlaying() {
		return playing;
	}
	
	public void playPause(boolean playing, int frame) {
		if (mediaPlayer != null) {
			if (playing) {
				try {
					// Seeking first starts the sound at the shown frame; if seek or play throws,
					// the exception is dropped and playing keeps its old value.
					seek(frame);
					mediaPlayer.play();
					this.playing = true;
				} catch(Exception ex) {
				}
			} else {
				mediaPlayer.pause();
				this.playing = false;
			}
		}
	}


	public void seek(int frame) {
		if (mediaPlayer != null) {
			try {
				// The double cast avoids integer division: frame 50 at 25 fps gives 50 * 1000 / 25
				// = 2000 ms.
				Duration millis = Duration.millis((double) frame * 1000 / job.getFps());
				mediaPlayer.seek(millis);
			} catch (Exception ex) {
			}
		}
	}	
	
	public void setPlaying(boolean bool) {
		this.playing = bool;
	}

	public void setRate(double d) {
		if (mediaPlayer != null) {
			mediaPlayer.setRate(d);
		}
	}

	
	public void setVolume(double volume) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume);
		}
	}

	private void notifyAudioExtraction() {
		for (Delegs.VoidObserver observer : obsAudioExtraction) {
			observer.invoke();
		}
	}
}
