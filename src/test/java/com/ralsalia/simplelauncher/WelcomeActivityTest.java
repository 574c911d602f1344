/*
 * Drives the first-launch guide with Robolectric. Each test builds a fresh WelcomeActivity and
 * presses its next button or the back key, then checks the pager page, the button label, the
 * first-launch flag kept by LaunchNavigator and the next started activity. One test walks forward:
 * the press made on the last page clears the flag and opens EasyModeActivity. The other walks
 * backward: back on page 0 finishes the guide without clearing the flag or starting anything.
 */
package com.ralsalia.simplelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralsalia.simplelauncher.easymode.EasyModeActivity;
import com.ralsalia.simplelauncher.permissions.LaunchNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void nextMovesPagesThenEnterEndsGuideIntoEasyMode() {
        // setup() runs the activity through create, start and resume, so its views are laid out
        // before they are looked up.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        TextView next = activity.findViewById(R.id.next);

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // The middle page keeps the btn_next label, and only index 2 switches it to btn_enter.
        assertEquals(activity.getString(R.string.btn_next), next.getText().toString());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.btn_enter), next.getText().toString());

        // The flag is checked just before the last press, so its change can only come from that
        // press.
        assertTrue(LaunchNavigator.isFirstLaunch(activity));
        next.performClick();
        assertFalse(LaunchNavigator.isFirstLaunch(activity));
        assertEquals(EasyModeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsBackAndOnFirstPageLeavesGuidePending() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Starting on page 1 lets the first back press show a step back rather than leaving.
        pager.setCurrentItem(1);

        pressBack(activity);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertTrue(LaunchNavigator.isFirstLaunch(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Sends a down and then an up event, because an activity handles back only when the key is
     * released after a tracked press.
     */
    private static void pressBack(WelcomeActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
