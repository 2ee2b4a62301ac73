package me.inem.soulsdiary.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.utils.AppManager;

public class AboutMe extends AppCompatActivity {
    private RelativeLayout backLayout;

    // 顶部导航栏
    private TextView navText;

    // 个人姓名
    private TextView nameText;

    // 版权信息
    private TextView copyrightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        // 将活动加入 Applications Manager 中
        AppManager.getInstance().addActivity(this);

        // 绑定控件和控件的对应
        navText = findViewById(R.id.about_me_nav);
        nameText = findViewById(R.id.about_me_name);
        copyrightText = findViewById(R.id.about_me_cr);
        backLayout = findViewById(R.id.back);

        // 设置字体
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        // One Typeface is created above and shared by all three views, so the font asset is loaded
        // once rather than once per view.
        navText.setTypeface(font);
        nameText.setTypeface(font);
        copyrightText.setTypeface(font);

        // 设置回退
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭当前页面
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The removal pairs with the addActivity call in onCreate, so each registration of this
        // page is matched by one removal.
        super.onDestroy();
        // 将活动从 Application Manager 中删除
        AppManager.getInstance().removeActivity(this);
    }
}
