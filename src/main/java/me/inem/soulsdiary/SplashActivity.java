/*
 * Launch screen that routes the user after a three-second delay. onCreate registers with
 * AppManager, initializes JPush, reads all User rows and builds a Conceal Crypto from a
 * CryptoKeyHolder with key id 1. When the timer fires, a first row with a non-empty pw leads to
 * WelPwAuth and any other existing row to MainActivity. With no rows it creates the first User,
 * encrypting six fixed strings under a tag built from a new UUID, stores that UUID as sid and
 * opens MainActivity. The tag rule matches the one WelPwAuth.decryptPassword rebuilds from sid.
 */
package me.inem.soulsdiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import cn.jpush.android.api.JPushInterface;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

public class SplashActivity extends AppCompatActivity {

    private Crypto crypto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppManager.getInstance().addActivity(this);
        JPushInterface.init(this);
        final FinalDb db = FinalDb.create(this);
        // Read once here; the timer decides from this snapshot, not from a fresh query.
        final List<User> users = db.findAll(User.class);

        CryptoKeyHolder entityKeyHolder =
          new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        // WelPwAuth builds its Crypto with the same key size and key id.
        entityKeyHolder.setKeyId("1");
        crypto = AndroidConceal.get().createDefaultCrypto(entityKeyHolder);

        final Timer timer = new Timer();
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    // The task runs once on the Timer's background thread; cancelling ends that
                    // thread after this run.
                    timer.cancel();
                    if (users.size() > 0) {
                        String pw = users.get(0).getPw();
                        if (pw != null && pw.length() > 0) {
                            Intent iWelPwAuth = new Intent(SplashActivity.this, WelPwAuth.class);
                            startActivity(iWelPwAuth);
                        } else {
                            Intent iMainActivity = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(iMainActivity);
                        }
                    } else {
                        User conf = new User();
                        String uni = UUID.randomUUID().toString();
                        String[] rand = new String[]{"x09", "x29", "xy8", "z90", "a01", "w82"};
                        // UUID.toString gives 8-4-4-4-12 hex groups, so the first 9 characters are
                        // 8 hex digits plus a hyphen: for 123e4567-e89b-… the tag is S123e4567-.
                        String tag = "S".concat(uni.substring(0, 9));
                        // Index i picks the setter, so the order of rand fixes which field gets
                        // which ciphertext.
                        for (int i = 0; i < rand.length; i++) {
                            byte[] plainText = rand[i].getBytes();
                            try {
                                String rstr = Base64.encodeToString(crypto.encrypt(plainText, Entity.create(tag)), Base64.DEFAULT);
                              switch (i) {
                                  case 0:
                                      conf.setPaid22(rstr);break;
                                  case 1:
                                      conf.setPaid66(rstr);break;
                                  case 2:
                                      conf.setPaid99(rstr);break;
                                  case 3:
                                      conf.setPaid90(rstr);break;
                                  case 4:
                                      conf.setPaid80(rstr);break;
                                  case 5:
                                      conf.setPaid10(rstr);break;
                              }
                            } catch (Exception je) {
                                // A failed encryption leaves that field unset and moves on to the
                                // next string.
                                continue;//do nothing
                            }
                        }
                        // Saves the new user, then reads it back as row 0 to fill in the rest.
                        db.save(conf);
                        User up = db.findAll(User.class).get(0);
                        up.setSid(uni);
                        up.setAuthor("佚名");
                        up.setSentences("梦想，要做，就要做得盛大，狂野！");
                        up.setPaid22(conf.getPaid22());up.setPaid66(conf.getPaid66());up.setPaid99(conf.getPaid99());
                        up.setPaid90(conf.getPaid90());up.setPaid80(conf.getPaid80());up.setPaid10(conf.getPaid10());
                        // Writes sid, author, sentences and the six encrypted fields onto the
                        // saved row.
                        db.update(up);
                        Intent iMainActivity = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(iMainActivity);
                    }
                }
            },
            3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
