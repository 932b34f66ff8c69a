/*
 * Builds ModifyKeyUserNameActivity directly from an intent carrying a PreferenceItem, and checks
 * that the name field is filled from the item's value. An empty name must be refused with a toast
 * while the page stays open. A non-empty name must give a success toast, RESULT_OK, and a
 * finishing page.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import app.model.PreferenceItem;

import com.dralebex.dralebex.view.ModifyKeyUserNameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The page has no caller in the app; it is opened as its intent says (extra LockUserVo). */
@RunWith(RobolectricTestRunner.class)
public class ModifyKeyUserNameTest {
    @Test
    public void renameRefusesAnEmptyNameAndSavesANewOne() {
        // The item's value is what the page must show in its name field.
        PreferenceItem user = new PreferenceItem();
        user.setValue("Grandma");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyKeyUserNameActivity.class)
                .putExtra("LockUserVo", user);
        ModifyKeyUserNameActivity page = Robolectric.buildActivity(ModifyKeyUserNameActivity.class, intent).setup().get();
        EditText name = page.findViewById(R.id.et_user_name);
        assertEquals("Grandma", name.getText().toString());

        name.setText("");
        page.findViewById(R.id.btn_complete).performClick();
        // The main looper is idled so the toast posted by the click is shown before lastToast
        // reads it.
        ShadowLooper.idleMainLooper();
        assertEquals(page.getString(R.string.key_user_name_empty_error), lastToast());
        // A refused name must leave the page open for another try.
        assertFalse(page.isFinishing());

        name.setText("Grandpa");
        page.findViewById(R.id.btn_complete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page.getString(R.string.alert_save_success), lastToast());
        // The caller receives RESULT_OK along with the page finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
