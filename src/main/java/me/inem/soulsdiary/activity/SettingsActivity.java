/*
 * Builds the settings list and routes each tap to a screen. Five text rows and the title get the
 * bundled msyh font, and each row uses this activity as its click listener. onClick maps the
 * tapped row to the screen it starts. The activity registers with AppManager in onCreate and
 * leaves it in onDestroy, so the manager holds it only while it lives. Only the PIN row reads the
 * database, to pick the mode PwSettings opens in.
 */
package me.inem.soulsdiary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;

import net.tsz.afinal.FinalDb;

/**
 * Settings list opened from the main screen: cover text, PIN, security questions, backup and
 * about.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Rows in layout order. onClick compares the tapped view against these slots by identity, so a
     * row's index decides which screen it opens.
     */
    private TextView[] items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppManager.getInstance().addActivity(this);
        Typeface msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        ((TextView) findViewById(R.id.settins_nav)).setTypeface(msyhTypeface);
        items = new TextView[]{findViewById(R.id.settings_item0), findViewById(R.id.settings_item1),
                findViewById(R.id.settings_item2), findViewById(R.id.settings_item3), findViewById(R.id.settings_item4)};
        for (TextView item : items) {
            item.setTypeface(msyhTypeface);
            item.setOnClickListener(this);
        }
        // Back only finishes this screen and returns no result.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == items[0]) {
            intent = new Intent(this, PriSettings.class);
        } else if (v == items[1]) {
            // A stored PIN has to be confirmed before it is changed; without one a new PIN is set.
            List<User> users = FinalDb.create(this).findAll(User.class);
            // With no User row pw is empty, so PwSettings opens in setPw mode; a null pw counts as
            // no PIN too.
            String pw = users.size() > 0 ? users.get(0).getPw() : "";
            intent = new Intent(this, PwSettings.class);
            intent.putExtra("streamPw", pw != null && pw.length() > 0 ? "authPw" : "setPw");
        } else if (v == items[2]) {
            intent = new Intent(this, AuthSettings.class);
        } else if (v == items[3]) {
            intent = new Intent(this, DataBu.class);
        } else {
            intent = new Intent(this, AboutMe.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
