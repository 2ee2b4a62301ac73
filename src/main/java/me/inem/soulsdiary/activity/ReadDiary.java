/*
 * Lists saved diaries newest first by createDate, ten rows per page, read from the SDiary table of
 * a FinalDb database. loadDiaries rebuilds the first page in onCreate and on every onStart, and
 * loadMoreDiaries appends the next page when scrolling stops at the end of the list. The list
 * object given to the adapter is only cleared and refilled, never replaced, and each change is
 * followed by notifyDataSetChanged. Tapping a row opens DiaryDetails; a long press stores the
 * row's sid and slides up a panel that deletes the diary and its Bg rows, opens WrittingDiary to
 * edit it, or closes again.
 */
package me.inem.soulsdiary.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.adapter.DiaryListAdapter;
import me.inem.soulsdiary.bean.Bg;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.utils.AppManager;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.db.table.TableInfo;

public class ReadDiary extends ListActivity {

    //diaries
    private List<SDiary> diaries;
    //return button
    private RelativeLayout backButton;
    //listView
    private ListView listView;
    //adapter
    private DiaryListAdapter adapter;
    //load more diaries
    private RelativeLayout loadMoreLayout;
    /**
     * Row offset for the page query: loadDiaries sets it to 0, and loadMoreDiaries sets it to the
     * number of rows already loaded.
     */
    private long offset=0;
    private FinalDb db;


    //edit panel
    private RelativeLayout editLayout;

    //text buttons to delete, edit, or cancel
    private TextView deleteButton,editButton,cancelButton;


    //selected diary
    private String selectedSid;
    /**
     * Index into diaries taken at long-press time; it holds only until the list is reloaded, for
     * example by onStart, so delete finds the row by selectedSid.
     */
    private int selectedPosition;

    //search button
    private RelativeLayout searchButton;



