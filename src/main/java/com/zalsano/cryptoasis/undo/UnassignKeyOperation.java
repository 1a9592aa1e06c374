/*
 * Records the removal of character _c from position _ord as a reversible step. Redo clears that
 * assignment again through the controller, and undo restores it with assignKey, mirroring
 * AssignKeyOperation.
 */
package com.zalsano.cryptoasis.undo;

import com.zalsano.cryptoasis.IKeyOperations;

/**
 * Undo/Redo action for removing a key from assignment to an ord
 */
public class UnassignKeyOperation implements IUndoOperation {
    private final int _ord;
    private final char _c;
    private final IKeyOperations _controller;

    public UnassignKeyOperation(int ord, char c, IKeyOperations controller) {
        _ord = ord;
        _c = c;
        _controller = controller;
    }

    public void redo() {
        _controller.clearAssignment(_ord, _c);
    }

    public void undo() {
        _controller.assignKey(_ord, _c);
    }
}
