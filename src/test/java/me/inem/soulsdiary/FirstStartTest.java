/*
 * Checks a fresh install. The first splash run must open MainActivity and leave exactly one User
 * row. Six paid fields of that row must decrypt under its sid to fixed values. The main screen
 * must then show the default author and the user's stored sentence.
 */
package me.inem.soulsdiary;

import static me.inem.soulsdiary.AppTestSupport.db;
import static me.inem.soulsdiary.AppTestSupport.decrypt;
import static me.inem.soulsdiary.AppTestSupport.firstStart;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import me.inem.soulsdiary.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void freshInstallCreatesTheUserAndShowsIt() throws Exception {
        Intent next = firstStart();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        List<User> users = db().findAll(User.class);
        assertEquals(1, users.size());
        User user = users.get(0);
        // The lists are compared in order, so each expected value belongs to one field: paid22,
        // paid66, paid99, paid90, paid80, then paid10.
        assertEquals(Arrays.asList("x09", "x29", "xy8", "z90", "a01", "w82"), Arrays.asList(
                decrypt(user.getPaid22(), user.getSid()), decrypt(user.getPaid66(), user.getSid()),
                decrypt(user.getPaid99(), user.getSid()), decrypt(user.getPaid90(), user.getSid()),
                decrypt(user.getPaid80(), user.getSid()), decrypt(user.getPaid10(), user.getSid())));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("佚名", ((TextView) main.findViewById(R.id.author)).getText().toString());
        assertEquals(user.getSentences(), ((TextView) main.findViewById(R.id.sentences)).getText().toString());
    }
}
