/*
 * Checks that each of SettingsActivity's five items opens its screen, and that back closes it. The
 * password item passes setPw while no PIN is stored and authPw once one is. AboutMe shows the app
 * name and closes on back.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.firstStart;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.storePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import me.inem.soulsdiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensEachSettingAndAskForTheOldPinOnceOneIsStored() throws Exception {
        firstStart();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] items = {R.id.settings_item0, R.id.settings_item1, R.id.settings_item2, R.id.settings_item3, R.id.settings_item4};
        // screens[i] is the screen that items[i] must open; the two arrays are matched by index.
        Class<?>[] screens = {PriSettings.class, PwSettings.class, AuthSettings.class, DataBu.class, AboutMe.class};
        for (int i = 0; i < items.length; i++) {
            click(settings, items[i]);
            // asSubclass narrows the Class<?> so it fits follow's Activity-typed parameter.
            Activity screen = follow(settings, screens[i].asSubclass(Activity.class));
            if (screen instanceof PwSettings) {
                assertEquals("setPw", screen.getIntent().getStringExtra("streamPw"));
            }
        }

        // The PIN is stored while the settings screen is already open, so the mode is decided when
        // the item is clicked, not when the screen is created.
        storePin("135790");
        click(settings, R.id.settings_item1);
        assertEquals("authPw", follow(settings, PwSettings.class).getIntent().getStringExtra("streamPw"));

        click(settings, R.id.back);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutMeShowsItsPageAndBackClosesIt() throws Exception {
        firstStart();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.settings_item4);
        AboutMe about = follow(settings, AboutMe.class);
        assertEquals("SoulsDiary", ((TextView) about.findViewById(R.id.about_me_name)).getText().toString());
        click(about, R.id.back);
        assertTrue(about.isFinishing());
    }
}