    /**
     * loadDiaries runs here before the adapter exists, and onStart runs it again right after, this
     * time with the adapter in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_diary);
        AppManager.getInstance().addActivity(this);

        db=FinalDb.create(this);

        //load more
        loadMoreLayout=findViewById(R.id.loadMore);

        searchButton=findViewById(R.id.search);

        editLayout=findViewById(R.id.editRl);
        // The edit panel starts hidden and is shown only by a long press.
        editLayout.setVisibility(View.GONE);

        // Created once here; loadDiaries and loadMoreDiaries only change its contents, so the
        // adapter keeps showing this same list.
        diaries=new ArrayList<>();

        loadDiaries();
        backButton=this.findViewById(R.id.back);
        adapter = new DiaryListAdapter(this, diaries);



        listView=this.getListView();
        listView.setAdapter(adapter);
        //set back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //bind listView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The selected SDiary is passed whole as a Serializable under "details".
                Bundle bundle=new Bundle();
                SDiary sd=diaries.get(position);
                bundle.putSerializable("details",sd);
                Intent intent = new Intent(ReadDiary.this, DiaryDetails.class);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        //load more when scrolled to the end
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops with the last row visible, the next page is fetched. An
                // empty list gives -1 == -1 and triggers it too.
                if(scrollState==SCROLL_STATE_IDLE){
                    if(listView.getLastVisiblePosition()==listView.getCount() -1){
                        loadMoreDiaries();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadDiary.this, SearchDiary.class);
                startActivity(intent);
            }
        });
        //set long click for the listView
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the sid and the list index are stored; the buttons on the panel act on
                // selectedSid.
                SDiary sd=diaries.get(position);
                selectedSid=sd.getSid();
                selectedPosition=position;
                showEditPanel();
                return true;
            }
        });
        deleteButton=findViewById(R.id.del);
        editButton=findViewById(R.id.edit);
        cancelButton=findViewById(R.id.cancel);

        //add onclick
        deleteButton.setOnClickListener(new View.OnClickListener() {
            // Deletes the diary and its Bg rows by sid in the database, then removes the first
            // list entry with that sid, so the screen updates without a reload.
            @Override
            public void onClick(View v) {
                //delete the sdiary
                db.deleteByWhere(SDiary.class," sid='"+ selectedSid +"'");
                //delete bg
                db.deleteByWhere(Bg.class," sid='"+ selectedSid +"'");
                //list remove the item
                for(int i=0;i<diaries.size();i++){
                    if(diaries.get(i).getSid().equals(selectedSid)){
                        diaries.remove(i);
                        break;
                    }
                }
                // selectedSid is emptied after the delete; the panel hides before the list
                // refreshes.
                selectedSid="";
                hideEditPanel();
                adapter.notifyDataSetChanged();
            }
        });

        //editButton
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide edit panel
                hideEditPanel();
                //go to edit
                Intent intent = new Intent(ReadDiary.this,WrittingDiary.class);
                // "edit" together with editSid tells WrittingDiary which diary to open; onStart
                // reloads the list on return, so the edit shows up here.
                intent.putExtra("streamWd","edit");
                intent.putExtra("editSid",selectedSid);
                startActivity(intent);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditPanel();
            }
        });

    }
    //reload the diaries when this activity starts
    @Override
    protected void onStart() {
        super.onStart();
        loadDiaries();
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }


    }
    //show edit panel
    private void showEditPanel(){
        // Values are relative to the panel's own height: it starts 185 heights below its place and
        // slides up to it over 500ms. hideEditPanel plays the same move in reverse.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 185.0f,Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(500);
        editLayout.setAnimation(anim);
        editLayout.setVisibility(View.VISIBLE);
    }
    //hide edit panel
    private void hideEditPanel(){
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 185.0f);
        anim.setDuration(500);
        editLayout.setAnimation(anim);
        editLayout.setVisibility(View.GONE);
    }
    //load diaries
    private void loadDiaries(){
        // offset and the list are reset first, so calling this again never adds the same rows
        // twice.
        offset=0;
        diaries.clear();
        String tableName = TableInfo.get(SDiary.class).getTableName();
        //check if the table exists
        DbModel dbModel=db.findDbModelBySQL("select name from sqlite_master where name='"+tableName+"'");
        if(dbModel!=null){
            //only load 10, more are loaded on scrolling
            List<DbModel> dbModelList=db.findDbModelListBySQL("select * from " + tableName + " order by createDate desc limit 10 offset "+offset);
            //convert to list
            int c=dbModelList.size();
            // Each column is copied by name into a new SDiary; loadMoreDiaries repeats the same
            // mapping, so both places must change together.
            for(int i=0;i<c;i++){
                DbModel dm=dbModelList.get(i);
                SDiary sd=new SDiary();
                sd.setSid(dm.getString("sid"));
                sd.setYear(dm.getString("year"));
                sd.setMonth(dm.getString("month"));
                sd.setDay(dm.getString("day"));
                sd.setHours(dm.getString("hours"));
                sd.setMinutes(dm.getString("minutes"));
                sd.setWeekday(dm.getString("weekday"));
                sd.setWeather(dm.getString("weather"));
                sd.setDetails(dm.getString("details"));
                sd.setBg(dm.getString("bg"));
                diaries.add(sd);
            }
        }

    }

    /**
     * Runs the next-page query right away on the UI thread but shows the rows only after one
     * second, with the loading row visible in the meantime. Example: with 10 rows loaded, offset
     * becomes 10 and rows 11 to 20 are fetched.
     */
    private void loadMoreDiaries(){
        // The loading row is visible while a page is still on its way; its offset would repeat.
        if(loadMoreLayout.getVisibility()==View.VISIBLE){
            return;
        }
        loadMoreLayout.setVisibility(View.VISIBLE);
        offset=diaries.size();
        String tableName = TableInfo.get(SDiary.class).getTableName();
        final List<DbModel> dbModelList=db.findDbModelListBySQL("select * from " + tableName + " order by createDate desc limit 10 offset "+offset);
        //show the results after a delay
        if(dbModelList.size()>0){
            // The Timer thread only waits. Appending the rows and notifyDataSetChanged run on the
            // UI thread, and the loading row is hidden only after that, which keeps the guard
            // above active during the wait.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //convert to list
                            int c=dbModelList.size();
                            for(int i=0;i<c;i++){
                                DbModel dm=dbModelList.get(i);
                                SDiary sd=new SDiary();
                                sd.setSid(dm.getString("sid"));
                                sd.setYear(dm.getString("year"));
                                sd.setMonth(dm.getString("month"));
                                sd.setDay(dm.getString("day"));
                                sd.setHours(dm.getString("hours"));
                                sd.setMinutes(dm.getString("minutes"));
                                sd.setWeekday(dm.getString("weekday"));
                                sd.setWeather(dm.getString("weather"));
                                sd.setDetails(dm.getString("details"));
                                sd.setBg(dm.getString("bg"));
                                diaries.add(sd);
                            }
                            adapter.notifyDataSetChanged();
                            loadMoreLayout.setVisibility(View.GONE);
                        }
                    });

                }
            },1000);
        }else{
            // An empty page, as when every row is already loaded, hides the loading row at once
            // and shows a short toast instead.
            loadMoreLayout.setVisibility(View.GONE);
            Toast.makeText(this,"没有更多数据了~", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Removes this activity from AppManager's list, pairing with addActivity in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
