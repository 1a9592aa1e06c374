/*
 * Holds one quote with its author, difficulty and index, and turns its text into a random
 * substitution map of its letters. charOrd reduces letters of either case to ords 0 to 25, and
 * every other character maps to -1. adjustQuoteWithoutHyphenation rewrites the text for a fixed
 * line width but keeps the first text, so restoreQuote or a later adjustment starts again from it.
 */
package com.zalsano.cryptoasis.quotes;

import android.os.Bundle;

import java.util.Random;

public class Quote {

	public enum Difficulty {
		Tutorial,
		Easy,
		Medium,
		Hard
	}

	private String _author;
	private String _quote;
	private String _originalQuote;
	private Difficulty _difficulty;
	private int quoteIndex;
	/**
	 * Shared by all quotes, so each CryptoMap call places letters anew.
	 */
	private static Random _rand = new Random();

	public Quote(String author, String quote, Difficulty difficulty, int index) {
		_quote = quote;
		_difficulty = difficulty;
		_author = author;
		quoteIndex = index;
	}

	public Quote() {
	}

	public String getText() {
		return _quote;
	}

	public int[] CryptoMap() {
		// Each distinct letter in the text goes into a random free slot, and that slot index
		// serves as its cipher symbol.
		int[] ords = new int[26];
		for (int i = 0; i < ords.length; i++)
			ords[i] = -1;
		for (int i = 0; i < _quote.length(); i++) {
			int c = charOrd(_quote.charAt(i));
			if (c != -1 && !Contains(ords, c))
				Put(ords, c);
		}
		return ords;
	}

	public void restoreQuote() {
		if (_originalQuote != null)
			_quote = _originalQuote;
	}

	// adjust the quote to fit lines of the given length
	// without using hyphenation:
	// words crossing a line end are padded to the next line
	// and spaces falling on a line start are removed
	public void adjustQuoteWithoutHyphenation(int lettersPerLine) {
		// Later calls start again from the first text, so adjustments for different widths do not
		// stack.
		if (_originalQuote == null)
			_originalQuote = _quote;
		else
			_quote = _originalQuote;
		// pos is the first index of each line; the text grows or shrinks inside the loop, so its
		// length is read again on every pass.
		for (int pos = lettersPerLine; pos < _quote.length(); pos += lettersPerLine) {
			if (_quote.charAt(pos) == ' ') {
				// A space at a line start is removed, unless it is the last character, and the
				// rest shifts one place left.
				if (pos < _quote.length() - 1)
					_quote = _quote.substring(0, pos) + _quote.substring(pos + 1);
			}

			else {
				int prevChar = pos;
				while (prevChar >= 0 && _quote.charAt(prevChar) != ' ')
					prevChar--;
				// Counts the word's characters left on the previous line. Example: width 10 and
				// HELLO WONDERFUL: pos 10 holds E, the space is at 5, so spaces is 4, and four
				// spaces inserted after it move W to index 10.
				int spaces = pos - prevChar - 1;

				// A word as long as a line or longer, or text with no space before pos, is left
				// where it is.
				if (spaces < lettersPerLine) {
					// push the word to the next line
					StringBuilder head = new StringBuilder(_quote.substring(0, prevChar + 1));
					int tailPos = prevChar + 1;
					for (; spaces > 0; spaces--)
						head.append(' ');
					_quote = head.append(_quote, tailPos, _quote.length()).toString();
				}
			}
		}
	}

	public static int charOrd(char c) {
		int i = c;
		// Lowercase a to z (97 to 122) becomes uppercase first; for example c is 99, becomes 67
		// and yields 2.
		if (i >= 97 && i <= 97 + 26 - 1)
			i = i - 97 + 'A';
		return i >= 65 && i <= 65 + 26 - 1 ? i - 65 : -1;
	}

	public static char ordChar(int ord) {
		return (char) (ord + 'A');
	}

	private boolean Contains(int[] ords, int c) {
		for (int i = 0; i < ords.length; i++)
			if (ords[i] == c)
				return true;
		return false;
	}

	private void Put(int[] ords, int c) {
		// Ends because CryptoMap calls this only for a letter not yet stored, and there are only
		// 26 letters, so a free slot remains.
		while (true) {
			int index = _rand.nextInt(ords.length);
			if (ords[index] == -1) {
				ords[index] = c;
				return;
			}
		}
	}

	public String getAuthor() {
		return _author;
	}

	public void save(Bundle outState) {
		outState.putString("Quote", _quote);
		outState.putString("OriginalQuote", _originalQuote);
		outState.putString("Author", _author);
		outState.putString("Difficulty", _difficulty.toString());
		outState.putInt("QuoteIndex", quoteIndex);
	}

	public void restore(Bundle state) {
		_quote = state.getString("Quote");
		_originalQuote = state.getString("OriginalQuote");
		_author = state.getString("Author");
		// valueOf needs the exact enum name written by save.
		_difficulty = Difficulty.valueOf(state.getString("Difficulty"));
		quoteIndex = state.getInt("QuoteIndex");
	}

	public int getIndex() {
		return quoteIndex;
	}

	public Difficulty getDifficulty() {
		return _difficulty;
	}

}
