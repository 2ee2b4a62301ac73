/*
 * Tests ReadDiary: newest-first listing in pages of ten, loading more at the end, the long-press
 * edit and delete menu, DiaryDetails text and style, and diaries whose text won't decrypt.
 * openList, scrollToEnd and rowText are package-level so the other activity tests can reuse them.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.encrypt;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.mainScreen;
import static me.inem.soulsdiary.AppTestSupport.nextStarted;
import static me.inem.soulsdiary.AppTestSupport.saveDiary;
import static me.inem.soulsdiary.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import me.inem.soulsdiary.MainActivity;
import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.Bg;
import me.inem.soulsdiary.bean.SDiary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadDiaryTest {

    /**
     * Opens the list as a user would, from the main screen's scan_diary button.
     */
    static ReadDiary openList() throws InterruptedException {
        MainActivity main = mainScreen();
        click(main, R.id.scan_diary);
        return follow(main, ReadDiary.class);
    }

    /** Scrolls the list to its end and lets it settle, as a fling to the bottom does. */
    static void scrollToEnd(ListView listView) throws InterruptedException {
        listView.setSelection(listView.getCount() - 1);
        // Running the main looper lets the selection and layout settle before the scroll listener
        // is told anything.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is read from AbsListView's private field and told the scroll went idle. The
        // list's load-more step runs on that event.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(listView, "mOnScrollListener");
        listener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so positions that are off screen,
     * such as 11 of 12, can still be read.
     */
    static String rowText(ListView listView, int position, int id) {
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstTenAPageAndLoadsMoreAtTheEnd() throws Exception {
        // Diary i gets day i, weather i % 8 and time 1,000,000 × i, so diary 12 is the newest. It
        // has day "12" and weather 4, which shows as 多云.
        for (int i = 1; i <= 12; i++) {
            saveDiary("sid" + (100000 + i) + "abc", "03", String.format("%02d", i), "" + (i % 8),
                    "第" + i + "篇日记的内容很长很长", 1_000_000L * i);
        }
        ReadDiary list = openList();
        ListView listView = list.getListView();
        assertEquals(10, listView.getCount());
        assertEquals("03月", rowText(listView, 0, R.id.month));
        assertEquals("12", rowText(listView, 0, R.id.day));
        assertEquals("多云", rowText(listView, 0, R.id.weather_below));
        // Details are cut to their first eight characters, here 第12篇日记的内, followed by "... ...".
        assertEquals("第12篇日记的内... ...", rowText(listView, 0, R.id.details));

        scrollToEnd(listView);
        // More rows arrive asynchronously, so the test waits for the count instead of checking at
        // once.
        waitFor(() -> listView.getCount() == 12);
        // The last row, position 11, is the oldest diary, day 01.
        assertEquals("01", rowText(listView, 11, R.id.day));

        scrollToEnd(listView);
        // At the end of the data a further scroll shows the no-more-data toast and adds nothing.
        assertEquals("没有更多数据了~", ShadowToast.getTextOfLatestToast());
        assertEquals(12, listView.getCount());
    }

    @Test
    public void aDeleteAfterTheListReloadsRemovesThePressedDiary() throws Exception {
        for (int i = 1; i <= 12; i++) {
            saveDiary("sid" + (100000 + i) + "abc", "03", String.format("%02d", i), "0", "第" + i + "篇", 1_000_000L * i);
        }
        MainActivity main = mainScreen();
        click(main, R.id.scan_diary);
        ActivityController<ReadDiary> controller = Robolectric.buildActivity(ReadDiary.class, nextStarted(main)).setup();
        ListView listView = controller.get().getListView();
        scrollToEnd(listView);
        waitFor(() -> listView.getCount() == 12);
        // Long-presses row 11, the oldest diary, sid100001abc, which exists only on the second
        // page.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 11, 11);

        // The lifecycle cycle reloads the list back to its first page of ten.
        controller.pause().stop().restart().start().resume();
        assertEquals(10, listView.getCount());
        click(controller.get(), R.id.del);
        assertEquals(10, listView.getCount());
        assertEquals(11, db().findAll(SDiary.class).size());
        // Delete still removes sid100001abc, so the pressed diary is remembered by its sid, not
        // its row. The row was not on the reloaded page, so the count stays at 10.
        assertEquals(0, db().findAllByWhere(SDiary.class, "sid='sid100001abc'").size());
    }

    @Test
    public void aDiaryThatDoesNotDecryptOpensWithoutTextAndIsNotEdited() throws Exception {
        saveDiary("abcdef123456", "03", "05", "4", "春天来了", 1000L);
        SDiary stored = db().findAll(SDiary.class).get(0);
        // The text is re-encrypted under a key other than its sid, so decryption fails in both the
        // details and the editor.
        stored.setDetails(encrypt("春天来了", "zzzzzzzzz999"));
        db().update(stored);
        ReadDiary list = openList();
        ListView listView = list.getListView();
        listView.performItemClick(null, 0, 0);
        DiaryDetails details = follow(list, DiaryDetails.class);
        assertEquals("日记解密失败 !", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) details.findViewById(R.id.details)).getText().toString());

        // Resetting the toast proves the editor raises the second failure message itself.
        ShadowToast.reset();
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        click(list, R.id.edit);
        WrittingDiary editor = follow(list, WrittingDiary.class);
        assertTrue(editor.isFinishing());
        assertEquals("日记解密失败 !", ShadowToast.getTextOfLatestToast());
        // The editor closes at once and the stored ciphertext is unchanged.
        assertEquals(stored.getDetails(), db().findAll(SDiary.class).get(0).getDetails());
    }

    @Test
    public void detailsShowTheDiaryAndKeepItsStyle() throws Exception {
        saveDiary("abcdef123456", "03", "05", "4", "春天来了", 1000L);
        ReadDiary list = openList();
        list.getListView().performItemClick(null, 0, 0);
        DiaryDetails details = follow(list, DiaryDetails.class);
        assertEquals("春天来了", ((TextView) details.findViewById(R.id.details)).getText().toString());
        assertEquals("2026 | ", ((TextView) details.findViewById(R.id.year)).getText().toString());
        assertEquals("03 月 05 日 10:30", ((TextView) details.findViewById(R.id.day)).getText().toString());
        assertEquals("星期四", ((TextView) details.findViewById(R.id.weekday)).getText().toString());
        assertEquals("多云", ((TextView) details.findViewById(R.id.weather)).getText().toString());

        // fontx opens the style panel. The size, font and colour buttons each write to the single
        // Bg row for this diary; bg stays null.
        click(details, R.id.fontx);
        assertEquals(View.VISIBLE, details.findViewById(R.id.rlStyle).getVisibility());
        click(details, R.id.f3);
        click(details, R.id.ff1);
        click(details, R.id.c1);
        List<Bg> bgs = db().findAll(Bg.class);
        assertEquals(1, bgs.size());
        assertEquals("f3", bgs.get(0).getBold());
        assertEquals("glj.ttf", bgs.get(0).getFamily());
        assertEquals("#0066FF", bgs.get(0).getColor());
        assertNull(bgs.get(0).getBg());

        // A fresh DiaryDetails built from the same intent must apply the stored style: f3 gives
        // size 20 with fake bold, and f1 gives 18 without it.
        details = Robolectric.buildActivity(DiaryDetails.class, details.getIntent()).setup().get();
        TextView text = details.findViewById(R.id.details);
        assertEquals(20f, text.getTextSize(), 0.01f);
        assertTrue(text.getPaint().isFakeBoldText());
        assertEquals(Color.parseColor("#0066FF"), text.getCurrentTextColor());
        click(details, R.id.f1);
        assertEquals(18f, text.getTextSize(), 0.01f);
        assertFalse(text.getPaint().isFakeBoldText());
    }

    @Test
    public void longPressDeletesOrEditsUnderTheSameSid() throws Exception {
        // The second diary is newer, so it is row 0 and aaaaaaaaa111 is row 1. The Bg saved for
        // aaaaaaaaa111 shows that delete also removes the diary's style row.
        saveDiary("aaaaaaaaa111", "03", "01", "0", "要删掉的", 1000L);
        saveDiary("bbbbbbbbb222", "03", "02", "1", "要改的", 2000L);
        Bg bg = new Bg();
        bg.setSid("aaaaaaaaa111");
        bg.setColor("#000000");
        db().save(bg);
        ReadDiary list = openList();
        ListView listView = list.getListView();

        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.editRl).getVisibility());
        click(list, R.id.del);
        assertEquals(1, listView.getCount());
        assertEquals(0, db().findAllByWhere(SDiary.class, "sid='aaaaaaaaa111'").size());
        assertEquals(0, db().findAll(Bg.class).size());

        // After the delete only bbbbbbbbb222 is left at row 0. Editing it must rewrite that row
        // under the same sid, keep weather 1 and encrypt the new text with the sid.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        click(list, R.id.edit);
        WrittingDiary editor = follow(list, WrittingDiary.class);
        EditText text = editor.findViewById(R.id.et_write);
        assertEquals("要改的", text.getText().toString());
        text.setText("改好了");
        click(editor, R.id.save);
        List<SDiary> diaries = db().findAll(SDiary.class);
        assertEquals(1, diaries.size());
        assertEquals("bbbbbbbbb222", diaries.get(0).getSid());
        assertEquals("改好了", decrypt(diaries.get(0).getDetails(), "bbbbbbbbb222"));
        assertEquals("1", diaries.get(0).getWeather());
    }
}
