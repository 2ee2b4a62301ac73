/*
 * Shows one stored diary entry and lets the reader restyle its text. initViews reads the entry
 * from the launching Intent, decrypts its body and skin name, picks a background, applies any
 * saved Bg style row for the entry, and fills the date, weekday, weather and body views. Each
 * option in the style panel goes to onClick, which writes one field of that entry's Bg row and
 * then calls applyStyle to re-read the row and restyle the views. The entry and its skin name are
 * held in static fields that every other method reads after initViews has set them.
 */
package me.inem.soulsdiary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.Bg;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.utils.AppManager;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

/**
 * Full-screen diary page whose style options all share this activity as their click listener, with
 * each option told apart by view id in onClick.
 */
public class DiaryDetails extends AppCompatActivity implements View.OnClickListener {

    /**
     * Style options: f0 to f2 set a normal text size and f3 to f5 a bold one, ff0 to ff5 set a
     * font file, and c0 to c7 set a text colour.
     */
    private TextView normalStyleOption0;
    private TextView normalStyleOption1;
    private TextView normalStyleOption2;
    private TextView boldStyleOption3;
    private TextView boldStyleOption4;
    private TextView boldStyleOption5;
    private TextView fontFamilyOption0;
    private TextView fontFamilyOption1;
    private TextView fontFamilyOption2;
    private TextView fontFamilyOption3;
    private TextView fontFamilyOption4;
    private TextView fontFamilyOption5;
    private TextView colorOption0;
    private TextView colorOption1;
    private TextView colorOption2;
    private TextView colorOption3;
    private TextView colorOption4;
    private TextView colorOption5;
    private TextView colorOption6;
    private TextView colorOption7;
    /**
     * Slide-in panel that holds all the style options; it is shown and hidden by the font and
     * close buttons.
     */
    private RelativeLayout styleLayout;
    private Context context;

    /**
     * Static, so every instance of this activity shares it; it holds the entry from the latest
     * initViews call, and onClick and applyStyle read its sid.
     */
    private static SDiary currentDiary;
    private TextView titleView;
    private TextView yearView;
    private TextView dayView;
    private TextView weekdayView;
    private TextView weatherView;
    private TextView detailsView;
    private RelativeLayout backLayout;
    private RelativeLayout skinLayout;
    private RelativeLayout fontLayout;
    private RelativeLayout closeLayout;
    private RelativeLayout skinBgLayout;
    private ImageView skinImage;
    /**
     * Built once in initViews; decrypt needs it, so decrypt cannot run before it is built.
     */
    private Crypto crypto;
    /**
     * Static; set from the entry, then replaced by its decrypted form unless it is the literal
     * "Love".
     */
    private static String background;

