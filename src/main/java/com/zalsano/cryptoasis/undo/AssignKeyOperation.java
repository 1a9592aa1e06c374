package com.zalsano.cryptoasis.undo;

import com.zalsano.cryptoasis.IKeyOperations;

/**
 * Undo action for a single assignment of a key To an ORD in a series of crypto controls.
 */
public class AssignKeyOperation implements IUndoOperation {
    private final int _ord;
    private final char _c;
    private final IKeyOperations _controller;

    public AssignKeyOperation(int ord, char c, IKeyOperations controller) {
        _ord = ord;
        _c = c;
        _controller = controller;
    }

    public void redo() {
        // Replays the assignment this operation records; undo clears the same ord and character
        // pair.
        _controller.assignKey(_ord, _c);
    }

    public void undo() {
        // Passes the character too, so the controller clears exactly the pair that redo assigns.
        _controller.clearAssignment(_ord, _c);
    }
}
