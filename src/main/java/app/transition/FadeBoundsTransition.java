/*
 * Builds a sequential transition, where ordering 1 runs the transitions in turn: a fade-out (mode
 * 2), then a bounds change, then a fade-in (mode 1).
 */
package app.transition;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

public class FadeBoundsTransition extends TransitionSet {

    public FadeBoundsTransition() {
        setupTransitions();
    }

    private void setupTransitions() {
        setOrdering(1);
        addTransition(new Fade(2)).addTransition(new ChangeBounds()).addTransition(new Fade(1));
    }
}
