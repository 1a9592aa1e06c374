/*
 * Tracks a player's progress on one cryptogram. cryptoMap() builds the cipher map from the quote
 * and counts its letters, and must run before isSolved or getCorrectOrd on a fresh instance;
 * restore() sets both from a bundle instead. Guesses are kept in a sparse array from symbol to
 * letter.
 */
package com.zalsano.cryptoasis.quotes;

import android.os.Bundle;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;

public class CryptoSolution {

	/**
	 * Index is a symbol slot; the value is the letter ord it encodes (0 for A), or -1 for an
	 * unused slot.
	 */
	private int[] _map;
	private Quote _quote;
	private SparseIntArray _solution = new SparseIntArray();
	/**
	 * Count of slots in _map that are not -1, that is, the quote's distinct letters.
	 */
	private int _uniqueLetters;

	public CryptoSolution() {
	}

	public CryptoSolution(Quote quote) {
		_quote = quote;
	}

	public int[] cryptoMap() {
		if (_map == null) {
			_map = _quote.CryptoMap();
			countUniqueLetters();
		}
		return _map;
	}

	private void countUniqueLetters() {
		for (int i = 0; i < _map.length; i++)
			if (_map[i] != -1)
				_uniqueLetters++;
	}

	public boolean isSolved() {
		// Sizes must match first, so an unfinished grid is never reported solved; then each guess
		// is checked against the map.
		if (_uniqueLetters == _solution.size()) {
			for (int i = 0; i < _solution.size(); i++) {
				int ord = _solution.keyAt(i);
				int val = _solution.valueAt(i);
				if (_map[ord] != val)
					return false;
			}
			return true;
		} else
			return false;
	}

	public boolean assign(int ord, char c) {
		// A letter already given to any symbol is refused; a symbol given a new free letter has
		// its old entry overwritten.
		if (!isAssigned(Quote.charOrd(c))) {
			_solution.put(ord, Quote.charOrd(c));
			return true;
		} else
			return false;
	}

	public boolean isAssigned(int charOrd) {
		return _solution.indexOfValue(charOrd) != -1;
	}

	public int getSymbolForLetter(int letterOrd) {
		int index = _solution.indexOfValue(letterOrd);
		return index != -1 ? _solution.keyAt(index) : -1;
	}

	public void unassign(int ord) {
		_solution.delete(ord);
	}

	public Quote getQuote() {
		return _quote;
	}

	public int getAssigned(int ord) {
		// SparseIntArray.get returns 0 for a missing key, and 0 is also the ord of A, so the key
		// is checked first in order to return -1.
		return _solution.indexOfKey(ord) >= 0 ? _solution.get(ord) : -1;
	}

	public void clearAssignments() {
		_solution.clear();
	}

	public Collection<Integer> getAssignments() {
		ArrayList<Integer> assignments = new ArrayList<Integer>(_solution.size());
		for (int i = 0; i < _solution.size(); i++)
			assignments.add(_solution.keyAt(i));
		return assignments;
	}

	public void save(Bundle outState) {
		outState.putInt("UniqueLetters", _uniqueLetters);
		_quote.save(outState);
		saveMap(outState);
		saveSolution(outState);
	}

	private void saveSolution(Bundle outState) {
		for (int i = 0; i < _solution.size(); i++) {
			outState.putInt("Key" + i, _solution.keyAt(i));
			outState.putInt("Value" + i, _solution.valueAt(i));
		}
		outState.putInt("SolutionSize", _solution.size());
	}

	private void saveMap(Bundle outState) {
		outState.putIntArray("Map", _map);
	}

	public void restore(Bundle state) {
		// Restored rather than recounted, because cryptoMap skips counting once _map is set.
		_uniqueLetters = state.getInt("UniqueLetters", 0);
		if (_quote == null)
			_quote = new Quote();
		_quote.restore(state);
		_map = state.getIntArray("Map");
		loadSolution(state);
	}

	private void loadSolution(Bundle state) {
		// -1 when no solution was saved, so the loop does not run.
		int size = state.getInt("SolutionSize", -1);
		for (int i = 0; i < size; i++) {
			int key = state.getInt("Key" + i);
			int val = state.getInt("Value" + i);
			_solution.put(key, val);
		}
	}

	public int getCorrectOrd(int cryptOrd) {
		return _map[cryptOrd];
	}

}
