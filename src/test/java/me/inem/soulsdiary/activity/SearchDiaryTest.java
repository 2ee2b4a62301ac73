/*
 * Checks SearchDiary's month search. Typing "3" or "03" finds the March diaries in pages of ten,
 * and loading more adds only March rows. Other months stay out, and "12" finds its single diary.
 */
package me.inem.soulsdiary.activity;

import static me.inem.soulsdiary.AppTestSupport.click;
import static me.inem.soulsdiary.AppTestSupport.follow;
import static me.inem.soulsdiary.AppTestSupport.saveDiary;
import static me.inem.soulsdiary.AppTestSupport.waitFor;
import static me.inem.soulsdiary.activity.ReadDiaryTest.openList;
import static me.inem.soulsdiary.activity.ReadDiaryTest.rowText;
import static me.inem.soulsdiary.activity.ReadDiaryTest.scrollToEnd;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import me.inem.soulsdiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchDiaryTest {

    @Test
    public void findsTheMonthWithOrWithoutItsZeroAndPagesWithinIt() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Eleven March diaries, one page of ten plus one more, with small timestamps so they
            // sort among themselves.
            saveDiary("march" + (1000 + i) + "xyz", "03", String.format("%02d", i), "0", "三月" + i, 1000L * i);
        }
        for (int i = 1; i <= 5; i++) {
            // The first of the others is December and the remaining four are April, so "12" must
            // match exactly one.
            saveDiary("other" + (1000 + i) + "xyz", i == 1 ? "12" : "04", "09", "0", "别的月", 100_000L * i);
        }
        ReadDiary list = openList();
        click(list, R.id.search);
        SearchDiary search = follow(list, SearchDiary.class);
        ListView listView = search.getListView();
        EditText month = search.findViewById(R.id.etSearch);

        // Each search restarts the list, so the second search shows 10 rows again rather than
        // adding to the first.
        for (String typed : new String[]{"3", "03"}) {
            month.setText(typed);
            click(search, R.id.search);
            assertEquals(10, listView.getCount());
            assertEquals("03月", rowText(listView, 9, R.id.month));
        }
        scrollToEnd(listView);
        // The wait allows the asynchronous load. The exact count of 11 then proves no April or
        // December rows came in.
        waitFor(() -> listView.getCount() > 10);
        assertEquals(11, listView.getCount());
        assertEquals("03月", rowText(listView, 10, R.id.month));
        scrollToEnd(listView);
        // With all eleven shown, another scroll only raises the no-more-data toast.
        assertEquals("没有更多数据了~", ShadowToast.getTextOfLatestToast());

        month.setText("12");
        click(search, R.id.search);
        assertEquals(1, listView.getCount());
    }
}
