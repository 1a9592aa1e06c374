/*
 * Keeps two stacks of operations. recordOperation pushes a step that has already been applied.
 * undo reverses the newest step and moves it to the redo stack, and redo reapplies it and moves it
 * back.
 */
package com.zalsano.cryptoasis.undo;

import java.util.Stack;

/**
 * Basic manager for undo and redo history
 */
public class UndoManager {
    private Stack<IUndoOperation> _undoList = new Stack<IUndoOperation>();
    private Stack<IUndoOperation> _redoList = new Stack<IUndoOperation>();

    public void recordOperation(IUndoOperation oper) {
        // A new operation ends the redo history.
        _undoList.push(oper);
        _redoList.clear();
    }

    public void undo() {
        // An empty stack makes the call a no-op, and the same holds for redo.
        if (!_undoList.isEmpty()) {
            IUndoOperation oper = _undoList.pop();

            oper.undo();

            _redoList.push(oper);
        }
    }

    public void redo() {
        if (!_redoList.isEmpty()) {
            IUndoOperation oper = _redoList.pop();

            oper.redo();

            _undoList.push(oper);
        }
    }
}
