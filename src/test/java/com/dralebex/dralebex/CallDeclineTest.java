package com.dralebex.dralebex;

import static com.dralebex.dralebex.MessagesTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralebex.dralebex.view.CallRingingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Declining a doorbell call; a class of its own, as each call comes to a newly started app. */
@RunWith(RobolectricTestRunner.class)
public class CallDeclineTest {
    @Before
    public void setUp() throws Exception {
        CallRingingTest.prepare();
    }

    @Test
    public void decliningADoorbellCallHangsUp() throws Exception {
        CallRingingActivity ringing = CallRingingTest.ring("ring2", uid("RNGD")).get();
        ringing.findViewById(R.id.RL_handup).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ringing.isFinishing());
        assertEquals(null, shadowOf(ringing).getNextStartedActivity());
        // the call is over: opening the ringing screen again without a new call goes to the main screen
        assertFalse(ringing.getSharedPreferences("PageDataConfig", 0).getBoolean("isPushInfoIn", true));
    }
}
