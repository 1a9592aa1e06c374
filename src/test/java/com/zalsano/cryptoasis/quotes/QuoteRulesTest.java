/*
 * Unit tests for Quote's line reflow, its map of cipher letters, and CryptoSolution's guess
 * bookkeeping, including a save and restore through a Bundle.
 */
package com.zalsano.cryptoasis.quotes;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuoteRulesTest {

	@Test
	public void reflowPushesCrossingWordsAndDropsLeadingSpaces() {
		// At width 5, "cdef" would start at 3 and cross the line end at 5, so spaces push it to 5.
		// A second call at 5 changes nothing, and width 4 gives the text the original would give
		// at width 4.
		Quote quote = new Quote("A", "ab cdef gh ij", Quote.Difficulty.Easy, 1);
		quote.adjustQuoteWithoutHyphenation(5);
		assertEquals("ab   cdef gh ij", quote.getText());
		quote.adjustQuoteWithoutHyphenation(5);
		assertEquals("ab   cdef gh ij", quote.getText());
		quote.adjustQuoteWithoutHyphenation(4);
		// At width 4 "cdef" fills 4 to 7, so the space that would start the next line is dropped
		// and "gh" follows straight on.
		assertEquals("ab  cdefgh  ij", quote.getText());
		quote.restoreQuote();
		assertEquals("ab cdef gh ij", quote.getText());

		// A word longer than the line cannot be pushed anywhere, so it stays as it is.
		Quote longWord = new Quote("A", "abcdefgh", Quote.Difficulty.Easy, 1);
		longWord.adjustQuoteWithoutHyphenation(3);
		assertEquals("abcdefgh", longWord.getText());
	}

	@Test
	public void cryptoMapHoldsEachLetterOnce() {
		// Upper and lower case count as one letter and punctuation is skipped, so "Aa b!" uses
		// exactly two ordinals, 0 and 1, and every other entry is -1.
		int[] map = new Quote("A", "Aa b!", Quote.Difficulty.Easy, 1).CryptoMap();
		int used = 0;
		for (int ord : map)
			if (ord != -1) {
				used++;
				assertTrue(ord == 0 || ord == 1);
			}
		assertEquals(2, used);
		assertEquals(-1, Quote.charOrd('!'));
		assertEquals(25, Quote.charOrd('z'));
	}

	@Test
	public void solutionTakesEachLetterOnceAndIsSolvedOnlyWhenAllRight() {
		// The map is read in reverse to find which cipher symbol stands for 'a' (ordinal 0) and
		// which for 'b' (ordinal 1).
		CryptoSolution solution = new CryptoSolution(new Quote("A", "abba", Quote.Difficulty.Easy, 1));
		int[] map = solution.cryptoMap();
		int a = -1, b = -1;
		for (int i = 0; i < map.length; i++) {
			if (map[i] == 0) a = i;
			if (map[i] == 1) b = i;
		}
		// Guesses ignore case, and a letter can sit on only one symbol: 'B' on a's symbol is
		// taken, the same letter on b's symbol is refused, and a wrong guess leaves it unsolved.
		assertTrue(solution.assign(a, 'B'));
		assertFalse(solution.assign(b, 'B'));
		assertEquals(a, solution.getSymbolForLetter(1));
		assertFalse(solution.isSolved());
		solution.unassign(a);
		assertEquals(-1, solution.getAssigned(a));
		assertTrue(solution.assign(a, 'a'));
		assertFalse(solution.isSolved());
		assertTrue(solution.assign(b, 'b'));
		assertTrue(solution.isSolved());

		// A solution rebuilt from the saved Bundle keeps the quote, the correct ordinals and the
		// guesses.
		Bundle state = new Bundle();
		solution.save(state);
		CryptoSolution restored = new CryptoSolution();
		restored.restore(state);
		assertTrue(restored.isSolved());
		assertEquals(0, restored.getCorrectOrd(a));
		assertEquals("abba", restored.getQuote().getText());
		restored.clearAssignments();
		assertFalse(restored.isSolved());
	}
}
