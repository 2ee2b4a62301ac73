/*
 * Screen for writing a new diary entry or editing an existing one, chosen by the "streamWd" intent
 * extra, which the code compares with "add" and "edit". onCreate builds one Conceal crypto object
 * and a speech event manager, puts the first draft row into the editor and, in edit mode, loads
 * the diary row by sid and decrypts its text into the editor. Save encrypts the text under an
 * entity name taken from a sid, Base64-encodes it, writes or updates the SDiary row, deletes every
 * draft and finishes. Leaving by back stores a draft for new entries, and recognized speech is
 * appended to the editor through onEvent.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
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
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.SCache;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.NetworkUtils;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EventListener so the speech manager reports readiness, results and finish to onEvent
 * on this activity.
 */
public class WrittingDiary extends AppCompatActivity implements EventListener {

    private TextView saveView;
    private EditText diaryEditText;
    private RelativeLayout backLayout;
    private ImageView speechButton;
    private Context context;
    /**
     * Compared with mode.equals in onCreate, validateInput and saveCache, so the extra must be
     * present or those calls throw.
     */
    private String mode;
    /**
     * Eight weather buttons; a button's index is the weather value stored in the diary.
     */
    private RelativeLayout[] weatherLayouts;
    /**
     * Eleven labels: indexes 0 to 2 are header texts and 3 to 10 are the weather captions, which
     * get different fonts.
     */
    private TextView[] textViews;
    /**
     * 如果mode=edit 那么此处表示被编辑日记的sid
     **/
    private String editSid;
    /**
     * -1 means no weather chosen yet, which validateInput rejects in add mode; otherwise it is an
     * index 0 to 7 into weatherLayouts.
     */
    private int weather = -1;
    /**
     * 确定在modle=edit的情况下显示已保存的天气
     **/
    private int diaryWeather = 0;
    /**
     * 用来确定上次点击为哪个天气按钮以便后面的处理
     **/
    private int previousWeather = -2;
    private TextView speechTextView;
    private EventManager eventManager;
    protected boolean ready = false;
    private Crypto crypto;
    /**
     * Set only in edit mode, and the edit branch of save updates this same object.
     */
    private SDiary diary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writting_diary);
        Intent intent = this.getIntent();
        mode = intent.getStringExtra("streamWd");
        editSid = intent.getStringExtra("editSid");
        AppManager.getInstance().addActivity(this);

        CryptoKeyHolder keyChain = new CryptoKeyHolder(this, CryptoConfig.KEY_256);

        // The key id is set before the crypto object is built from this holder.
        keyChain.setKeyId("1");

        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);


        eventManager = EventManagerFactory.create(this, "asr");

        // Registering this activity is what routes recognizer callbacks into onEvent.
        eventManager.registerListener(this);


        speechButton = findViewById(R.id.ivSpeech);
        speechTextView = findViewById(R.id.tvSpeech);
        saveView = findViewById(R.id.save);
        diaryEditText = findViewById(R.id.et_write);
        weatherLayouts = new RelativeLayout[8];
        weatherLayouts[0] = findViewById(R.id.ss0);
        weatherLayouts[1] = findViewById(R.id.ss1);
        weatherLayouts[2] = findViewById(R.id.ss2);
        weatherLayouts[3] = findViewById(R.id.ss3);
        weatherLayouts[4] = findViewById(R.id.ss4);
        weatherLayouts[5] = findViewById(R.id.ss5);
        weatherLayouts[6] = findViewById(R.id.ss6);
        weatherLayouts[7] = findViewById(R.id.ss7);
        backLayout = findViewById(R.id.back);
        // Same effect as onBackPressed: store a draft, then close.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCache();
                finish();
            }
        });
        textViews = new TextView[11];
        textViews[0] = findViewById(R.id.write_diary_center);
        textViews[1] = findViewById(R.id.save);
        textViews[2] = findViewById(R.id.tvSpeech);

        // s01 goes to index 10 while s11 to s71 fill 3 to 9, so all eight weather captions fall in
        // the 3 to 10 range that the loop below gives the second font.
        textViews[10] = findViewById(R.id.s01);
        textViews[3] = findViewById(R.id.s11);
        textViews[4] = findViewById(R.id.s21);
        textViews[5] = findViewById(R.id.s31);
        textViews[6] = findViewById(R.id.s41);
        textViews[7] = findViewById(R.id.s51);
        textViews[8] = findViewById(R.id.s61);
        textViews[9] = findViewById(R.id.s71);
        Typeface msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        Typeface fsjTypeface = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");
        for (int i = 0; i < 11; i++) {
            if (i < 3) {
                textViews[i].setTypeface(msyhTypeface);
            } else {
                textViews[i].setTypeface(fsjTypeface);
            }
        }
        diaryEditText.setTypeface(fsjTypeface);
        // Only the first draft row is restored; in edit mode this text is replaced below by the
        // decrypted diary.
        FinalDb db = FinalDb.create(this);
        List<SCache> caches = db.findAll(SCache.class);
        if (caches.size() > 0) {
            SCache cache = caches.get(0);
            String details = cache.getDetails();
            diaryEditText.setText(details);
        }
        // editSid must name an existing row, since an empty result makes get(0) throw.
        if (mode.equals("edit")) {
            String sid = editSid;
            // escape quotes so the sid cannot break out of the SQL literal
            List<SDiary> diaries = db.findAllByWhere(SDiary.class, " sid='" + sid.replace("'", "''") + "'");
            diary = diaries.get(0);
            // Weather is stored as text and must parse to 0 to 7 to index weatherLayouts; copying
            // it into previousWeather lets the first tap clear this highlight.
            diaryWeather = new Integer(diary.getWeather());
            previousWeather = weather = diaryWeather;
            weatherLayouts[weather].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.scheckedbg));
            byte[] decryptedData = new byte[0];
            // The entity name is "S" plus the first nine characters of the sid, for example sid
            // "3f2a9c1b7e..." gives "S3f2a9c1b7"; save builds it the same way, so both sides must
            // match.
            String key = "S" + editSid.substring(0, 9);
            try {
                decryptedData = crypto.decrypt(Base64.decode(diary.getDetails(), Base64.DEFAULT), Entity.create(key));
            } catch (Exception e) {
                // A diary that does not decrypt is not opened, so a save cannot overwrite it.
                Toast.makeText(this, "日记解密失败 !", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Bytes are turned back into text with the platform default charset, matching
            // getBytes() at save time.
            diaryEditText.setText(new String(decryptedData));
        }
        speechButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.yuyin));
        context = this;
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speech recognition is started only with a network connection; otherwise a toast
                // is shown and nothing starts.
                if (NetworkUtils.isNetworkConnected(context)) {
                    startSpeech();
                } else {
                    Toast.makeText(context, "无可用网络，请检查网络设置", Toast.LENGTH_LONG).show();
                }
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FinalDb db = FinalDb.create(context);
                if (validateInput()) {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH counts from zero, so March gives 2, then 3, then "03" after
                    // padding.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is stored without
                    // padding.
                    int week = calendar.get(Calendar.DAY_OF_WEEK);

                    String yearText = year + "";
                    String monthText = month + "";
                    String dayText = day + "";
                    String minuteText = minute + "";
                    String hourText = hour + "";
                    String weekText = week + "";
                    // Month, day, hour and minute are padded to two digits, so 9:05 becomes "09"
                    // and "05"; the year is not padded.
                    if (month < 10) {
                        monthText = "0" + month;
                    }
                    if (day < 10) {
                        dayText = "0" + day;
                    }
                    if (hour < 10) {
                        hourText = "0" + hour;
                    }
                    if (minute < 10) {
                        minuteText = "0" + minute;
                    }

                    Date date = new Date();
                    // A UUID without dashes is 32 hex characters; it becomes the new row's sid and
                    // the source of its entity name.
                    String sid = UUID.randomUUID().toString().replaceAll("-", "");
                    String key = "S" + sid.substring(0, 9);
                    // getBytes uses the platform default charset, which onCreate also uses when
                    // turning decrypted bytes back into text.
                    byte[] decryptedData = diaryEditText.getText().toString().getBytes();
                    byte[] encryptedData = new byte[0];
                    try {
                        encryptedData = crypto.encrypt(decryptedData, Entity.create(key));
                    } catch (Exception e) {
                        // Nothing is saved and the text stays in the editor.
                        Toast.makeText(context, "日记保存失败 !", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String weatherText = weather + "";
                    // The Base64 text is what goes into the details column, and onCreate decodes
                    // it with the same DEFAULT flag.
                    String details = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                    // A new entry takes its date and time fields from the moment of saving.
                    if (mode.equals("add")) {
                        SDiary diary = new SDiary();
                        diary.setYear(yearText);
                        diary.setMonth(monthText);
                        diary.setDay(dayText);
                        diary.setHours(hourText);
                        diary.setMinutes(minuteText);
                        diary.setWeekday(weekText);
                        diary.setWeather(weatherText);
                        diary.setDetails(details);
                        diary.setBg("Love");
                        diary.setSid(sid);
                        diary.setCreateDate(date);
                        db.save(diary);
                    } else {
                        // The edit is encrypted under the entity name of the existing sid, so
                        // onCreate can decrypt it again with the same rule; only details and
                        // weather change, and the stored date fields stay as they were.
                        byte[] editedData = diaryEditText.getText().toString().getBytes();
                        byte[] encryptedEdit = new byte[0];
                        String editKey = "S" + editSid.substring(0, 9);
                        try {
                            encryptedEdit = crypto.encrypt(editedData, Entity.create(editKey));
                        } catch (Exception e) {
                            Toast.makeText(context, "日记保存失败 !", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String editedDetails = Base64.encodeToString(encryptedEdit, Base64.DEFAULT);
                        diary.setSid(editSid);
                        diary.setDetails(editedDetails);
                        diary.setWeather(weatherText);
                        db.update(diary);
                    }
                    // After a successful save every draft with a positive id is deleted, so the
                    // next new entry starts from an empty editor.
                    db.deleteByWhere(SCache.class, " id > 0");
                    finish();
                }

            }
        });
        bindWeatherClicks();

    }

    /**
     * Empty text is refused in both modes; weather is required only in add mode, because edit mode
     * starts from the stored weather.
     */
    private boolean validateInput() {
        if (diaryEditText.getText().toString().length() == 0) {
            Toast toast = Toast.makeText(context, "日记内容不能为空！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        if (weather < 0 && mode.equals("add")) {
            Toast toast = Toast.makeText(context, "今天天气如何?", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * Each listener finds the tapped view's index by identity. In add mode previousWeather starts
     * at -2, so the first tap resets and then highlights the same button. Example: tap 3, then 5:
     * the first tap highlights 3; the second resets 3, highlights 5 and sets previousWeather to 5.
     */
    private void bindWeatherClicks() {
        for (int i = 0; i < 8; i++) {
            weatherLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < 8; i++) {
                        if (weatherLayouts[i] == view) {
                            weather = i;
                            if (previousWeather == -2) {
                                previousWeather = i;
                            }
                            weatherLayouts[previousWeather].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sbg));
                            weatherLayouts[weather].setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.scheckedbg));
                            previousWeather = weather;
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // Only partial events whose result_type is final_result are used: best_result is appended
        // to the end of the text and the cursor moves to the end. Other partials and unparsable
        // JSON are ignored.
        if (name.equals("asr.partial")) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                if (jsonObject.getString("result_type").equals("final_result")) {
                    String stringBefore = diaryEditText.getText().toString();
                    String stringToAdd = jsonObject.getString("best_result");
                    String stringAfter = stringBefore + stringToAdd;
                    diaryEditText.setText(stringAfter);
                    diaryEditText.setSelection(diaryEditText.getText().length());
                }
            } catch (JSONException e) {

            }
        }
        // On finish the idle icon returns and the listening prompt is cleared, undoing what
        // asr.ready set.
        if (name.equals("asr.finish")) {
            speechButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.yuyin));
            speechTextView.setText("");
        }
        if (name.equals("asr.ready")) {
            speechButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.yuyin0));
            speechTextView.setText("正在倾听，请讲...");
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //关闭软键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null) {
                IBinder token = v.getWindowToken();
                if (token != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private void startSpeech() {
        // LinkedHashMap keeps the keys in insertion order in the JSON; the values are sent as
        // given with asr.start, and results come back through onEvent.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accept-audio-volume", false);
        params.put("vad.endpoint-timeout", 3000);
        params.put("pid", 15373);
        String json = new JSONObject(params).toString();
        eventManager.send("asr.start", json, null, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and unregistering stops recognizer callbacks from reaching onEvent after the
        // views are gone; the activity also leaves the AppManager list it joined in onCreate.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        eventManager.unregisterListener(this);
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it saves the draft and finishes directly.
        saveCache();
        finish();
    }

    /**
     * The draft table is treated as a single row, and only the first row is ever updated. Only a
     * new diary keeps a draft: an edited one stays encrypted in its own row.
     */
    private void saveCache() {
        // With empty text nothing is written, so an earlier draft stays as it was.
        String cache = diaryEditText.getText().toString();
        FinalDb db = FinalDb.create(this);
        List<SCache> caches = db.findAll(SCache.class);
        if (cache.length() > 0 && mode.equals("add")) {
            if (caches.size() > 0) {
                SCache draft = caches.get(0);
                draft.setDetails(cache);
                db.update(draft);
            } else {
                SCache draft = new SCache();
                draft.setDetails(cache);
                db.save(draft);
            }
        }

    }
}
