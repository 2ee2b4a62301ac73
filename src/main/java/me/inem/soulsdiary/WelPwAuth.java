/*
 * PIN lock screen: buildKeyboard lays out a four-row grid of twelve TextView keys (digits 1–9, C,
 * 0 and ?), and every tap works on shared state: the digits in enteredPassword, the next slot in
 * pwIndex, and the inputLocked and authorized flags. On the sixth digit the first User row's pw is
 * decrypted with Conceal under the tag rebuilt from its sid and compared with the entry. A match
 * opens MainActivity and a miss shows a toast; both empty the entry and call clearPinAfterDelay,
 * which locks input for 500 ms and then resets the six indicator views on the UI thread. The ? key
 * opens Auth instead.
 */
package me.inem.soulsdiary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.Timer;
import java.util.TimerTask;

import me.inem.soulsdiary.activity.Auth;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.CryptoKeyHolder;
import me.inem.soulsdiary.utils.ScreenInfo;

import net.tsz.afinal.FinalDb;

public class WelPwAuth extends AppCompatActivity {

    /**
     * Six digit indicators; the slot at pwIndex turns to pw_selbg when a digit is entered.
     */
    private TextView pwViews[];
    private long lastBackPressTime;
    private StringBuilder enteredPassword;
    /**
     * Next free slot, from 0 to 6; it equals the length of enteredPassword after each digit or C
     * tap.
     */
    private int pwIndex=0;
    private LinearLayout keyboardLayout;
    private Context context;
    /**
     * inputLocked is true during the 500 ms clear delay and turns every key into a no-op;
     * authorized, once set by a match, stays true, so later digit and C taps change nothing.
     */
    private boolean inputLocked, authorized = false;
    private Crypto crypto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wel_pw_auth);
        AppManager.getInstance().addActivity(this);
        context = this;

        // Same key size and key id 1 as SplashActivity.
        CryptoKeyHolder entityKeyHolder =
                new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        entityKeyHolder.setKeyId("1");
        crypto = AndroidConceal.get().createDefaultCrypto(entityKeyHolder);

        pwViews = new TextView[6];
        pwViews[0] = findViewById(R.id.pw0);
        pwViews[1] = findViewById(R.id.pw1);
        pwViews[2] = findViewById(R.id.pw2);
        pwViews[3] = findViewById(R.id.pw3);
        pwViews[4] = findViewById(R.id.pw4);
        pwViews[5] = findViewById(R.id.pw5);
        keyboardLayout = findViewById(R.id.keyboard_pw);

        buildKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppManager.getInstance().removeActivity(this);
    }

    private void buildKeyboard() {
        Typeface centerFont = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        enteredPassword = new StringBuilder();
        ScreenInfo screenInfo = new ScreenInfo(this);
        // Three keys fill the width: 1080 px gives keys 360 px wide, and 50 dp is 150 px at
        // density 3.
        int keyWidth = (int)(screenInfo.getScreenWidth()/3);
        int keyHeight = (int)(50.0f * screenInfo.getDensity());
        LinearLayout linearLayout1 = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams1 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 1 px bottom margin on the first three rows leaves a gap between rows; the last row
        // has none.
        layoutParams1.setMargins(0, 0, 0, 1);
        linearLayout1.setLayoutParams(layoutParams1);
        LinearLayout linearLayout2 = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams2 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 1);
        linearLayout2.setLayoutParams(layoutParams2);
        LinearLayout linearLayout3 = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams3 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.setMargins(0, 0, 0, 1);
        linearLayout3.setLayoutParams(layoutParams3);
        LinearLayout linearLayout4 = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams4 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.setMargins(0, 0, 0, 0);
        linearLayout4.setLayoutParams(layoutParams4);
        // i runs from 1 to 12 and serves as view id, row selector and label source.
        for (int i = 1; i < 13; i++) {
            final TextView b = new TextView(this);
            b.setId(i);
            b.setGravity(Gravity.CENTER);
            b.setBackgroundColor(Color.rgb(244, 244, 244));
            b.setWidth(keyWidth);
            b.setHeight(keyHeight);
            b.setTextSize(22.0f);
            b.setTypeface(centerFont);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(keyWidth, keyHeight);
            layoutParams.setMargins(1, 0, 0, 0);
            b.setLayoutParams(layoutParams);
            final String text = "" + i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!inputLocked) {
                        // The label is read at tap time, so it does not matter that setText runs
                        // after the listener is attached.
                        String input = b.getText().toString();
                        // ? opens Auth with streamAuth set to auth and starts the indicator clear.
                        if (input.equals("?")) {
                            clearPinAfterDelay();
                            Intent iAuth = new Intent(WelPwAuth.this, Auth.class);
                            iAuth.putExtra("streamAuth", "auth");
                            startActivity(iAuth);
                            return;
                        } else if (input.equals("C")) {// clear
                            if (!authorized) {
                                // C steps back one slot: at pwIndex 3 it becomes 2, slot 2 goes
                                // back to pw_bg and character 2 is deleted; at 0 it stays 0 and
                                // nothing changes.
                                pwIndex--;
                                if (pwIndex < 0) {
                                    pwIndex = 0;
                                    return;
                                }
                                pwViews[pwIndex].setBackgroundDrawable(ContextCompat.getDrawable(WelPwAuth.this.getApplicationContext(), R.drawable.pw_bg));
                                enteredPassword.deleteCharAt(pwIndex);
                            }
                            return;
                        } else {
                            if (!authorized) {
                                // Digit keys, including 0, append their label and fill the current
                                // slot.
                                enteredPassword.append(b.getText().toString());
                                pwViews[pwIndex].setBackgroundDrawable(ContextCompat.getDrawable(WelPwAuth.this.getApplicationContext(), R.drawable.pw_selbg));
                                pwIndex++;
                            }
                        }
                        // Only the digit that fills the sixth slot reaches the check, since C
                        // returns early.
                        if (pwIndex == 6) {/* length: 6, then validate */
                            FinalDb db = FinalDb.create(context);
                            // The first User row holds the pw and the sid that decryption needs.
                            User user = db.findAll(User.class).get(0);
                            String storedPw = user.getPw();
                            String pin = decryptPassword(storedPw, user.getSid());
                            if (pin.equals(enteredPassword.toString())) {
                                pwIndex = 0;
                                authorized = true;
                                // Empties the six-character entry so the next attempt starts from
                                // slot 0.
                                enteredPassword.delete(0, 6);
                                clearPinAfterDelay();
                                Intent iMainActivity = new Intent(WelPwAuth.this, MainActivity.class);
                                startActivity(iMainActivity);
                            } else {
                                Toast toast = Toast.makeText(context, "密码不正确 !", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                pwIndex = 0;
                                authorized = false;
                                enteredPassword.delete(0, 6);
                                clearPinAfterDelay();
                            }
                        }
                    }
                }
            });

            // Rows: keys 1–3, 4–6, 7–9, then 10–12.
            if (i < 4) {
                linearLayout1.addView(b);
            } else if (i < 7) {
                linearLayout2.addView(b);
            } else if (i < 10) {
                linearLayout3.addView(b);
            } else if (i < 13) {
                linearLayout4.addView(b);
            }
            // Keys 10, 11 and 12 are labelled C, 0 and ?, which puts 0 in the middle of the bottom
            // row.
            if (i < 10) {
                b.setText(text);
            } else if (i == 10) {
                b.setText("C");
            } else if (i == 11) {
                b.setText("0");
            } else if (i == 12) {
                b.setText("?");
            }
        }
        keyboardLayout.addView(linearLayout1);
        keyboardLayout.addView(linearLayout2);
        keyboardLayout.addView(linearLayout3);
        keyboardLayout.addView(linearLayout4);
    }

    private void clearPinAfterDelay() {
        // Set before scheduling so taps in the next 500 ms are ignored.
        inputLocked = true;
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // TimerTask runs on a background thread, so the view resets and the unlock go
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 6; i++) {
                            pwViews[i].setBackgroundDrawable(ContextCompat.getDrawable(WelPwAuth.this.getApplicationContext(), R.drawable.pw_bg));
                        }
                        inputLocked = false;
                    }
                });
            }
        };
        timer.schedule(task, 500);
    }

    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        // Same two-second double-press exit as MainActivity.
        if (tempTime - lastBackPressTime > 2000) {
            lastBackPressTime=tempTime;
            Toast.makeText(this, "再按一次退出应用!", Toast.LENGTH_SHORT).show();
        } else {
            AppManager.getInstance().finishAll();
        }
    }

    /**
     * Builds the entity tag from the first 9 characters of sid, so sid must hold at least 9
     * characters; a stored value that does not decrypt gives "", which no six-digit entry matches.
     */
    private String decryptPassword(String encrypted, String sid) {
        String tag = "S".concat(sid.substring(0, 9));
        byte[] plainText = null;
        try {
            // The stored pw is Base64 text, decoded to bytes before decrypting with the rebuilt
            // tag.
            plainText = crypto.decrypt(Base64.decode(encrypted, Base64.DEFAULT), Entity.create(tag));
        } catch (Exception ke) {
            //do nothing
        }
        // The bytes become a String in the platform default charset.
        return plainText == null ? "" : new String(plainText);
    }
}
