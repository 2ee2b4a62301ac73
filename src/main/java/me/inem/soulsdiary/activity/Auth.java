/*
 * Checks the two security questions before the password screen, in one of two modes chosen by the
 * streamAuth extra. With "repeatAuth", the questions and answers handed over by AuthSettings are
 * shown, and the user must type the same answers again; on a match all four values are encrypted,
 * written into the first stored User, and PwSettings opens with "setPw". In any other mode the
 * stored questions are decrypted for display, and the typed answers are compared with the
 * decrypted stored answers; a match opens PwSettings with "indexPw". Both modes share one Crypto
 * instance through encrypt and decrypt, which derive the entity from the user's sid.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

public class Auth extends AppCompatActivity {
    private TextView navText;
    private TextView questionTitle1;
    private TextView questionValue1;
    private TextView questionTitle2;
    private TextView questionValue2;
    private TextView answerTitle1;
    private TextView answerTitle2;
    private EditText answerValue1;
    private EditText answerValue2;
    private TextView rightText;

    /**
     * Built once in onCreate and shared by encrypt and decrypt, so values written in the
     * repeatAuth branch are read back through the same key chain and key id.
     */
    private Crypto crypto;

    private RelativeLayout backLayout;

    // 声明一个数据库对象
    private FinalDb database;
    /**
     * Held so the click listeners can pass the activity to Toast.makeText; inside an anonymous
     * listener, this refers to the listener.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        AppManager.getInstance().addActivity(this);

        // 数据库实例
        database = FinalDb.create(this);

        // 上下文
        context = this;

        // 创建加密实例
        // Creates an instance of the app's own key chain for 256 bit long keys.
        CryptoKeyHolder keyChain = new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        // Use your own custom control over the keys.
        keyChain.setKeyId("1");
        // DiaryListAdapter builds its Crypto the same way, with a 256-bit CryptoKeyHolder and key
        // id "1".
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        // 获取各控件实例
        navText = findViewById(R.id.auth_nav);
        rightText = findViewById(R.id.auth_right);
        questionTitle1 = findViewById(R.id.question_title_1);
        questionValue1 = findViewById(R.id.question_value_1);
        questionTitle2 = findViewById(R.id.question_title_2);
        questionValue2 = findViewById(R.id.question_value_2);
        answerTitle1 = findViewById(R.id.answer_title_1);
        answerTitle2 = findViewById(R.id.answer_title_2);
        answerValue1 = findViewById(R.id.answer_value_1);
        answerValue2 = findViewById(R.id.answer_value_2);
        backLayout = findViewById(R.id.back);

        // 获取数据流向
        // 判断用户是否可以查阅或编辑日记
        final String streamAuth = getIntent().getStringExtra("streamAuth");
        // 用户重置密码时校验答案是否匹配用到的参数
        final String ans1 = getIntent().getStringExtra("ans1");
        // These four extras are read only in repeatAuth mode; in the login mode they can be absent
        // and stay null without effect.
        final String ans2 = getIntent().getStringExtra("ans2");
        final String que1 = getIntent().getStringExtra("que1");
        final String que2 = getIntent().getStringExtra("que2");

        // 如果是用户重置密码
        if (streamAuth.equals("repeatAuth")) {
            // streamAuth must be present, because a missing extra makes equals throw on null. In
            // repeatAuth mode the questions come straight from the intent as plain text and pass
            // through encrypt only after confirmation.
            questionValue1.setText(que1);
            questionValue2.setText(que2);
            rightText.setText("确定");
        } else {
            // 获取关于用户的信息（只有一条）
            List<User> users = database.findAll(User.class);
            // Requires at least one User row, since an empty table makes get(0) throw; only the
            // first row is read, and its sid also keys decryption.
            User firstUser = users.get(0);
            // 解密用户认证问题
            String sid = firstUser.getSid();
            String ques1 = firstUser.getAuthQues1();
            String ques2 = firstUser.getAuthQues2();
            // 完成解密
            String quesText1 = decrypt(ques1, sid);
            String quesText2 = decrypt(ques2, sid);
            questionValue1.setText(quesText1);
            questionValue2.setText(quesText2);
            // The button text differs by mode: 确定 confirms new security answers, and 验证 verifies
            // the stored ones.
            rightText.setText("验证");
        }

        // 设置控件字体
        Typeface fontWrited = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        navText.setTypeface(fontWrited);
        rightText.setTypeface(fontWrited);
        // Two fonts are used: msyh for titles and the button, and fsj for the question and answer
        // text the user reads and types.
        Typeface fontBook = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");
        questionTitle1.setTypeface(fontWrited);
        questionValue1.setTypeface(fontBook);
        questionTitle2.setTypeface(fontWrited);
        questionValue2.setTypeface(fontBook);
        answerTitle1.setTypeface(fontWrited);
        answerTitle2.setTypeface(fontWrited);
        answerValue1.setTypeface(fontBook);
        answerValue2.setTypeface(fontBook);

        // 设置回退
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭当前页面
                finish();
            }
        });

        // 设置点击事件
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answers are compared exactly as typed, with no trimming, so any extra leading or
                // trailing space makes a match fail.
                String ansText1 = answerValue1.getText().toString();
                String ansText2 = answerValue2.getText().toString();
                // 如果是用户重置密码
                if (streamAuth.equals("repeatAuth")) {
                    // 判断答案与开始重置密码时填写的请求是否一致
                    if (ansText1.equals(ans1) && ansText2.equals(ans2)) {
                        // 获取认证问题和答案的字符串
                        String answerText1 = answerValue1.getText().toString();
                        // These reread the same fields as ansText1 and ansText2, so at this point
                        // they equal ans1 and ans2; the question texts are the plain que1 and que2
                        // set in onCreate.
                        String answerText2 = answerValue2.getText().toString();
                        String questionText1 = questionValue1.getText().toString();
                        String questionText2 = questionValue2.getText().toString();
                        // 获取用户信息
                        List<User> users = database.findAll(User.class);
                        User firstUser = users.get(0);
                        String sid = firstUser.getSid();
                        // 开始加密
                        String ans1cph = encrypt(answerText1, sid);
                        String ans2cph = encrypt(answerText2, sid);
                        String que1cph = encrypt(questionText1, sid);
                        String que2cph = encrypt(questionText2, sid);
                        // 加密失败时不覆盖原有密保
                        if (ans1cph == null || ans2cph == null || que1cph == null || que2cph == null) {
                            Toast.makeText(context, "密保保存失败 !", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 更新数据
                        firstUser.setAuthAnsw1(ans1cph);
                        firstUser.setAuthAnsw2(ans2cph);
                        firstUser.setAuthQues1(que1cph);
                        firstUser.setAuthQues2(que2cph);
                        // All four fields are set before a single update, so the stored questions
                        // and answers change together.
                        database.update(firstUser);
                        // 验证结束，进入重置密码页面
                        Intent intent = new Intent(Auth.this, PwSettings.class);
                        // The streamPw value selects the mode of PwSettings: setPw here, and
                        // indexPw after a successful login check.
                        intent.putExtra("streamPw", "setPw");
                        startActivity(intent);
                    } else {
                        // 用户答案不正确
                        Toast toast = Toast.makeText(context, "答案不正确 !", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    // 普通登录验证
                    // 获取数据库中的对应数据，并完成解密
                    List<User> users = database.findAll(User.class);
                    User firstUser = users.get(0);
                    String sid = firstUser.getSid();
                    String answer1 = firstUser.getAuthAnsw1();
                    String answer2 = firstUser.getAuthAnsw2();
                    // 完成解密
                    String ansDecrypted1 = decrypt(answer1, sid);
                    // ansText1 and ansText2 come from getText and are never null, so equals on
                    // them cannot throw even when decryption returned null; that case just counts
                    // as a wrong answer.
                    String ansDecrypted2 = decrypt(answer2, sid);
                    // 判断答案是否正确
                    if (ansText1.equals(ansDecrypted1) && ansText2.equals(ansDecrypted2)) {
                        // 直接进入密码输入页面
                        Intent intent = new Intent(Auth.this, PwSettings.class);
                        intent.putExtra("streamPw", "indexPw");
                        startActivity(intent);
                    } else {
                        // 用户答案不正确
                        Toast toast = Toast.makeText(context, "答案不正确 !", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 将活动从 Application Manager 中删除
        AppManager.getInstance().removeActivity(this);
    }

    // 加密数据
    private String encrypt(String plainText, String sid) {
        // 对内容加密
        // 将明文转成字节
        byte[] plainBytes = plainText.getBytes();
        // 加密内容
        byte[] encrypted = new byte[0];
        // 获取 Entity ID
        String eid = "S" + sid.substring(0, 9);
        // The entity id is "S" plus the first nine characters of sid; for example, sid
        // "123456789abc" gives "S123456789". A sid shorter than nine characters makes substring
        // throw before encryption. The Base64 DEFAULT output is what decrypt decodes with the same
        // flag.
        try {
            // Pass the plain text to be encrypted as a byte[] to encrypt
            // Use an associated Entity by creating one.
            encrypted = crypto.encrypt(plainBytes, Entity.create(eid));
        } catch (Exception e) {
            // 错误：返回 null，由调用处放弃保存
            return null;
        }
        // 字符串化
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    // 解密数据
    private String decrypt(String encryptedText, String sid) {
        // 解密
        // 获取 Entity ID
        String eid = "S" + sid.substring(0, 9);
        // Stays null if Base64 decoding or decryption throws. The new String below uses the
        // default charset, which matches getBytes in encrypt, so the text survives the round trip.
        byte[] plainBytes = null;
        try {
            // 解密
            plainBytes = crypto.decrypt(Base64.decode(encryptedText, Base64.DEFAULT), Entity.create(eid));
        } catch (Exception e) {
            // 错误
        }
        // 返回解密后的内容；解密失败返回 null，任何答案都不与之相等
        return plainBytes == null ? null : new String(plainBytes);
    }
}
