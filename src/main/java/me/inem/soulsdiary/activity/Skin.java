/*
 * Applies one of six built-in backgrounds to a diary, or starts FetchAvatar to import a picture.
 * onCreate loads the first User and the diary named by the sid extra, sets up a Conceal Crypto
 * with key id '1', and decrypts the user's six paid fields. Each skin button encrypts a fixed code
 * twice: once bound to the user's sid for the matching paid field, and once bound to the diary's
 * sid for the diary's bg. It then saves both records, deletes the diary's Bg rows and opens
 * ReadDiary. encrypt and decrypt wrap Conceal, using Base64 text and an entity derived from the
 * key.
 */
package me.inem.soulsdiary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.Bg;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

/**
 * 切换日记背景
 */
public class Skin extends AppCompatActivity {

    private TextView navTitle;
    private TextView skin1View;
    private TextView skin2View;
    private TextView skin3View;
    private TextView skin4View;
    private TextView skin5View;
    private TextView skin6View;
    private TextView backgroundImportView;
    private RelativeLayout backButton;
    private FinalDb db;//数据库实例
    private User user;//用户信息
    /**
     * Diary id from the sid intent extra; it keys the diary lookup, the Bg deletion and the entity
     * for the bg value.
     */
    private String sid;//日记id
    /**
     * Entity source for the paid fields, so those values decrypt only with this user's sid.
     */
    private String userSid;//用户sid
    private SDiary diary;//日记信息
    //加密引擎
    private Crypto crypto;

    /**
     * These six hold the decrypted paid values read in onCreate.
     */
    private String skin1Paid;//购买id
    private String skin2Paid;//购买id
    private String skin3Paid;//购买id
    private String skin4Paid;//购买id
    private String skin5Paid;//购买id
    private String skin6Paid;//购买id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin);

        AppManager.getInstance().addActivity(this);
        //数据库初始化
        db = FinalDb.create(this);
        //密钥初始化
        CryptoKeyHolder cryptoKeyHolder = new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        //初始化背景密钥为1
        cryptoKeyHolder.setKeyId("1");
        //加密引擎
        crypto = AndroidConceal.get().createDefaultCrypto(cryptoKeyHolder);

        //获取用户信息
        List<User> users = db.findAll(User.class);
        // Requires at least one User row; get(0) throws on an empty table.
        user = users.get(0);
        userSid = user.getSid();

        // Must name an existing diary, because the lookup below takes get(0) of its result.
        sid = getIntent().getStringExtra("sid");//日记id
        //日记信息
        diary = db.findAllByWhere(SDiary.class, " sid = '" + sid + "'").get(0);
        diary.setSid(sid);

        navTitle = findViewById(R.id.skin_nav);
        skin1View = findViewById(R.id.skin22);
        skin2View = findViewById(R.id.skin66);
        skin3View = findViewById(R.id.skin99);
        skin4View = findViewById(R.id.skin88);
        skin5View = findViewById(R.id.skin00);
        skin6View = findViewById(R.id.skin80);
        backgroundImportView = findViewById(R.id.skin_de);
        backButton = findViewById(R.id.back);

        //返回
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //购买信息
        skin1Paid = user.getPaid22();
        skin2Paid = user.getPaid66();
        skin3Paid = user.getPaid99();
        skin4Paid = user.getPaid90();
        skin5Paid = user.getPaid80();
        skin6Paid = user.getPaid10();

        //数据解密
        skin1Paid = decrypt(skin1Paid, userSid);
        // Each stored value must have been produced by encrypt with this same userSid, since
        // decrypt rebuilds the entity from it.
        skin2Paid = decrypt(skin2Paid, userSid);
        skin3Paid = decrypt(skin3Paid, userSid);
        skin4Paid = decrypt(skin4Paid, userSid);
        skin5Paid = decrypt(skin5Paid, userSid);
        skin6Paid = decrypt(skin6Paid, userSid);

        skin1View.setText("背景(一)");
        skin2View.setText("背景(二)");
        skin3View.setText("背景(三)");
        skin4View.setText("背景(四)");
        skin5View.setText("背景(五)");
        skin6View.setText("背景(六)");


        //字体
        Typeface msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        skin1View.setTypeface(msyhTypeface);
        skin2View.setTypeface(msyhTypeface);
        skin3View.setTypeface(msyhTypeface);
        skin4View.setTypeface(msyhTypeface);
        skin5View.setTypeface(msyhTypeface);
        skin6View.setTypeface(msyhTypeface);
        navTitle.setTypeface(msyhTypeface);

        //切换皮肤1
        skin1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same code is encrypted twice with different entities, so the user's copy and
                // the diary's copy differ as ciphertext and each decrypts only with its own sid.
                String s1 = encrypt("x809", userSid);
                user.setPaid22(s1);

