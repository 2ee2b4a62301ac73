package me.inem.soulsdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.util.Date;
import java.util.function.BooleanSupplier;

import me.inem.soulsdiary.bean.SDiary;
import me.inem.soulsdiary.bean.User;
import me.inem.soulsdiary.utils.CryptoKeyHolder;

import net.tsz.afinal.FinalDb;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: waiting for the app's timers, its database and its cipher. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds, for the app's Timer threads (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries × 50 ms = 10 s. It returns quietly on timeout, so callers must assert
        // afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling the main looper runs what the Timer threads posted to it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity that the given one started, waiting for its timers if need be. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept the moment it appears.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("nothing was started by " + activity.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** Opens the activity that the given one started next, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a view of the activity, as a tap does. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps keys of a PIN pad built in code (ids 1-9 for the digits, 11 for "0"), then lets it settle. */
    public static void pressKeys(Activity activity, String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            // '1'-'9' map to ids 1-9 and '0' to id 11; ids 10 and 12 are clicked directly by the
            // tests.
            click(activity, key == '0' ? 11 : key - '0');
        }
        // Waits before idling, so work the pad posts after the last key has run.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a PIN for the user as PwSettings does. */
    public static void storePin(String pin) throws Exception {
        User user = user();
        // Encrypted under the user's own sid, as the app reads it back.
        user.setPw(encrypt(pin, user.getSid()));
        db().update(user);
    }

    /** A first start: SplashActivity makes the User row and opens MainActivity. */
    public static Intent firstStart() throws InterruptedException {
        return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** The main screen of a fresh install. */
    public static MainActivity mainScreen() throws InterruptedException {
        return Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
    }

    /** Stores a diary as WrittingDiary does: text encrypted under its sid, weather, date, bg "Love". */
    public static SDiary saveDiary(String sid, String month, String day, String weather, String text, long time)
            throws Exception {
        SDiary diary = new SDiary();
        diary.setSid(sid);
        diary.setYear("2026");
        diary.setMonth(month);
        diary.setDay(day);
        diary.setHours("10");
        diary.setMinutes("30");
        diary.setWeekday("5");
        diary.setWeather(weather);
        diary.setDetails(encrypt(text, sid));
        diary.setBg("Love");
        diary.setCreateDate(new Date(time));
        db().save(diary);
        return diary;
    }

    public static FinalDb db() {
        // Opened with the application context, so it is the same database the app under test uses.
        return FinalDb.create(RuntimeEnvironment.getApplication());
    }

    public static User user() {
        // Assumes firstStart has made the User row; with none, get(0) throws.
        return db().findAll(User.class).get(0);
    }

    private static Crypto crypto() {
        CryptoKeyHolder keyHolder = new CryptoKeyHolder(RuntimeEnvironment.getApplication(), CryptoConfig.KEY_256);
        // Must match the app's key id, or nothing the app stored would decrypt here.
        keyHolder.setKeyId("1");
        return AndroidConceal.get().createDefaultCrypto(keyHolder);
    }

    /** Decrypts a stored value as the app does, under "S" and the first nine characters of sid. */
    public static String decrypt(String stored, String sid) throws Exception {
        // sid needs at least nine characters or substring throws; "aaaa1111bbbb" gives entity
        // "Saaaa1111b".
        return new String(crypto().decrypt(Base64.decode(stored, Base64.DEFAULT), Entity.create("S" + sid.substring(0, 9))));
    }

    public static String encrypt(String plain, String sid) throws Exception {
        // getBytes and new String both use the default charset, so encrypt and decrypt round-trip.
        return Base64.encodeToString(crypto().encrypt(plain.getBytes(), Entity.create("S" + sid.substring(0, 9))), Base64.DEFAULT);
    }
}
