/*
 * Tests WrittingDiary: saving encrypted text with the chosen weather, refusing empty text or a
 * missing weather, and keeping an SCache draft on back that a save or edit mode leaves empty. It
 * also covers speech input appended to the text in both the editor and SetCover, and refused
 * without a network.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;

import java.util.List;

import me.inem.soulsdiary.MainActivity;
import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.SCache;
import me.inem.soulsdiary.bean.SDiary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WrittingDiaryTest {

    /**
     * Opens the editor from the main screen's write button, as a user would.
     */
    private static WrittingDiary openEditor(MainActivity main) throws InterruptedException {
        click(main, R.id.write_diary);
        return follow(main, WrittingDiary.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Choosing ss2 stores weather "2". A new diary gets bg "Love", a two-character month, and its
     * text encrypted with its own sid.
     */
    @Test
    public void savesTheDiaryEncryptedWithItsWeather() throws Exception {
        WrittingDiary editor = openEditor(mainScreen());
        type(editor, R.id.et_write, "今天下雨了，心情很好");
        click(editor, R.id.ss2);
        click(editor, R.id.save);

        assertTrue(editor.isFinishing());
        List<SDiary> diaries = db().findAll(SDiary.class);
        assertEquals(1, diaries.size());
        SDiary diary = diaries.get(0);
        assertEquals("今天下雨了，心情很好", decrypt(diary.getDetails(), diary.getSid()));
        assertEquals("2", diary.getWeather());
        assertEquals("Love", diary.getBg());
        assertEquals(2, diary.getMonth().length());
    }

    @Test
    public void refusesEmptyTextAndMissingWeather() throws Exception {
        WrittingDiary editor = openEditor(mainScreen());
        // A weather is chosen but the text is empty, so the empty-text toast is the one expected.
        click(editor, R.id.ss0);
        click(editor, R.id.save);
        assertEquals("日记内容不能为空！", ShadowToast.getTextOfLatestToast());

        // A new editor instance starts with no weather chosen, so text alone triggers the weather
        // toast and nothing is saved.
        editor = Robolectric.buildActivity(WrittingDiary.class, editor.getIntent()).setup().get();
        type(editor, R.id.et_write, "没有天气");
        click(editor, R.id.save);
        assertEquals("今天天气如何?", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, db().findAll(SDiary.class).size());
    }

    @Test
    public void backKeepsADraftThatASaveClears() throws Exception {
        MainActivity main = mainScreen();
        WrittingDiary editor = openEditor(main);
        type(editor, R.id.et_write, "草稿");
        // Back with unsaved text keeps it as a draft, which the next editor shows.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = openEditor(main);
        assertEquals("草稿", ((EditText) editor.findViewById(R.id.et_write)).getText().toString());
        click(editor, R.id.ss1);
        click(editor, R.id.save);
        // A save removes the draft, so the following editor starts empty.
        assertEquals(0, db().findAll(SCache.class).size());
        assertEquals("", ((EditText) openEditor(main).findViewById(R.id.et_write)).getText().toString());

        SDiary saved = db().findAll(SDiary.class).get(0);
        // Opening an existing diary in edit mode and pressing back must not leave a draft.
        Intent edit = new Intent().putExtra("streamWd", "edit").putExtra("editSid", saved.getSid());
        Robolectric.buildActivity(WrittingDiary.class, edit).setup().get().onBackPressed();
        assertEquals(0, db().findAll(SCache.class).size());
        assertEquals("", ((EditText) openEditor(main).findViewById(R.id.et_write)).getText().toString());
    }

    @Test
    public void speechIsAppendedToTheTextInTheEditorAndTheCoverEditor() throws Exception {
        // These extras open SetCover on its first item with starting text.
        Intent cover = new Intent().putExtra("item0", "警句").putExtra("xSwitch", "xs0").putExtra("etValue", "梦想");
        Activity[] screens = {openEditor(mainScreen()), Robolectric.buildActivity(SetCover.class, cover).setup().get()};
        int[] fields = {R.id.et_write, R.id.cover_et};
        for (int i = 0; i < screens.length; i++) {
            type(screens[i], fields[i], "梦想");
            // EventManagerFactory.hear is given the phrase the test then expects appended to the
            // field.
            EventManagerFactory.hear("，要做就做盛大");
            shadowOf(Looper.getMainLooper()).idle();
            click(screens[i], R.id.ivSpeech);
            TextView hint = screens[i].findViewById(R.id.tvSpeech);
            // One task is run, so the listening hint can be seen before the result arrives.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals("正在倾听，请讲...", hint.getText().toString());
            // Running the rest delivers the result: the phrase is appended to the typed text and
            // the hint is cleared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("梦想，要做就做盛大", ((EditText) screens[i].findViewById(fields[i])).getText().toString());
            assertEquals("", hint.getText().toString());
        }

        ConnectivityManager cm = (ConnectivityManager) screens[0].getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both screens must show the no-network toast when the mic is
        // clicked.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (Activity screen : screens) {
            ShadowToast.reset();
            click(screen, R.id.ivSpeech);
            assertEquals("无可用网络，请检查网络设置", ShadowToast.getTextOfLatestToast());
        }
    }
}
