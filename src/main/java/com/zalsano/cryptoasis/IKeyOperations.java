/*
 * Declares callbacks that assign a character to an indexed key and clear that assignment.
 */
package com.zalsano.cryptoasis;

public interface IKeyOperations {
	public void assignKey(int index, char keyValue);
	public void clearAssignment(int index, char keyValue);
}
