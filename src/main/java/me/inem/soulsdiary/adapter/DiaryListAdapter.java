/*
 * Feeds the diary list: each row shows a weather icon and label, a short decrypted excerpt of the
 * diary text, and the month and day. The constructor loads native libraries through SoLoader and
 * builds one Crypto from the app key chain with key id "1". getView then decrypts each diary's
 * details with an entity derived from its sid. Rows are recycled through a ViewHolder stored as
 * the view's tag, so views are looked up and given fonts only when a row is first inflated.
 */
package me.inem.soulsdiary.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.soloader.SoLoader;

import java.util.List;

import me.inem.soulsdiary.R;
import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

public class DiaryListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<SDiary> diaries;
    /**
     * Reassigned on every getView call, either to a new holder or to the recycled view's tag,
     * before it is used.
     */
    private ViewHolder holder = null;

    private Crypto crypto;

    public DiaryListAdapter(Context context, List<SDiary> diaries) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.diaries = diaries;

        // init Facebook native library
        SoLoader.init(this.context, false);
        // Creates an instance of the app's own key chain for 256 bit long keys.
        CryptoKeyHolder keyChain = new CryptoKeyHolder(this.context, CryptoConfig.KEY_256);
        // Use your own custom control over the keys.
        keyChain.setKeyId("1");
        // Created after SoLoader.init above so that Conceal's native code can be loaded; the key
        // chain is set up the same way as in Auth.
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
    }

    @Override
    public int getCount() {
        return diaries.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, and getItemId returns 0; getView reads the diaries list
        // directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_read_diary_item, null);
            holder.weatherBelow = convertView.findViewById(R.id.weather_below);
            holder.details = convertView.findViewById(R.id.details);
            holder.weather = convertView.findViewById(R.id.weather);
            holder.month = convertView.findViewById(R.id.month);
            holder.day = convertView.findViewById(R.id.day);

            // 设置字体
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fsj.ttf");
            holder.weatherBelow.setTypeface(font);
            holder.details.setTypeface(font);
            holder.month.setTypeface(font);
            holder.day.setTypeface(font);
            // The day number is drawn bold through the fake-bold flag on its Paint rather than
            // through a bold typeface.
            holder.day.getPaint().setFakeBoldText(true);

            // 设置 Tag
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置界面信息
        SDiary diary = diaries.get(position);
        // 设置天气
        String weather = diary.getWeather();
        // Weather codes "0" to "7" map to a label and the drawables s0 to s7. Any other value
        // changes neither view, so both keep whatever was set on them before, and a null weather
        // would throw on equals.
        if (weather.equals("0")) {
            holder.weatherBelow.setText("晴");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s0));
        } else if (weather.equals("1")) {
            holder.weatherBelow.setText("阴");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s1));
        } else if (weather.equals("2")) {
            holder.weatherBelow.setText("雨");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s2));
        } else if (weather.equals("3")) {
            holder.weatherBelow.setText("雪");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s3));
        } else if (weather.equals("4")) {
            holder.weatherBelow.setText("多云");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s4));
        } else if (weather.equals("5")) {
            holder.weatherBelow.setText("雾");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s5));
        } else if (weather.equals("6")) {
            holder.weatherBelow.setText("霾");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s6));
        } else if (weather.equals("7")) {
            holder.weatherBelow.setText("扬沙");
            holder.weather.setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.s7));
        }

        // 解密并设置详细内容信息
        // 加密内容
        String details = diary.getDetails();
        // 获取 Entity ID
        String sid = diary.getSid().substring(0, 9);
        // The entity id is "S" plus the first nine characters of the sid, as in Auth; a sid
        // shorter than nine characters throws here, outside the try.
        String eid = "S" + sid;
        byte[] detailsPlain = new byte[0];
        // Any failure in Base64 decoding or decryption swaps in a fixed six-character notice,
        // which then goes through the same space removal and length check.
        try {
            // 解密
            detailsPlain = crypto.decrypt(Base64.decode(details, Base64.DEFAULT), Entity.create(eid));
        } catch (Exception e) {
            // 解密失败时在列表中说明
            detailsPlain = "日记解密失败".getBytes();
        }
        // 解密后的内容
        String detailsNoSpace = new String(detailsPlain);
        // 去除所有空格
        detailsNoSpace = detailsNoSpace.replaceAll(" ", "");
        // 如果原始内容超过九个字符就显示为 "八个字符..."
        if (detailsNoSpace.length() > 9) {
            // For example, a text that still has 12 characters after its spaces are removed is
            // longer than 9, so characters 0 to 7 are kept and "... ..." is appended; a text of
            // exactly 9 characters is shown whole.
            String detailsText = detailsNoSpace.substring(0, 8) + "... ...";
            holder.details.setText(detailsText);
        } else {
            holder.details.setText(detailsNoSpace);
        }

        // 日记列表中的月份信息
        String month = diary.getMonth() + "月";
        // 日记列表中的日期信息
        String day = diary.getDay();
        // 设置月份信息
        holder.month.setText(month);
        // 设置日期信息
        holder.day.setText(day);

        return convertView;
    }

    /**
     * Holds the five row views found once at inflation, so getView can take them from the view tag
     * instead of searching again.
     */
    public final class ViewHolder {
        public TextView weatherBelow;
        public TextView details;
        public TextView weather;
        public TextView month;
        public TextView day;
    }
}
