/*
 * Picks each of six skins for one diary and checks three things: the code stored encrypted in the
 * diary's bg, the matching marker stored on the user, and the drawable DiaryDetails then shows. A
 * choice also deletes the diary's Bg style row. The first three skins are drawn on skin_bg, the
 * last three on skin_iv.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.saveDiary;
import static me.inem.soulsdiary.AppTestSupport.user;
import static me.inem.soulsdiary.activity.ReadDiaryTest.openList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.Bg;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinTest {

    private static DiaryDetails openDetails(ReadDiary list) throws InterruptedException {
        list.getListView().performItemClick(null, 0, 0);
        return follow(list, DiaryDetails.class);
    }

    @Test
    public void eachSkinIsStoredAndShownInTheDetails() throws Exception {
        String sid = "skin12345abc";
        saveDiary(sid, "05", "20", "0", "换个皮肤", 1000L);
        int[] buttons = {R.id.skin22, R.id.skin66, R.id.skin99, R.id.skin88, R.id.skin00, R.id.skin80};
        String[] codes = {"x809", "x781", "x52x", "x861", "x887", "x8xx"};
        // buttons, codes, drawables and the markers below are matched by index.
        int[] drawables = {R.drawable.skinbg22, R.drawable.skinbg66, R.drawable.skinbg99,
                R.drawable.s801, R.drawable.s90, R.drawable.s99};
        DiaryDetails details = openDetails(openList());
        for (int i = 0; i < buttons.length; i++) {
            // A fresh Bg row is saved before each choice, so the zero count afterwards shows the
            // choice removed it.
            Bg bg = new Bg();
            bg.setSid(sid);
            bg.setFamily("ktj.ttf");
            db().save(bg);
            click(details, R.id.skin);
            Skin skin = follow(details, Skin.class);
            click(skin, buttons[i]);

            SDiary diary = db().findAll(SDiary.class).get(0);
            // The diary's bg holds the code encrypted with the diary's sid.
            assertEquals(codes[i], decrypt(diary.getBg(), sid));
            User user = user();
            // The markers are listed in button order. The user's marker is encrypted with the
            // user's own sid.
            String[] markers = {user.getPaid22(), user.getPaid66(), user.getPaid99(),
                    user.getPaid90(), user.getPaid80(), user.getPaid10()};
            assertEquals(codes[i], decrypt(markers[i], user.getSid()));
            assertEquals(0, db().findAll(Bg.class).size());

            // Skin opens the diary list, and the details are reopened from it to see the new skin.
            details = openDetails(follow(skin, ReadDiary.class));
            Drawable shown = (i < 3 ? details.findViewById(R.id.skin_bg) : details.findViewById(R.id.skin_iv)).getBackground();
            assertEquals(drawables[i], shadowOf(shown).getCreatedFromResId());
        }
    }
}
