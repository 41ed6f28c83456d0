/*
 * Launches the app under Robolectric to check the consent dialog shown at start. Agreeing
 * dismisses it, reveals the garden home and is remembered for the next launch. Refusing finishes
 * the activity. The Ui helpers launch, find and click views by their visible text.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test public void agreeingOpensTheGardenHomeAndIsRemembered() {
        CalculatorActivity first = Ui.launch().get();
        assertTrue(Ui.screen(first).contains("《隐私政策》和《用户协议》"));
        assertNull(Ui.find(first, "新盆装土  →"));
        Ui.click(first, "同意并继续");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Ui.find(first, "新盆装土  →"));

        // Clearing the dialog record lets the null check on the second launch prove that no new
        // consent dialog opened.
        ShadowDialog.reset();
        CalculatorActivity second = Ui.launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(Ui.find(second, "新盆装土  →"));
    }

    @Test public void refusingClosesTheApp() {
        CalculatorActivity activity = Ui.launch().get();
        Ui.click(activity, "不同意并退出");
        assertTrue(activity.isFinishing());
        assertNull(Ui.find(activity, "新盆装土  →"));
    }
}
