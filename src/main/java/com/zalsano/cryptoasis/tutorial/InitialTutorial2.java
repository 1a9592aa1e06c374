/*
 * Runs a scripted walkthrough on a fixed puzzle, advancing a state machine one expected action at
 * a time. letterSelected moves forward only when the typed letter and the focused symbol's answer
 * both fit the current step. The steps are P, a deliberate wrong S on the U symbol, U, a wrong T
 * on the Z symbol, a space to unassign it, Z, and finally E, which calls finished().
 * symbolSelected tracks focus and can jump straight to WaitForE, and reset restarts the script.
 */
package com.zalsano.cryptoasis.tutorial;

import com.zalsano.cryptoasis.quotes.CryptoSolution;
import com.zalsano.cryptoasis.quotes.Quote;

public class InitialTutorial2 implements ITutorial {

    private int _ord;
    private CryptoSolution _solution;
    private UIFeedback _ui;
    
    private States _state = States.Start;
    /**
     * Holds the focus passed to the constructor, which reset restores so ordMatches again refers
     * to the first symbol.
     */
    private int _initialOrd;

    public InitialTutorial2(UIFeedback ui, CryptoSolution solution, int startingOrd) {
        _ui = ui;
        _solution = solution;
        _ord = startingOrd;
        _initialOrd = startingOrd;
    }

    @Override
    public void start() {
        _ui.showTooltip("The first symbol maps to letter 'P'. Select letter 'P' at the bottom keyboard");
        _state = States.WaitForP;
    }

    @Override
    public void symbolSelected(int ord) {
        _ord = ord;
        // Checked in every state: focusing any symbol whose answer is 'E' shows the menu tooltip
        // again and forces WaitForE, even mid-script.
        if (ordMatches(Quote.charOrd('E'))) {
        	_ui.showTooltip("Nice. Open the menu by pressing the Menu button. You can close it by pressing the Menu button again. " +
        			"You can read help about the available commands in the menu. Note that it is wider than the screen " +
        			"so you can scroll left and right to access all commands. Now close the menu and tap letter 'E'.");
        	_state = States.WaitForE;
        }
    }

    @Override
    public void letterSelected(int ord) {

    	switch (_state) {
    		case WaitForP: 
    			if ((ord == Quote.charOrd('P')) && ordMatches(ord)) {
    				_ui.showTooltip("Well done. Note what the correctly mapped symbol looks like - it shows letter P on green background. "+
		                    "Now, tap letter 'S and see what happens.");
    		    	_state = States.WaitForS;
    			}
    			break;
    		case WaitForS:
    			// A wrong S typed while the focused symbol hides U demonstrates a mistake. Typing
    			// U right away skips that lesson and jumps to WaitForT.
    			if ((ord == Quote.charOrd('S')) && ordMatches(Quote.charOrd('U'))) {
	    			_ui.showTooltip("Good. Note that how letter 'S' is displayed - it means you guessed wrong. " +
	    					"Now, select letter 'U' to continue.");
			    	_state = States.WaitForU;
    			} else if ((ord == Quote.charOrd('U')) && ordMatches(ord)) {
	    			_ui.showTooltip("Too fast. Try selecting wrong symbol some other time to see the effect. Anyway, note how " +
		    				"two symbols are highlighted, one with blue another with orange. The symbols look the same and they " +
		    				"hide the same letter. Blue highlight shows focus. Try typing 'T' this time.");
			    	_state = States.WaitForT;
				} 
    			break;
    		case WaitForU:	
    			if ((ord == Quote.charOrd('U')) && ordMatches(ord)) {
	    			_ui.showTooltip("Right. Now note how two symbols are highlighted, one with blue another with orange. The symbols " +
		    				"look the same and they hide the same letter. Blue highlight shows focus. Try typing 'T' this time.");
			    	_state = States.WaitForT;
    			}
    			break;
    		case WaitForZ:
    			if ((ord == Quote.charOrd('Z')) && ordMatches(ord)) {
    				_ui.showTooltip("Now you need to decrypt two remaining symbols. You can select any unsolved symbol at any time - try selecting the last symbol.");
    				// Advancing from here needs E typed on a symbol whose answer is 'E'.
    				_state = States.WaitForE;
    			}
    			break;
    		case WaitForT:
    			// T on the Z symbol only shows the undo tip and keeps the state. The script
    			// advances only when a space arrives while the Z symbol is still focused.
    			if ((ord == Quote.charOrd('T')) && ordMatches(Quote.charOrd('Z'))) {
	    			_ui.showTooltip("OK. So now you see what two related incorrectly assigned symbols look like. " +
		    				"You can revert your selection " +
		    				"by pressing 'Back' button or by selecting 'Undo' from the menu. Try one of those.");
			} else if ((ord == Quote.charOrd(' ')) && ordMatches(Quote.charOrd('Z'))) {
	    			_ui.showTooltip("Good. Explore menu later - there are many useful tools there. Now tap letter 'Z'.");
			    	_state = States.WaitForZ;
			}
    			break;
    		case WaitForE: 
    			if (ord == Quote.charOrd('E') && ordMatches(ord)) {
    				_ui.showTooltip(
    						"  Last letter. Note that every time you start a quote the symbols are randomly assigned to letters, so it does not make sense memorising them. Instead, base your logic on finding the same symbols, symbol location withing a word, and the number of symbols in a word.\n" +
    						"  Now, try guessing the last letter or use Show Hint command from the menu.");
    				_state = States.End;
    				_ui.finished();
    			}
    			break;
    	default:
			break;
    		
    	}
    }

	/**
	 * True when the given ord equals the focused symbol's answer. Callers pass either the typed
	 * letter or the letter the step expects.
	 */
	private boolean ordMatches(int ord) {
		return ord == _solution.getCorrectOrd(_ord);
	}

    @Override
    public void reset() {
    	// Restores state and focus before start(), so the first tooltip and WaitForP apply to the
    	// initial symbol.
    	_state = States.Start;
    	_ord = _initialOrd;
    	start();
    }
    
	private enum States {
		Start, WaitForP, WaitForS, WaitForU, WaitForZ, WaitForT, WaitForE, End
	}

}
