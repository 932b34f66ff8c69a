package app.transition;

import androidx.transition.v_2;

public class FadeBoundsTransition extends v_2 {

    public FadeBoundsTransition() {
        setupTransitions();
    }

    /**
     * Called once from the constructor, and the three children are added in the order written.
     */
    private void setupTransitions() {
        m0(1);
        e0(new androidx.transition.f_2(2)).e0(new androidx.transition.c_2()).e0(new androidx.transition.f_2(1));
    }
}
