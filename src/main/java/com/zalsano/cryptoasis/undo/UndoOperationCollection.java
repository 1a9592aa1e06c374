/*
 * Groups several operations into one history entry, so a single undo or redo call runs the undo or
 * redo of every added operation, in the order they were added.
 */
package com.zalsano.cryptoasis.undo;

import java.util.ArrayList;

public class UndoOperationCollection implements IUndoOperation {
    private final ArrayList<IUndoOperation> _opers = new ArrayList<IUndoOperation>();

    public void add(IUndoOperation oper) {
        _opers.add(oper);
    }

    public void redo() {
        for (IUndoOperation oper : _opers) {
            oper.redo();
        }
    }

    public void undo() {
        for (IUndoOperation oper : _opers) {
            oper.undo();
        }
    }
}