    /**
     * Registers with AppManager here and unregisters in onDestroy, so each instance is added and
     * removed exactly once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_details);

        AppManager.getInstance().addActivity(this);
        context = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Persists the chosen option as a per-entry Bg row, creating it the first time and updating it
     * afterwards. The view is then restyled from what was stored, not from the click itself.
     */
    @Override
    public void onClick(View v) {

        // Only the first matching row is used, so one row per sid is assumed.
        FinalDb db = FinalDb.create(context);
        Bg bg = null;
        String op = "save";
        // quotes escaped for the SQL literal
        String sid = currentDiary.getSid().replace("'", "''");

        List<Bg> bgList = db.findAllByWhere(Bg.class, "sid='"+sid+"'");
        if(bgList!=null && bgList.size()>0){
            bg = bgList.get(0);
            op = "update";
        }

        // No row yet for this sid, so a fresh Bg is saved below instead of updated.
        if(op.equals("save")){
            bg = new Bg();
        }

        if(v.getId() == normalStyleOption0.getId()){

            // Normal and bold sizes exclude each other, so choosing one clears the other to "",
            // which applyStyle treats as unset.
            bg.setNormal("f0");
            bg.setBold("");

        } else if(v.getId() == normalStyleOption1.getId()){

            bg.setNormal("f1");
            bg.setBold("");

        } else if(v.getId() == normalStyleOption2.getId()){

            bg.setNormal("f2");
            bg.setBold("");

        } else if(v.getId() == boldStyleOption3.getId()){

            bg.setBold("f3");
            bg.setNormal("");

        } else if(v.getId() == boldStyleOption4.getId()){

            bg.setBold("f4");
            bg.setNormal("");

        } else if(v.getId() == boldStyleOption5.getId()){

            bg.setBold("f5");
            bg.setNormal("");

        } else if(v.getId() == fontFamilyOption0.getId()){

            // The font file name is stored as-is; applyStyle prefixes "fonts/" to load it from the
            // assets.
            bg.setFamily("fsj.ttf");

        } else if(v.getId() == fontFamilyOption1.getId()){

            bg.setFamily("glj.ttf");

        } else if(v.getId() == fontFamilyOption2.getId()){

            bg.setFamily("ktj.ttf");

        } else if(v.getId() == fontFamilyOption3.getId()){

            bg.setFamily("xkj.ttf");

        } else if(v.getId() == fontFamilyOption4.getId()){

            bg.setFamily("ybksj.ttf");

        } else if(v.getId() == fontFamilyOption5.getId()){

            bg.setFamily("ybxsj.ttf");

        } else if(v.getId() == colorOption0.getId()){

            // Colours are stored as hex strings that Color.parseColor accepts when they are
            // applied.
            bg.setColor("#CC0000");

        } else if(v.getId() == colorOption1.getId()){

            bg.setColor("#0066FF");

        } else if(v.getId() == colorOption2.getId()){

            bg.setColor("#66CC00");

        } else if(v.getId() == colorOption3.getId()){

            bg.setColor("#FF9900");

        } else if(v.getId() == colorOption4.getId()){

            bg.setColor("#000000");

        } else if(v.getId() == colorOption5.getId()){

            bg.setColor("#ffffff");

        } else if(v.getId() == colorOption6.getId()){

            bg.setColor("#999999");

        } else if(v.getId() == colorOption7.getId()){

            bg.setColor("#6600FF");

        }

        // The sid is set on both paths so that the saved row can be found again by the sid lookup.
        if(op.equals("update")){
            bg.setSid(currentDiary.getSid());
            db.update(bg);
        } else {
            bg.setSid(currentDiary.getSid());
            db.save(bg);
        }

        // Re-reads the row just written, so the view shows the stored state, including fields set
        // by earlier clicks.
        applyStyle();

    }

