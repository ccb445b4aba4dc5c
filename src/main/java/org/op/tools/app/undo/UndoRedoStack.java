package org.op.tools.app.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * One global undo/redo history. Steps are pushed from worker threads and undone or redone from the
 * UI thread, so every access is synchronized. A push drops the steps that could have been redone.
 */
public class UndoRedoStack {
    private final List<UndoRedoStep> steps = new ArrayList<>();
    private int position = 0;

    public synchronized void push(UndoRedoStep step) {
        while (steps.size() > position) {
            steps.remove(steps.size() - 1);
        }
        steps.add(step);
        position = steps.size();
    }

    public void undo() {
        UndoRedoStep step;
        synchronized (this) {
            if (position == 0) {
                return;
            }
            step = steps.get(--position);
        }
        step.undo();
    }

    public void redo() {
        UndoRedoStep step;
        synchronized (this) {
            if (position >= steps.size()) {
                return;
            }
            step = steps.get(position++);
        }
        step.redo();
    }
}
