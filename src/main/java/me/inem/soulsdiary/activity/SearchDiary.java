/*
 * Lists diary entries whose month column equals a typed keyword, ten rows at a time, newest
 * createDate first. search() resets the shared diaries list and offset, then reads the first page.
 * loadMore() appends the next page and is triggered when scrolling stops on the last row. Both
 * build the same SQL from the keyword kept in the field, so paging always continues the latest
 * search. The adapter is backed by the diaries list itself, so each change is followed by
 * notifyDataSetChanged, and tapping a row opens DiaryDetails with that SDiary.
 */
package me.inem.soulsdiary.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.adapter.DiaryListAdapter;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.utils.AppManager;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.db.table.TableInfo;

/**
 * 搜索日记
 */
public class SearchDiary extends ListActivity {

    /**
     * Shared by the adapter, search and loadMore; it is cleared on each search and only appended
     * to while paging, so its size is the offset of the next page.
     */
    private List<SDiary> diaries;//日记列表
    private DiaryListAdapter adapter;//适配器
    private RelativeLayout backButton;
    private FinalDb db;//数据库
    /**
     * Row offset for the LIMIT 10 OFFSET clause; search sets it to 0 and loadMore sets it to
     * diaries.size(), e.g. 20 after two pages.
     */
    private long offset = 0;//分页读取日记
    private RelativeLayout searchButton;//搜索按钮
    private EditText searchInput;//搜索内容
    private ListView listView;
    /**
     * Footer shown while a page is pending; loadMore uses its visibility as a busy flag and
     * refuses a second load while it is visible.
     */
    private RelativeLayout loadMoreLayout;
    /**
     * Holds the keyword after padding, space removal and quote doubling; loadMore puts it into its
     * SQL unchanged.
     */
    private String keyword = "";//当前搜索的月份
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_diary);

        // Paired with removeActivity in onDestroy.
        AppManager.getInstance().addActivity(this);

        Typeface msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");

        db = FinalDb.create(this);

        loadMoreLayout = findViewById(R.id.loadMore);
        loadMoreLayout.setVisibility(View.GONE);

        searchButton = findViewById(R.id.search);
        searchInput = findViewById(R.id.etSearch);
        searchInput.setTypeface(msyhTypeface);

        diaries = new ArrayList<>();

        backButton = findViewById(R.id.back);

        adapter = new DiaryListAdapter(this, diaries);

        listView = getListView();
        listView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle bundle = new Bundle();
                // position indexes diaries directly because the adapter shows that same list.
                bundle.putSerializable("details", diaries.get(position));

                Intent intent = new Intent(SearchDiary.this, DiaryDetails.class);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading only when the scroll settles with the last row visible fires once per
                // stop, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

    }

    //关键字查询
    private void search () {
        // Clearing before the query means a lookup that finds nothing still shows an empty list
        // after the notify at the end.
        diaries.clear();
        offset = 0;

        String tableName = TableInfo.get(SDiary.class).getTableName();
        // Checks sqlite_master for the SDiary table; if the table does not exist yet, no select
        // runs and the list stays empty.
        String tableQuery = "select name from sqlite_master where name='" + tableName + "'";
        DbModel diaryTable = db.findDbModelBySQL(tableQuery);

        keyword = searchInput.getText().toString();
        // A single character is padded to two, so '3' becomes '03'; padding runs before space
        // removal, so ' 3' has two characters, is not padded and ends as '3'.
        if (keyword.length() == 1) {
            keyword = "0" + keyword;
        }

        //去除空格
        keyword = keyword.replaceAll(" +", "");
        //转义单引号，防止SQL注入
        keyword = keyword.replace("'", "''");

        if (diaryTable != null) {
            //查询条件为月份
            String sql = "select * from " + tableName + " where month='" + keyword  + "' order by createDate desc limit 10 offset " + offset;
            List<DbModel> list = db.findDbModelListBySQL(sql);
            int size = list.size();
            for (int i = 0; i < size; i ++) {
                DbModel diaryMapItem = list.get(i);
                SDiary diary = new SDiary();
                diary.setSid(diaryMapItem.getString("sid"));
                diary.setYear(diaryMapItem.getString("year"));
                diary.setMonth(diaryMapItem.getString("month"));
                diary.setDay(diaryMapItem.getString("day"));
                diary.setHours(diaryMapItem.getString("hours"));
                diary.setMinutes(diaryMapItem.getString("minutes"));
                diary.setWeekday(diaryMapItem.getString("weekday"));
                diary.setWeather(diaryMapItem.getString("weather"));
                diary.setDetails(diaryMapItem.getString("details"));
                diary.setBg(diaryMapItem.getString("bg"));

                diaries.add(diary);
            }

            //去除键盘
            if (size > 0) {
                View view = getCurrentFocus();
                if(view != null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder token = view.getWindowToken();
                    if(token != null){
                        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }

        // Runs even when the table is missing, so the cleared list is redrawn.
        adapter.notifyDataSetChanged();
    }

    //loadMore
    private void loadMore() {
        //上一页还在加载时不重复读取同一偏移
        if (loadMoreLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        loadMoreLayout.setVisibility(View.VISIBLE);
        int size = diaries.size();
        // Using the current list size as the offset continues right after the rows already shown:
        // with 10 rows, this reads rows 11 to 20.
        offset = size;

        // The query runs at once on the UI thread; only adding the rows to the list is delayed.
        final List <DbModel> models = db.findDbModelListBySQL("select * from " + TableInfo.get(SDiary.class).getTableName() + " where month='" + keyword  + "' order by createDate desc limit 10 offset " + offset);

        // With no rows, the footer is hidden at once and a toast is shown instead of waiting.
        if (models.size() > 0) {
            final Timer timer = new Timer();
            // The task fires 2000 ms later on the Timer thread and hands the work to
            // runOnUiThread, because the adapter and the footer must be changed on the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside this one-shot task lets the timer thread end after the
                    // single run.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int size = models.size();
                            for (int i = 0; i < size; i ++) {
                                DbModel diaryMapItem = models.get(i);

                                SDiary diary = new SDiary();
                                diary.setSid(diaryMapItem.getString("sid"));
                                diary.setYear(diaryMapItem.getString("year"));
                                diary.setMonth(diaryMapItem.getString("month"));
                                diary.setDay(diaryMapItem.getString("day"));
                                diary.setHours(diaryMapItem.getString("hours"));
                                diary.setMinutes(diaryMapItem.getString("minutes"));
                                diary.setWeekday(diaryMapItem.getString("weekday"));
                                diary.setWeather(diaryMapItem.getString("weather"));
                                diary.setDetails(diaryMapItem.getString("details"));
                                diary.setBg(diaryMapItem.getString("bg"));
                                diaries.add(diary);
                            }
                            adapter.notifyDataSetChanged();
                            // Hiding the footer only after the rows are added clears the busy
                            // flag, so loadMore can run again.
                            loadMoreLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }, 2000);
        } else {
            loadMoreLayout.setVisibility(View.GONE);
            Toast.makeText(SearchDiary.this, "没有更多数据了~", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
