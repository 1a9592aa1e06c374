/*
 * Shows one-time gameplay hints as tooltips in reaction to symbol and letter selections.
 * symbolSelected records the focused symbol and counts selections, and letterSelected compares
 * each typed letter with that symbol's answer from the CryptoSolution. Each hint is keyed by name
 * in the private "Crypt" SharedPreferences and reads as enabled when absent. Once a hint is shown
 * it is switched off there, so it stays off in later sessions.
 */
package com.zalsano.cryptoasis.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsano.cryptoasis.quotes.CryptoSolution;

public class GameTutorial implements ITutorial {

    private int _ord;
    private CryptoSolution _solution;
    private UIFeedback _ui;
    private boolean _correctSighted;
    private boolean _wrongSighted;
    private final Context _context;
    /**
     * Counts wrong letters on the current symbol and is cleared by symbolSelected. The clueless
     * hint fires only when it reaches exactly 5, so it shows at most once per symbol.
     */
    private int _ordCounter;
    private int _selectCount;

    public GameTutorial(UIFeedback ui, CryptoSolution solution, int startingOrd, Context context) {
        _ui = ui;
        _solution = solution;
        _ord = startingOrd;
        _context = context;
    }

    @Override
    public void letterSelected(int ord) {
        if (_solution.getCorrectOrd(_ord) == ord) {
            if (enabled("HintCorrect") && !_correctSighted) {
                _ui.showTooltip("Well done! That's how correctly selected symbol looks like");
            }
            _correctSighted = true;
            disable("HintCorrect");
        } else {
            // Once the wrong-letter hint is off or already seen, later wrong letters feed the
            // counter. For example, with HintWrong already off, the fifth wrong letter on one
            // symbol shows the menu suggestion.
            if (enabled("HintWrong") && !_wrongSighted) {
                _ui.showTooltip("Incorrect. That's how incorrctly selected symbol looks like. Try another letter");
                _wrongSighted = true;
                disable("HintWrong");
            } else {
                // Give help about unsolved
                _ordCounter++;
                if (enabled("HintClueless") && _ordCounter == 5) {
                    _ui.showTooltip("If you feel completely clueless about the right letter, try 'Show Hint' from the menu");
                    disable("HintClueless");
                }
            }
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void symbolSelected(int ord) {
        _ord = ord;
        _ordCounter = 0;
        _selectCount++;
        // The equality test means the menu hint can appear only on the fifth symbol selection of
        // this instance.
        if (enabled("HintMenu") && _selectCount == 5) {
            _ui.showTooltip("Check the menu by pressing the Menu button. There are some useful commands and access to Settings");
            disable("HintMenu");
        }
    }

    @Override
    public void reset() {
    }
    
    private boolean enabled(String hint) {
    	SharedPreferences prefs = _context.getSharedPreferences("Crypt", Context.MODE_PRIVATE);
    	return prefs.getBoolean(hint, true);
    }
    
    private void disable(String hint) {
    	SharedPreferences prefs = _context.getSharedPreferences("Crypt", Context.MODE_PRIVATE);
    	prefs.edit().putBoolean(hint, false).commit();
    }
}