                String skin1Str = encrypt("x809", sid);
                diary.setBg(skin1Str);
                //更新
                db.update(diary);
                // The diary and then the user are written before the Bg rows are removed and
                // ReadDiary is opened; the other five handlers follow this order with their own
                // code and paid field.
                db.update(user);
                deleteBgBySid(sid);
                openReadDiary();
            }
        });

        //皮肤2
        skin2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the first skin, with a different code and setPaid66.
                String skin2Str = encrypt("x781", sid);
                String s2 = encrypt("x781", userSid);
                user.setPaid66(s2);

                diary.setBg(skin2Str);
                //更新
                db.update(diary);
                db.update(user);
                deleteBgBySid(sid);

                openReadDiary();
            }
        });

        //皮肤3
        skin3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s3 = encrypt("x52x", userSid);
                user.setPaid99(s3);

                String skin3Str = encrypt("x52x", sid);
                diary.setBg(skin3Str);
                //更新
                db.update(diary);
                db.update(user);
                deleteBgBySid(sid);

                openReadDiary();
            }
        });

        //皮肤4
        skin4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s4 = encrypt("x861", userSid);
                user.setPaid90(s4);

                String skin4Str = encrypt("x861", sid);
                diary.setBg(skin4Str);
                //更新
                db.update(diary);
                db.update(user);
                deleteBgBySid(sid);

                openReadDiary();

            }
        });

        //皮肤5
        skin5View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s5 = encrypt("x887", userSid);
                user.setPaid80(s5);
                String skin5Str = encrypt("x887", sid);
                diary.setBg(skin5Str);
                //更新
                db.update(diary);
                db.update(user);
                deleteBgBySid(sid);

                openReadDiary();
            }
        });

        //皮肤6
        skin6View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s6 = encrypt("x8xx", userSid);
                user.setPaid10(s6);

                String skin6Str = encrypt("x8xx", sid);
                diary.setBg(skin6Str);
                //更新
                db.update(diary);
                db.update(user);
                deleteBgBySid(sid);

                openReadDiary();
            }
        });

        //导入图片
        backgroundImportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the diary sid and the ivStream marker on to FetchAvatar; this activity
                // stays open beneath it.
                Intent importIntent = new Intent(Skin.this, FetchAvatar.class);
                importIntent.putExtra("sid", sid);
                importIntent.putExtra("ivStream", "sdbg");
                startActivity(importIntent);
            }
        });

    }

    /**
     * 跳转到日记详情
     */
    private void openReadDiary() {
        // Starts ReadDiary without extras and without finishing this activity.
        Intent readDiary = new Intent(Skin.this, ReadDiary.class);
        startActivity(readDiary);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Queries first and deletes only when rows exist; both calls use the same sid filter.
     */
    private void deleteBgBySid(String sid) {
        List<Bg> bgList = db.findAllByWhere(Bg.class, "sid='" + sid + "'");
        if (bgList != null && bgList.size() > 0) {
            db.deleteByWhere(Bg.class, "sid='" + sid + "'");
        }
    }

    /**
     * 加密
     *
     * @param plainText 明文
     * @param key       key
     * @return 密文
     */
    private String encrypt(String plainText, String key) {
        //空数组
        byte[] encrypted = new byte[0];
        // getBytes uses the platform default charset, and decrypt rebuilds the text with new
        // String, which uses the same default.
        byte[] inputByte = plainText.getBytes();

        // The entity is 'S' plus the first nine characters of key, e.g. key 'abcdefghijk' gives
        // 'Sabcdefghi'. The key needs at least nine characters or substring throws, and decrypt
        // must use the same entity.
        String entityStr = "S" + key.substring(0, 9);

        try {
            // If encryption throws, the empty array set above is encoded instead.
            encrypted = crypto.encrypt(inputByte, Entity.create(entityStr));
        } catch (Exception e) {
            //something wrong
        }
        // Base64 turns the binary ciphertext into text for the string fields; decrypt decodes it
        // with the same DEFAULT flag.
        String encodeStr = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return encodeStr;
    }

    //解密
    private String decrypt(String encodeStr, String key) {



        // Builds the same entity as encrypt, so only values encrypted with a key sharing these
        // first nine characters decrypt.
        String entityStr = "S" + key.substring(0, 9);
        byte[] zdecrypted = null;
        try {
            zdecrypted = crypto.decrypt(Base64.decode(encodeStr, Base64.DEFAULT), Entity.create(entityStr));
        } catch (Exception e) {
            //something wrong
        }
        return new String(zdecrypted);
    }

}
