/*
 * Edits one text field of the stored User, either its sentences or its author, chosen by the
 * xSwitch extra, and lets the user dictate that text by speech. The caller passes the title, the
 * switch and an optional starting value as intent extras. Saving updates the first User row, or
 * creates one when none exists, and then closes the screen. Speech runs through an asr
 * EventManager: startSpeech sends asr.start, and onEvent, registered as the listener in onCreate,
 * swaps the icon and hint on ready and finish and appends each final result to the input.
 * onDestroy cancels recognition and unregisters the listener.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.NetworkUtils;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCover extends AppCompatActivity implements EventListener {

    private TextView navTitle;
    private RelativeLayout backButton;
    private TextView saveButton;
    private EditText coverInput;
    private Context context;
    private String itemTitle;
    /**
     * Must be supplied, since the save handler calls equals on it; 'xs0' selects sentences and any
     * other value selects author.
     */
    private String switchKey;//切换封面标题或寄语
    private ImageView speechIcon;
    private TextView speechHint;
    private String initialValue;

    //语音识别
    private EventManager eventManager;
    protected boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cover);

        AppManager.getInstance().addActivity(this);

        //语音识别初始化
        eventManager = EventManagerFactory.create(this, "asr");
        // Registering here routes asr.ready, asr.partial and asr.finish events to onEvent until
        // onDestroy unregisters.
        eventManager.registerListener(this);

        navTitle = findViewById(R.id.nav_center_text);
        backButton = findViewById(R.id.back);
        saveButton = findViewById(R.id.save);
        coverInput = findViewById(R.id.cover_et);
        speechIcon = findViewById(R.id.ivSpeech);
        speechHint = findViewById(R.id.tvSpeech);

        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.yuyin);
        speechIcon.setImageDrawable(drawable);

        context = this;

        itemTitle = getIntent().getStringExtra("item0");
        switchKey = getIntent().getStringExtra("xSwitch");
        initialValue = getIntent().getStringExtra("etValue");
        navTitle.setText(itemTitle);
        // Without an etValue extra the field keeps its layout default.
        if (initialValue != null) {//初始值
            coverInput.setText(initialValue);
        }

        //字体
        Typeface msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        Typeface fsjTypeface = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");

        navTitle.setTypeface(msyhTypeface);
        saveButton.setTypeface(msyhTypeface);
        coverInput.setTypeface(fsjTypeface);
        speechHint.setTypeface(msyhTypeface);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FinalDb db = FinalDb.create(context);

                List<User> userItems = db.findAll(User.class);

                String coverValue = coverInput.getText().toString();

                // Only the first row returned is edited; when the table is empty, a new User is
                // saved holding just this one field.
                if (userItems != null && userItems.size() > 0) {
                    User user = userItems.get(0);
                    if (switchKey.equals("xs0")) {

                        user.setSentences(coverValue);
                    } else {

                        user.setAuthor(coverValue);
                    }

                    db.update(user);

                } else {
                    User user = new User();
                    if (switchKey.equals("xs0")) {

                        user.setSentences(coverValue);
                    } else {
                        user.setAuthor(coverValue);
                    }
                    db.save(user);
                }

                finish();
            }
        });

        //语音辨析
        speechIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recognition starts only when a network connection is reported; otherwise a long
                // toast is shown and nothing is sent.
                boolean connected = NetworkUtils.isNetworkConnected(context);
                if (connected) {
                    startSpeech();
                } else {
                    Toast.makeText(context, "无可用网络，请检查网络设置", Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {

        // Only asr.partial events whose result_type is final_result change the input; interim
        // results are ignored, and malformed JSON is dropped silently.
        if (name.equals("asr.partial")) {
            try {
                JSONObject json = new JSONObject(params);
                String type = json.getString("result_type");
                String result = "";

                if (type.equals("final_result")) {
                    String pre = coverInput.getText().toString();
                    // Appends rather than replaces, so several utterances build up: 'hello' then
                    // 'world' gives 'helloworld', with no separator between them.
                    result = pre + json.getString("best_result");
                    coverInput.setText(result);
                    // Moves the cursor to the end so the next typed or spoken text follows the
                    // appended result.
                    coverInput.setSelection(coverInput.getText().length());
                }
            } catch (JSONException e) {
            }
        }

        // On finish the idle icon and the empty hint are restored, so the screen is ready for a
        // new session.
        if (name.equals("asr.finish")) {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.yuyin);
            this.speechIcon.setImageDrawable(drawable);

            this.speechHint.setText("");
        }


        // On asr.ready the icon switches to yuyin0 and the hint prompts the user to speak.
        if (name.equals("asr.ready")) {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.yuyin0);
            this.speechIcon.setImageDrawable(drawable);

            this.speechHint.setText("正在倾听，请讲...");
        }

    }

    /**
     * 开始语音识别
     */
    private void startSpeech() {
        // LinkedHashMap keeps the insertion order of these entries in the JSON sent with
        // asr.start.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accept-audio-volume", false);//语音音量
        params.put("vad.endpoint-timeout", 3000); // 长语音,灵敏度
        params.put("pid", 15373);
        String json = new JSONObject(params).toString();
        // ...其它自定义参数参见SDK的文档
        eventManager.send("asr.start", json, null, 0, 0);

    }

    /**
     * Touches that reach the activity itself, such as taps outside the input, hide the keyboard on
     * ACTION_DOWN; the event still goes on to the default handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:// 按下事件
                View view = getCurrentFocus();
                if(view != null){// 如果有获得焦点的视图
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);// 拿到输入管理器
                    IBinder token = view.getWindowToken();// 得到屏幕上的视图的窗口令牌
                    if(token != null){
                        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏键盘
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling before unregistering stops any running session, and unregistering keeps later
        // events from reaching this destroyed activity.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        eventManager.unregisterListener(this);
        AppManager.getInstance().removeActivity(this);
    }
}
