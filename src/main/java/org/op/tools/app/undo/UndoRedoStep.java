/*
 * Action kept by UndoRedoStack, which calls undo and redo outside its lock.
 */
package org.op.tools.app.undo;

public interface UndoRedoStep {
    void undo();

    void redo();
}