    /**
     * Must run before any click handler, because it sets currentDiary, crypto and every view field
     * they use. It styles the views with the same rules as applyStyle and also loads a custom
     * background image.
     */
    private void initViews(){

        // Expects a Serializable SDiary under the "details" extra; the skin and style lookups
        // below all use its sid.
        currentDiary = (SDiary) getIntent().getSerializableExtra("details");

        // The key holder gets key id "1" and a 256-bit config; decryption only succeeds for text
        // encrypted under the same key.
        CryptoKeyHolder keyHolder = new CryptoKeyHolder(this, CryptoConfig.KEY_256);
        keyHolder.setKeyId("1");
        crypto = AndroidConceal.get().createDefaultCrypto(keyHolder);

        String year = currentDiary.getYear();
        String month = currentDiary.getMonth();
        String day = currentDiary.getDay();
        String hours = currentDiary.getHours();
        String minutes = currentDiary.getMinutes();
        String weekday = currentDiary.getWeekday();
        String weather = currentDiary.getWeather();
        String details = currentDiary.getDetails();
        background = currentDiary.getBg();

        // Both the body and the skin name use the entry's sid for the entity id.
        String decodedDetails = decrypt(details, currentDiary.getSid());
        // The value "Love" is kept as plain text; it matches no branch below, so it gets the
        // default background. A failed decrypt returns "", which also falls to the default.
        if(!background.equals("Love")) {
            background = decrypt(background, currentDiary.getSid());
        }

        titleView = findViewById(R.id.details_title);
        yearView = findViewById(R.id.year);
        dayView = findViewById(R.id.day);
        weekdayView = findViewById(R.id.weekday);
        weatherView = findViewById(R.id.weather);
        detailsView = findViewById(R.id.details);

        backLayout = findViewById(R.id.back);
        skinLayout = findViewById(R.id.skin);
        fontLayout = findViewById(R.id.fontx);
        closeLayout = findViewById(R.id.closex);

        styleLayout = findViewById(R.id.rlStyle);

        skinBgLayout = findViewById(R.id.skin_bg);
        skinImage = findViewById(R.id.skin_iv);

        normalStyleOption0 = findViewById(R.id.f0);
        normalStyleOption1 = findViewById(R.id.f1);
        normalStyleOption2 = findViewById(R.id.f2);
        boldStyleOption3 = findViewById(R.id.f3);
        boldStyleOption4 = findViewById(R.id.f4);
        boldStyleOption5 = findViewById(R.id.f5);
        fontFamilyOption0 = findViewById(R.id.ff0);
        fontFamilyOption1 = findViewById(R.id.ff1);
        fontFamilyOption2 = findViewById(R.id.ff2);
        fontFamilyOption3 = findViewById(R.id.ff3);
        fontFamilyOption4 = findViewById(R.id.ff4);
        fontFamilyOption5 = findViewById(R.id.ff5);

        // Each font option is drawn in its own typeface so the user can preview it.
        Typeface typeface0 = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");
        Typeface typeface1 = Typeface.createFromAsset(getAssets(), "fonts/glj.ttf");
        Typeface typeface2 = Typeface.createFromAsset(getAssets(), "fonts/ktj.ttf");
        Typeface typeface3 = Typeface.createFromAsset(getAssets(), "fonts/xkj.ttf");
        Typeface typeface4 = Typeface.createFromAsset(getAssets(), "fonts/ybksj.ttf");
        Typeface typeface5 = Typeface.createFromAsset(getAssets(), "fonts/ybxsj.ttf");

        fontFamilyOption0.setTypeface(typeface0);
        fontFamilyOption1.setTypeface(typeface1);
        fontFamilyOption2.setTypeface(typeface2);
        fontFamilyOption3.setTypeface(typeface3);
        fontFamilyOption4.setTypeface(typeface4);
        fontFamilyOption5.setTypeface(typeface5);

        colorOption0 = findViewById(R.id.c0);
        colorOption1 = findViewById(R.id.c1);
        colorOption2 = findViewById(R.id.c2);
        colorOption3 = findViewById(R.id.c3);
        colorOption4 = findViewById(R.id.c4);
        colorOption5 = findViewById(R.id.c5);
        colorOption6 = findViewById(R.id.c6);
        colorOption7 = findViewById(R.id.c7);

        // Skin changes are made in the Skin activity, which receives the raw sid.
        skinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiaryDetails.this, Skin.class);
                intent.putExtra("sid", currentDiary.getSid());
                startActivity(intent);
            }
        });

        fontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStylePanel();
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStylePanel();
            }
        });

        normalStyleOption0.setOnClickListener(this);
        normalStyleOption1.setOnClickListener(this);
        normalStyleOption2.setOnClickListener(this);
        boldStyleOption3.setOnClickListener(this);
        boldStyleOption4.setOnClickListener(this);
        boldStyleOption5.setOnClickListener(this);

        fontFamilyOption0.setOnClickListener(this);
        fontFamilyOption1.setOnClickListener(this);
        fontFamilyOption2.setOnClickListener(this);
        fontFamilyOption3.setOnClickListener(this);
        fontFamilyOption4.setOnClickListener(this);
        fontFamilyOption5.setOnClickListener(this);

        colorOption0.setOnClickListener(this);
        colorOption1.setOnClickListener(this);
        colorOption2.setOnClickListener(this);
        colorOption3.setOnClickListener(this);
        colorOption4.setOnClickListener(this);
        colorOption5.setOnClickListener(this);
        colorOption6.setOnClickListener(this);
        colorOption7.setOnClickListener(this);

        // Default fonts before any saved style: one typeface for the date, weather and body, and
        // another for the title and size options.
        Typeface fsjTypeface = Typeface.createFromAsset(getAssets(), "fonts/fsj.ttf");
        yearView.setTypeface(fsjTypeface);
        dayView.setTypeface(fsjTypeface);
        weekdayView.setTypeface(fsjTypeface);
        weatherView.setTypeface(fsjTypeface);
        detailsView.setTypeface(fsjTypeface);
        Typeface msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
        titleView.setTypeface(msyhTypeface);
        normalStyleOption0.setTypeface(msyhTypeface);
        normalStyleOption1.setTypeface(msyhTypeface);
        normalStyleOption2.setTypeface(msyhTypeface);
        boldStyleOption3.setTypeface(msyhTypeface);
        boldStyleOption4.setTypeface(msyhTypeface);
        boldStyleOption5.setTypeface(msyhTypeface);

        // The first three skins replace the layout background, and the next three set the image
        // view's background instead, leaving the layout's own background as it is.
        if(background.equals("x809")) {
            skinBgLayout.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.skinbg22));
        } else if(background.equals("x781")) {
            skinBgLayout.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.skinbg66));
        } else if(background.equals("x52x")) {
            skinBgLayout.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.skinbg99));
        } else if(background.equals("x861")) {
            skinImage.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.s801));
        } else if(background.equals("x887")) {
            skinImage.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.s90));
        } else if(background.equals("x8xx")) {
            skinImage.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.s99));
        } else {
            skinBgLayout.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.skinbgdefault));
        }

        // A saved custom image and style are applied after the skin, so they take precedence over
        // it.
        FinalDb db = FinalDb.create(this);
        Bitmap bitmap = null;
        String normal = null;
        String bold = null;
        String family = null;
        String color = null;

        // quotes escaped for the SQL literal
        String sid = currentDiary.getSid().replace("'", "''");
        List<Bg> list = db.findAllByWhere(Bg.class, "sid='"+sid+"'");
        if(list!=null && list.size()>0){
            Bg bg = list.get(0);
            String bgstr = bg.getBg();
            if(bgstr!=null && !bgstr.equals("")) {
                // The image is stored Base64-encoded in the Bg row; null or "" means no custom
                // image.
                byte[] byteArray = Base64.decode(bgstr, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
            normal = bg.getNormal();
            bold = bg.getBold();
            family = bg.getFamily();
            color = bg.getColor();
        }

        // A custom image puts a fixed background behind it, replacing the skin's layout background
        // chosen above.
        if(bitmap!=null){
            skinBgLayout.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdbg00));
            skinImage.setImageBitmap(bitmap);
        }

        // Bold sizes: f3 gives 20, f4 gives 18 and anything else 16, in sp, the default unit of
        // setTextSize(float).
        if(bold!=null && !bold.equals("")) {

            detailsView.getPaint().setFakeBoldText(true);

            if(bold.equals("f3")){
                detailsView.setTextSize(20);
            }
            else if(bold.equals("f4")){
                detailsView.setTextSize(18);
            } else {
                detailsView.setTextSize(16);
            }

            detailsView.postInvalidate();
        }

        // Runs after the bold block, so if both fields were non-empty the normal size and the
        // non-bold text would win.
        if(normal!=null && !normal.equals("")) {

            detailsView.getPaint().setFakeBoldText(false);

            if(normal.equals("f0")){
                detailsView.setTextSize(20);
            }
            else if(normal.equals("f1")){
                detailsView.setTextSize(18);
            } else {
                detailsView.setTextSize(16);
            }

            detailsView.postInvalidate();
        }

        // Family and colour are checked only for null, so an unset row field keeps the defaults
        // set above.
        if(family != null){
            String ffstr = "fonts/"+family;
            Typeface familyTypeface = Typeface.createFromAsset(getAssets(), ffstr);
            yearView.setTypeface(familyTypeface);
            dayView.setTypeface(familyTypeface);
            weekdayView.setTypeface(familyTypeface);
            weatherView.setTypeface(familyTypeface);
            detailsView.setTypeface(familyTypeface);
        }

        if(color != null) {
            yearView.setTextColor(Color.parseColor(color));
            dayView.setTextColor(Color.parseColor(color));
            weekdayView.setTextColor(Color.parseColor(color));
            weatherView.setTextColor(Color.parseColor(color));
            detailsView.setTextColor(Color.parseColor(color));
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // For example, year "2020", month "3", day "5", hours "08" and minutes "30" give "2020 | "
        // and "3 月 5 日 08:30".
        yearView.setText(year+" | ");

        dayView.setText(month+" 月 "+day+" 日 "+hours+":"+minutes);

        // Codes "1" to "7" map to Sunday through Saturday; any other code leaves the view's layout
        // text unchanged.
        if(weekday.equals("1")){
            weekdayView.setText("星期日");
        } else if(weekday.equals("2")){
            weekdayView.setText("星期一");
        } else if(weekday.equals("3")){
            weekdayView.setText("星期二");
        } else if(weekday.equals("4")){
            weekdayView.setText("星期三");
        } else if(weekday.equals("5")){
            weekdayView.setText("星期四");
        } else if(weekday.equals("6")){
            weekdayView.setText("星期五");
        } else if(weekday.equals("7")){
            weekdayView.setText("星期六");
        }

        // Weather codes "0" to "7" map to fixed labels; any other code leaves the view unchanged.
        if(weather.equals("0")){
            weatherView.setText("晴");
        } else if(weather.equals("1")){
            weatherView.setText("阴");
        } else if(weather.equals("2")){
            weatherView.setText("雨");
        } else if(weather.equals("3")){
            weatherView.setText("雪");
        } else if(weather.equals("4")){
            weatherView.setText("多云");
        } else if(weather.equals("5")){
            weatherView.setText("雾");
        } else if(weather.equals("6")){
            weatherView.setText("霾");
        } else if(weather.equals("7")){
            weatherView.setText("扬沙");
        }

        // If decryption failed, this is the empty string returned by decrypt, after its toast.
        detailsView.setText(decodedDetails);

    }

    /**
     * Decrypts a Base64 string with the crypto built in initViews, so it must not run before that.
     * The entity id is "S" plus the first nine characters of the key, so the key needs at least
     * nine characters or substring throws. For example, sid "123456789012" gives the id
     * "S123456789". The same id must be used when the text is encrypted, or decryption fails:
     * then a toast says so and the text is empty.
     */
    private String decrypt(String encoded, String key){

        String id = "S"+key.substring(0, 9);
        byte[] plainText = null;
        try {
            byte[] cipherText = Base64.decode(encoded, Base64.DEFAULT);
            Entity entity = Entity.create(id);
            plainText = crypto.decrypt(cipherText, entity);
        } catch(Exception e){
            Toast.makeText(this, "日记解密失败 !", Toast.LENGTH_SHORT).show();
            return "";
        }

        // Bytes are turned into text with the platform default charset.
        return new String(plainText);
    }

    /**
     * Re-reads the entry's Bg row and applies size, weight, font and colour to the views. It does
     * not touch the background image, which is set only in initViews.
     */
    private void applyStyle(){

        // All four stay null when no row exists, and then nothing is changed.
        String normal = null;
        String bold = null;
        String family = null;
        String color = null;

        FinalDb db = FinalDb.create(context);
        // quotes escaped for the SQL literal
        String sid = currentDiary.getSid().replace("'", "''");

        List<Bg> list = db.findAllByWhere(Bg.class, "sid='"+sid+"'");
        if(list!=null && list.size()>0){
            Bg bg = list.get(0);
            normal = bg.getNormal();
            bold = bg.getBold();
            family = bg.getFamily();
            color = bg.getColor();
        }

        if(bold!=null && !bold.equals("")) {

            detailsView.getPaint().setFakeBoldText(true);

            if(bold.equals("f3")){
                detailsView.setTextSize(20);
            }
            else if(bold.equals("f4")){
                detailsView.setTextSize(18);
            } else {
                detailsView.setTextSize(16);
            }

            detailsView.postInvalidate();
        }

        // Runs after the bold block, so if both fields are non-empty the normal size and non-bold
        // text win; onClick clears one of them whenever it sets the other.
        if(normal!=null && !normal.equals("")) {

            detailsView.getPaint().setFakeBoldText(false);

            if(normal.equals("f0")){
                detailsView.setTextSize(20);
            }
            else if(normal.equals("f1")){
                detailsView.setTextSize(18);
            } else {
                detailsView.setTextSize(16);
            }

            detailsView.postInvalidate();
        }

        // The file must exist under the assets' fonts folder, or createFromAsset fails.
        if(family != null){
            String ffstr = "fonts/"+family;
            Typeface familyTypeface = Typeface.createFromAsset(getAssets(), ffstr);
            yearView.setTypeface(familyTypeface);
            dayView.setTypeface(familyTypeface);
            weekdayView.setTypeface(familyTypeface);
            weatherView.setTypeface(familyTypeface);
            detailsView.setTypeface(familyTypeface);
        }

        // The same parsed colour goes to the date, weekday, weather and body views, but not to the
        // title.
        if(color != null) {
            yearView.setTextColor(Color.parseColor(color));
            dayView.setTextColor(Color.parseColor(color));
            weekdayView.setTextColor(Color.parseColor(color));
            weatherView.setTextColor(Color.parseColor(color));
            detailsView.setTextColor(Color.parseColor(color));
        }

    }

    /**
     * Slides the panel in along Y, from 265 times its own height to 5 times its height, over 500
     * ms.
     */
    private void showStylePanel(){
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 265f, Animation.RELATIVE_TO_SELF, 5f);
        ta.setDuration(500);
        styleLayout.setAnimation(ta);
        styleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the reverse slide, from 5 to 265 times its height, and then removes the panel from the
     * layout with GONE.
     */
    private void hideStylePanel(){
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 5f, Animation.RELATIVE_TO_SELF, 265f);
        ta.setDuration(500);
        styleLayout.setAnimation(ta);
        styleLayout.setVisibility(View.GONE);
    }

}
