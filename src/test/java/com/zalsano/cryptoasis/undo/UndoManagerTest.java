/*
 * Tests UndoManager against a fake key handler that logs every assign as "+" and every clear as
 * "-", each followed by the index and key.
 */
package com.zalsano.cryptoasis.undo;

import static org.junit.Assert.*;

import com.zalsano.cryptoasis.IKeyOperations;

import org.junit.Test;

public class UndoManagerTest {
	/**
	 * The log of calls, in order, made by the operations' undo and redo.
	 */
	private final StringBuilder calls = new StringBuilder();
	private final IKeyOperations keys = new IKeyOperations() {
		public void assignKey(int index, char keyValue) {
			calls.append("+").append(index).append(keyValue);
		}

		public void clearAssignment(int index, char keyValue) {
			calls.append("-").append(index).append(keyValue);
		}
	};

	@Test
	public void undoAndRedoReplayInStackOrder() {
		UndoManager manager = new UndoManager();
		// Undo and redo on an empty manager add nothing to the log.
		manager.undo();
		manager.redo();
		manager.recordOperation(new AssignKeyOperation(1, 'A', keys));
		manager.recordOperation(new UnassignKeyOperation(2, 'B', keys));
		// Undo works from the last recorded step: the unassign of 2B is undone by assigning "+2B",
		// then "-1A", and the third undo finds nothing left. Redo then replays in recorded order.
		manager.undo();
		manager.undo();
		manager.undo();
		assertEquals("+2B-1A", calls.toString());
		manager.redo();
		manager.redo();
		manager.redo();
		assertEquals("+2B-1A+1A-2B", calls.toString());
	}

	@Test
	public void collectionUndoesAllAsOneStep() {
		// A collection is recorded as one step: one undo reverses both members in the order they
		// were added, and one redo reapplies both.
		UndoOperationCollection reset = new UndoOperationCollection();
		reset.add(new UnassignKeyOperation(1, 'A', keys));
		reset.add(new UnassignKeyOperation(2, 'B', keys));
		UndoManager manager = new UndoManager();
		manager.recordOperation(reset);
		manager.undo();
		assertEquals("+1A+2B", calls.toString());
		manager.redo();
		assertEquals("+1A+2B-1A-2B", calls.toString());
	}
}
