/*
 * Tests the PIN gate and the security-question reset. After a first start, a stored PIN makes the
 * next splash open WelPwAuth, whose code-built keypad is tapped by view id. The tests cover a
 * wrong and a right PIN, and a PIN or answers encrypted under another sid. They also cover setting
 * questions in AuthSettings and confirming them in Auth, and resetting a forgotten PIN through
 * Auth and PwSettings back to WelPwAuth.
 */
package me.inem.soulsdiary;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.encrypt;
import static me.inem.soulsdiary.AppTestSupport.firstStart;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.nextStarted;
import static me.inem.soulsdiary.AppTestSupport.pressKeys;
import static me.inem.soulsdiary.AppTestSupport.storePin;
import static me.inem.soulsdiary.AppTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import me.inem.soulsdiary.activity.Auth;
import me.inem.soulsdiary.activity.AuthSettings;
import me.inem.soulsdiary.activity.PwSettings;
import me.inem.soulsdiary.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelPwAuthTest {

    /**
     * Order matters: firstStart must create the User row before storePin updates it. Only then
     * does a second splash find the PIN and route to WelPwAuth rather than MainActivity.
     */
    private static WelPwAuth startWithPin(String pin) throws Exception {
        firstStart();
        storePin(pin);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return follow(splash, WelPwAuth.class);
    }

    /**
     * Values are matched to ids by position; fewer values than ids throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity activity, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }

    /**
     * Field order in AuthSettings is two questions, then two answers; fill relies on this order.
     */
    private static final int[] QUESTIONS_AND_ANSWERS = {R.id.question_value_1, R.id.question_value_2,
            R.id.answer_value_1, R.id.answer_value_2};
    private static final int[] ANSWERS = {R.id.answer_value_1, R.id.answer_value_2};

    @Test
    public void theRightPinOpensTheMainScreen() throws Exception {
        WelPwAuth welcome = startWithPin("246810");
        pressKeys(welcome, "246811");
        assertEquals("密码不正确 !", ShadowToast.getTextOfLatestToast());
        // Clears what was started so far, so the later nextStarted can only see what the right PIN
        // starts.
        shadowOf(welcome).clearNextStartedActivities();

        // Types 2 4 6 8 9, then key 10, then 1 0. The test passes only if key 10 removes the 9,
        // leaving 246810, the stored PIN.
        pressKeys(welcome, "24689");
        click(welcome, 10);
        pressKeys(welcome, "10");
        assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aPinOrAnswersThatDoNotDecryptLetNobodyIn() throws Exception {
        WelPwAuth welcome = startWithPin("111111");
        User user = user();
        // The right digits are now encrypted under another sid, so they cannot be decrypted under
        // the user's own sid, and even the right PIN is refused.
        user.setPw(encrypt("111111", "zzzzzzzzz999"));
        db().update(user);
        pressKeys(welcome, "111111");
        assertEquals("密码不正确 !", ShadowToast.getTextOfLatestToast());
        shadowOf(welcome).clearNextStartedActivities();

        // Key 12 of the pad leads to Auth.
        click(welcome, 12);
        Auth auth = follow(welcome, Auth.class);
        // No questions are stored, so the question field stays empty and an empty submission is
        // refused without starting anything.
        assertEquals("", ((TextView) auth.findViewById(R.id.question_value_1)).getText().toString());
        click(auth, R.id.auth_right);
        assertEquals("答案不正确 !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void securityQuestionsAreStoredAfterTheyAreRepeated() throws Exception {
        firstStart();
        AuthSettings settings = Robolectric.buildActivity(AuthSettings.class).setup().get();
        // The second question is only blanks, which must count as empty, so nothing opens.
        fill(settings, QUESTIONS_AND_ANSWERS, "小学名字", "  ", "阳光", "小白");
        click(settings, R.id.auth_right);
        assertEquals("密保不能为空 !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        fill(settings, QUESTIONS_AND_ANSWERS, "小学名字", "宠物名字", "阳光", "小白");
        click(settings, R.id.auth_right);
        // Auth asks for the answers again. The wrong second answer is refused, and only matching
        // answers open PwSettings in setPw mode and store the fields encrypted under the user's
        // sid.
        Auth repeat = follow(settings, Auth.class);
        fill(repeat, ANSWERS, "阳光", "小黑");
        click(repeat, R.id.auth_right);
        assertEquals("答案不正确 !", ShadowToast.getTextOfLatestToast());
        fill(repeat, ANSWERS, "阳光", "小白");
        click(repeat, R.id.auth_right);
        assertEquals("setPw", follow(repeat, PwSettings.class).getIntent().getStringExtra("streamPw"));
        User user = user();
        assertEquals("宠物名字", decrypt(user.getAuthQues2(), user.getSid()));
        assertEquals("阳光", decrypt(user.getAuthAnsw1(), user.getSid()));
    }

    @Test
    public void aForgottenPinIsResetByTheRightAnswers() throws Exception {
        WelPwAuth welcome = startWithPin("111111");
        User user = user();
        // The questions are written after WelPwAuth is built, which works because Auth reads them
        // when it opens.
        user.setAuthQues1(encrypt("小学名字", user.getSid()));
        user.setAuthQues2(encrypt("宠物名字", user.getSid()));
        user.setAuthAnsw1(encrypt("阳光", user.getSid()));
        user.setAuthAnsw2(encrypt("小白", user.getSid()));
        db().update(user);

        click(welcome, 12);
        Auth auth = follow(welcome, Auth.class);
        assertEquals("宠物名字", ((TextView) auth.findViewById(R.id.question_value_2)).getText().toString());
        fill(auth, ANSWERS, "阳光", "小黑");
        click(auth, R.id.auth_right);
        assertEquals("答案不正确 !", ShadowToast.getTextOfLatestToast());
        fill(auth, ANSWERS, "阳光", "小白");
        click(auth, R.id.auth_right);
        PwSettings pw = follow(auth, PwSettings.class);
        // Reached through the reset, PwSettings runs in indexPw mode.
        assertEquals("indexPw", pw.getIntent().getStringExtra("streamPw"));

        // The new PIN is entered twice; PwSettings then opens WelPwAuth, where the new PIN must
        // get in.
        pressKeys(pw, "999999");
        pressKeys(pw, "999999");
        WelPwAuth again = follow(pw, WelPwAuth.class);
        pressKeys(again, "999999");
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }
}
