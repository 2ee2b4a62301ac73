/*
 * Drives MainActivity under Robolectric. One test writes an avatar and author into the User row
 * and rebuilds the screen to see them. It then taps each button and checks the screen and extra
 * that the tap starts. The other test checks that two back presses end the app, closing screens
 * opened from it as well.
 */
package me.inem.soulsdiary;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.mainScreen;
import static me.inem.soulsdiary.AppTestSupport.nextStarted;
import static me.inem.soulsdiary.AppTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import me.inem.soulsdiary.activity.FetchAvatar;
import me.inem.soulsdiary.activity.ReadDiary;
import me.inem.soulsdiary.activity.SettingsActivity;
import me.inem.soulsdiary.activity.WrittingDiary;
import me.inem.soulsdiary.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void showsTheUserAndOpensEachScreen() throws Exception {
        MainActivity first = mainScreen();
        // A 30-pixel-wide JPEG keeps its width through encoding, so the width check below shows
        // that the stored avatar was decoded rather than a default image.
        Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        User user = user();
        user.setAvatar(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        user.setAuthor("写字的人");
        db().update(user);

        // A second MainActivity is built because the first one read the User row before the avatar
        // and author were changed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
        assertEquals("写字的人", ((TextView) main.findViewById(R.id.author)).getText().toString());
        assertEquals(30, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.click_avatar)).getDrawable()).getBitmap().getWidth());

        // follow takes the next started intent from the queue, so each tap must be checked before
        // the next tap.
        click(main, R.id.scan_diary);
        assertNotNull(follow(main, ReadDiary.class));
        click(main, R.id.write_diary);
        assertEquals("add", follow(main, WrittingDiary.class).getIntent().getStringExtra("streamWd"));
        click(main, R.id.click_avatar);
        assertEquals("avatar", follow(main, FetchAvatar.class).getIntent().getStringExtra("ivStream"));
        click(main, R.id.main_settings);
        // Settings is checked only by the started intent's class; it is not built.
        Intent settings = nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void twoBackPressesCloseEveryScreen() throws Exception {
        MainActivity main = mainScreen();
        click(main, R.id.scan_diary);
        ReadDiary list = follow(main, ReadDiary.class);

        // The first press only toasts and keeps the screen. The second finishes main and also the
        // ReadDiary screen that was opened from it and never finished.
        main.onBackPressed();
        assertEquals("再按一次退出应用！", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(list.isFinishing());
    }
}
