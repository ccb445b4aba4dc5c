package np.app.fixflick.control;

import org.op.tools.fx.FxTools;

/**
 * The editor's delayed preview: a burst of filter changes shows a quick preview at once (again at
 * most every QUICK_MS while changes go on) and the full frame once no change came for QUIET_MS.
 * While stopped nothing is shown; a pending update is shown after resume.
 */
public abstract class EditorBase implements IEditor {
    private static final long QUICK_MS = 100;
    private static final long QUIET_MS = 300;

    protected volatile boolean disposed;
    private volatile boolean stopped;
    private long requested;
    private long quickShown;
    private final Object lock = new Object();

    protected abstract void quickUpdatePreview();

    protected void startDelayedUpdateThread() {
        Thread t = new Thread(() -> {
            try {
                while (!disposed) {
                    synchronized (lock) {
                        while (!disposed && (requested == 0 || stopped)) {
                            lock.wait(1000);
                        }
                        long now = System.currentTimeMillis();
                        if (requested > quickShown && now - quickShown >= QUICK_MS) {
                            quickShown = now;
                            FxTools.runInUiThread(this::quickUpdatePreview);
                        }
                        if (now - requested >= QUIET_MS) {
                            requested = 0;
                            quickShown = 0;
                            FxTools.runInUiThread(this::updateFilterCacheAndShowCurrentFrame);
                        }
                    }
                    Thread.sleep(40);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "editor-update");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void updateFilterCacheAndShowCurrentFrameDelayed() {
        synchronized (lock) {
            requested = System.currentTimeMillis();
            lock.notifyAll();
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void resume() {
        synchronized (lock) {
            stopped = false;
            lock.notifyAll();
        }
    }
}
