package com.zalsano.cryptoasis.undo;

/**
 * Basic interface to an operation in a history stack
 */
public interface IUndoOperation {
    /**
     * Reverts the effect of the operation.
     */
    void undo();

    /**
     * Applies the operation again after an undo.
     */
    void redo();
}
