/*
 * Collects two new security questions with their answers and hands them to Auth for confirmation.
 * Tapping the right-hand text first checks through allFieldsFilled that no field is empty once
 * spaces are removed. If all are filled, the four texts go to Auth as extras with streamAuth set
 * to "repeatAuth"; otherwise a centred toast asks for them. Nothing is stored here, because Auth
 * encrypts and saves the values after the user retypes the answers.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.utils.AppManager;

public class AuthSettings extends AppCompatActivity {
    private TextView rightText;
    private TextView navText;
    private RelativeLayout backLayout;
    private TextView question1Title;
    private TextView question2Title;
    private TextView answer1Title;
    private TextView answer2Title;
    private EditText question1Value;
    private EditText question2Value;
    private EditText answer1Value;
    private EditText answer2Value;

    /**
     * Kept for Toast.makeText inside the click listener, where this is the listener rather than
     * the activity.
     */
    private Context context;

    /**
     * Filled by allFieldsFilled with the space-stripped texts; they are used only for the
     * emptiness check.
     */
    private String question1;
    private String question2;
    private String answer1;
    private String answer2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_settings);
        AppManager.getInstance().addActivity(this);

        // 上下文
        context = this;

        // 获取各控件实例
        navText = findViewById(R.id.auth_nav);
        backLayout = findViewById(R.id.back);
        rightText = findViewById(R.id.auth_right);
        question1Title = findViewById(R.id.question_title_1);
        question1Value = findViewById(R.id.question_value_1);
        question2Title = findViewById(R.id.question_title_2);
        question2Value = findViewById(R.id.question_value_2);
        answer1Title = findViewById(R.id.answer_title_1);
        answer2Title = findViewById(R.id.answer_title_2);
        answer1Value = findViewById(R.id.answer_value_1);
        answer2Value = findViewById(R.id.answer_value_2);

        // 设置控件字体
        Typeface fontWrited = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        navText.setTypeface(fontWrited);
        rightText.setTypeface(fontWrited);
        Typeface fontBook = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");
        question1Title.setTypeface(fontWrited);
        question1Value.setTypeface(fontBook);
        question2Title.setTypeface(fontWrited);
        question2Value.setTypeface(fontBook);
        answer1Title.setTypeface(fontWrited);
        answer2Title.setTypeface(fontWrited);
        answer1Value.setTypeface(fontBook);
        answer2Value.setTypeface(fontBook);

        // 设置回退
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭当前页面
                finish();
            }
        });

        // 设置点击事件转到安全验证界面
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allFieldsFilled()) {
                    Intent intent = new Intent(AuthSettings.this, Auth.class);
                    // The extras carry the raw field text, not the stripped copies in question1 to
                    // answer2, so Auth shows and stores the values with their spaces and compares
                    // the retyped answers against them exactly.
                    intent.putExtra("ans1", answer1Value.getText().toString());
                    intent.putExtra("ans2", answer2Value.getText().toString());
                    intent.putExtra("que1", question1Value.getText().toString());
                    intent.putExtra("que2", question2Value.getText().toString());
                    // repeatAuth makes Auth show these questions and confirm the answers, instead
                    // of checking the stored ones.
                    intent.putExtra("streamAuth", "repeatAuth");
                    startActivity(intent);
                } else {
                    // 用户密保不能为空
                    Toast toast = Toast.makeText(context, "密保不能为空 !", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

    }

    /**
     * Each field must keep at least one character after spaces are stripped: "  " fails, and "a b"
     * passes as "ab". Tabs and newlines are not removed, so a field holding only a newline counts
     * as filled.
     */
    private boolean allFieldsFilled() {
        this.question1 = trimSpaces(question1Value.getText().toString());
        this.question2 = trimSpaces(question2Value.getText().toString());
        this.answer1 = trimSpaces(answer1Value.getText().toString());
        this.answer2 = trimSpaces(answer2Value.getText().toString());
        if (this.question1.length() != 0 && this.question2.length() != 0 && this.answer1.length() != 0 && this.answer2.length() != 0) {
            return true;
        }
        return false;
    }

    //去除字符串中的空格
    private String trimSpaces(String fromString) {
        // The pattern " +" removes every run of ordinary spaces anywhere in the string, not just
        // at the ends, so "my pet" becomes "mypet".
        return fromString.replaceAll(" +", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 将活动从 Application Manager 中删除
        AppManager.getInstance().removeActivity(this);
    }
}
