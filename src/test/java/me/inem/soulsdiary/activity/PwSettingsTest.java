/*
 * Covers the three modes PwSettings takes from the "streamPw" extra. setPw wants two equal
 * entries. authPw first wants the stored PIN. indexPw stores a new PIN and then opens WelPwAuth.
 * Each test starts with firstStart; pressKeys types digits, and pin() reads back what was stored.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.encrypt;
import static me.inem.soulsdiary.AppTestSupport.firstStart;
import static me.inem.soulsdiary.AppTestSupport.nextStarted;
import static me.inem.soulsdiary.AppTestSupport.pressKeys;
import static me.inem.soulsdiary.AppTestSupport.storePin;
import static me.inem.soulsdiary.AppTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.WelPwAuth;
import me.inem.soulsdiary.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PwSettingsTest {

    private static PwSettings open(String mode) {
        return Robolectric.buildActivity(PwSettings.class, new Intent().putExtra("streamPw", mode)).setup().get();
    }

    /**
     * The stored PIN is decrypted with the user's own sid as key, so a PIN encrypted under any
     * other key won't read back.
     */
    private static String pin() throws Exception {
        return decrypt(user().getPw(), user().getSid());
    }

    @Test
    public void setPwStoresTwoEqualEntriesAndStartsOverOnUnequalOnes() throws Exception {
        firstStart();
        PwSettings pw = open("setPw");
        pressKeys(pw, "123456");
        // The first six digits switch the hint to the confirmation prompt.
        assertEquals("输入确认密码", ((TextView) pw.findViewById(R.id.pw_tips)).getText().toString());
        pressKeys(pw, "654321");
        assertEquals("两次输入的密码不一致 !", ShadowToast.getTextOfLatestToast());
        // A mismatch returns to the first prompt and stores nothing; the password stays the empty
        // string.
        assertEquals("输入密码", ((TextView) pw.findViewById(R.id.pw_tips)).getText().toString());
        assertEquals("", user().getPw());

        pressKeys(pw, "123456");
        // The stray 7 and the click on view 12 must still let the next 123456 count as a match, as
        // the success toast below requires.
        pressKeys(pw, "7");
        pw.findViewById(12).performClick();
        pressKeys(pw, "123456");
        assertEquals("密码已设置成功 !", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", pin());
        assertTrue(pw.isFinishing());
    }

    /**
     * The PIN is first stored under a key other than the user's sid, so typing the right digits
     * fails. Only after storePin does 111111 pass. A wrong entry is refused; the right one is
     * followed by two equal new entries, which then replace it.
     */
    @Test
    public void authPwWantsTheStoredPinBeforeANewOne() throws Exception {
        firstStart();
        User user = user();
        user.setPw(encrypt("111111", "zzzzzzzzz999"));
        db().update(user);
        PwSettings pw = open("authPw");
        pressKeys(pw, "111111");
        assertEquals("密码不正确 !", ShadowToast.getTextOfLatestToast());

        storePin("111111");
        pressKeys(pw, "222222");
        assertEquals("密码不正确 !", ShadowToast.getTextOfLatestToast());
        pressKeys(pw, "111111");
        pressKeys(pw, "333333");
        pressKeys(pw, "333333");
        assertEquals("333333", pin());
        assertTrue(pw.isFinishing());
    }

    /**
     * In indexPw mode two equal entries store the PIN, and the screen stays open while it starts
     * WelPwAuth.
     */
    @Test
    public void indexPwOpensThePinScreenAfterTheNewPin() throws Exception {
        firstStart();
        storePin("111111");
        PwSettings pw = open("indexPw");
        pressKeys(pw, "444444");
        pressKeys(pw, "444444");
        assertEquals("444444", pin());
        assertFalse(pw.isFinishing());
        assertEquals(WelPwAuth.class.getName(), nextStarted(pw).getComponent().getClassName());
    }
}
