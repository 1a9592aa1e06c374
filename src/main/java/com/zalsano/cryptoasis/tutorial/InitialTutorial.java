/*
 * Guides a first puzzle with tooltips. start asks for the first letter and moves to WaitForFirst.
 * The next symbolSelected names the focused symbol's correct letter and switches to WaitForLetter.
 * letterSelected checks each typed letter against the focused symbol's answer and escalates its
 * help on repeated mistakes.
 */
package com.zalsano.cryptoasis.tutorial;

import com.zalsano.cryptoasis.quotes.CryptoSolution;
import com.zalsano.cryptoasis.quotes.Quote;

public class InitialTutorial implements ITutorial {

	private int _ord;
	private CryptoSolution _solution;
	private UIFeedback _ui;
	/**
	 * Counts wrong letters since the last correct one. It is not cleared when the focus moves to
	 * another symbol.
	 */
	private int _wrongAttemptsCount;
	private States _state = States.Start;
	private boolean _talkedAboutTheSame;

	public InitialTutorial(UIFeedback ui, CryptoSolution solution, int startingOrd) {
		_ui = ui;
		_solution = solution;
		_ord = startingOrd;

		_wrongAttemptsCount = 0;
	}

	@Override
	public void start() {
		_ui.showTooltip("The first symbol maps to letter 'P'. Select letter 'P' at the bottom keyboard");
		_state = States.WaitForFirst;
	}

	@Override
	public void symbolSelected(int ord) {
		_ord = ord;
		switch (_state) {
		case WaitForFirst:
			// Compares the chosen symbol's answer with the ord of 'p'.
			if (_solution.getCorrectOrd(ord) != Quote.charOrd('p')) {
				_ui.showTooltip("That's right, you can select any symbol at any time.");
			}
			_ui.showTooltip("This symbol maps to letter '" + Quote.ordChar(_solution.getCorrectOrd(ord)) + "'. Press '" + Quote.ordChar(_solution.getCorrectOrd(ord))
					+ "' on keyboard at the bottom");
			_state = States.WaitForLetter;
			break;
		case WaitForLetter:
			// Said once per instance, the first time a symbol whose answer is 'z' gets focus in
			// WaitForLetter.
			if (_solution.getCorrectOrd(_ord) == Quote.charOrd('z') && !_talkedAboutTheSame) {
				_ui.showTooltip("Note that two symbols that look the same are selected. This means that they map to the same letter");
				_talkedAboutTheSame = true;
			}
			break;
		default:
			break;
		}
		

	}

	@Override
	public void letterSelected(int ord) {

		if (_solution.getCorrectOrd(_ord) == ord) {
			_ui.showTooltip("Correct! That's how correctly guessed symbol looks like. Try guessing the next symbol");
			_state = States.WaitForLetter;
			_wrongAttemptsCount = 0;
		} else {
			// Incorrect ord selected
			if (ord == Quote.charOrd(' ')) {
				// A space shows the reset tip without adding to the wrong count.
				_ui.showTooltip("You can start over at any time by selecting Reset from the menu");
			} else {
				_wrongAttemptsCount++;
				// The first and second mistakes give general advice. From the third on, for
				// example after three wrong letters in a row, the tooltip reveals the answer.
				switch (_wrongAttemptsCount) {
				case 1:
					_ui.showTooltip("Incorrect. You can select another letter or unassign by pressing Back or Space");
					break;
				case 2:
					_ui.showTooltip("Incorrect :( Try another letter");
					break;
				default:
					_ui.showTooltip("The correct letter for this symbol is " + Quote.ordChar(_solution.getCorrectOrd(_ord)));
					break;
				}
			}

		}
	}

	@Override
	public void reset() {
	}

	private enum States {
		Start, WaitForFirst, WaitForLetter
	}

}
