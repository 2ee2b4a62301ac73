/*
 * Shows the user's saved sentence and author from the first User row in FinalDb, cut short for
 * display, and opens SetCover to edit either one. Each row passes SetCover a label, a switch key
 * ("xs0" for the sentence, "xs1" for the author) and the current value as "etValue". loadUser runs
 * in onCreate and again in onStart, so the shortened texts are reread from the database whenever
 * the screen becomes visible.
 */
package me.inem.soulsdiary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;

import net.tsz.afinal.FinalDb;

public class PriSettings extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView sentenceItem,authorItem;
    private TextView navBar;
    private TextView sentenceSetting,authorSetting;
    private TextView sentencesText,authorText;
    /**
     * Filled by loadUser. The click handlers check it for null, so an empty text field is sent
     * when no user has been loaded.
     */
    private User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pri_settings);
        AppManager.getInstance().addActivity(this);
        backLayout=findViewById(R.id.back);
        sentenceItem=findViewById(R.id.item0);
        authorItem=findViewById(R.id.item1);
        sentenceSetting=findViewById(R.id.settings_item0);
        authorSetting=findViewById(R.id.settings_item1);
        sentencesText=findViewById(R.id.sentences);
        authorText=findViewById(R.id.author);
        navBar=findViewById(R.id.settins_nav);
        Typeface msyhTypeface= Typeface.createFromAsset(getAssets(),"fonts/msyh.ttf");
        Typeface fsjTypeface= Typeface.createFromAsset(getAssets(),"fonts/fsj.ttf");
        navBar.setTypeface(msyhTypeface);
        sentencesText.setTypeface(fsjTypeface);
        authorText.setTypeface(fsjTypeface);
        sentenceSetting.setTypeface(msyhTypeface);
        authorSetting.setTypeface(msyhTypeface);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sends the full stored sentence, not the shortened text shown on screen.
        sentenceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PriSettings.this,SetCover.class);
                intent.putExtra("item0","警句");
                intent.putExtra("xSwitch","xs0");
                if(user!=null){
                    intent.putExtra("etValue",user.getSentences());
                }
                startActivity(intent);
            }
        });
        authorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PriSettings.this,SetCover.class);
                intent.putExtra("item0","作者");
                intent.putExtra("xSwitch","xs1");
                if(user!=null){
                    intent.putExtra("etValue",user.getAuthor());
                }
                startActivity(intent);
            }
        });
        loadUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first launch onStart follows onCreate, so loadUser runs twice. After that it only
        // rereads values when the screen returns to view.
        loadUser();
    }

    private void loadUser(){
        FinalDb finalDb=FinalDb.create(this);
        List<User> userList=finalDb.findAll(User.class);
        // Expects at least one User row; an empty table makes get(0) throw, and a null author or
        // sentence throws at the length checks.
        user=userList.get(0);
        String author=user.getAuthor();
        String sentences=user.getSentences();
        // Author texts longer than 10 characters keep their first 10 and end in "... ...". A
        // 12-character name shows 10 characters plus the marker; a 10-character one shows in full.
        if(author.length()>10){
            author=author.substring(0,10)+"... ...";
            authorText.setText(author);
        }else {
            authorText.setText(author);
        }
        // Sentences longer than 15 characters are cut to 13, so the result with the marker fits
        // the line. A 20-character sentence shows 13 characters plus "... ...", and a 15-character
        // one shows unchanged.
        if(sentences.length()>15){
            sentences=sentences.substring(0,13)+"... ...";
            sentencesText.setText(sentences);
        }else {
            sentencesText.setText(sentences);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
