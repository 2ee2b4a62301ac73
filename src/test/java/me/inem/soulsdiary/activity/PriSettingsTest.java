/*
 * Checks the cover texts: PriSettings shows the defaults, and each item opens SetCover with the
 * extra "xs" plus its index. After a save and a restart, PriSettings shows the text cut to its
 * first ten characters followed by "... ...", while MainActivity shows it whole.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import me.inem.soulsdiary.MainActivity;
import me.inem.soulsdiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PriSettingsTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editedCoverTextIsSavedAndShownCut() throws Exception {
        // MainActivity is built first, so its later restart shows whether it rereads the saved
        // cover.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainScreen().getIntent()).setup();
        ActivityController<PriSettings> pri = Robolectric.buildActivity(PriSettings.class).setup();
        assertEquals("梦想，要做，就要做得盛大，... ...", text(pri.get(), R.id.sentences));
        assertEquals("佚名", text(pri.get(), R.id.author));

        int[] items = {R.id.item0, R.id.item1};
        String[] values = {"人生如梦", "一个名字很长很长的写日记的人"};
        for (int i = 0; i < items.length; i++) {
            click(pri.get(), items[i]);
            SetCover cover = follow(pri.get(), SetCover.class);
            // Item i must send "xs" + i in xSwitch, so xs0 for item0 and xs1 for item1.
            assertEquals("xs" + i, cover.getIntent().getStringExtra("xSwitch"));
            ((EditText) cover.findViewById(R.id.cover_et)).setText(values[i]);
            click(cover, R.id.save);
            assertTrue(cover.isFinishing());
            // PriSettings only picks up the saved value after this lifecycle cycle.
            pri.pause().stop().restart().resume();
        }
        assertEquals("人生如梦", text(pri.get(), R.id.sentences));
        // The 14-character name is shown as its first 10 characters plus "... ...". The
        // 4-character sentence is short enough to show as typed.
        assertEquals("一个名字很长很长的写... ...", text(pri.get(), R.id.author));

        main.pause().stop().restart().resume();
        assertEquals("人生如梦", text(main.get(), R.id.sentences));
        // The main screen shows the same name uncut.
        assertEquals("一个名字很长很长的写日记的人", text(main.get(), R.id.author));
    }
}
