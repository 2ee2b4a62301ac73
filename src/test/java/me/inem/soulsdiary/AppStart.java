/*
 * Runs the launch path by hand under Robolectric. It starts SplashActivity with a launcher intent
 * and polls for the activity it starts. It then builds that screen as a visible MainActivity and
 * draws its decor view into an ARGB bitmap. Finally it walks the view tree depth first to print
 * what is shown.
 */
package me.inem.soulsdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does (not part of the test suite): run it with
 * mvn test -Dtest=AppStart. It saves target/main-screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("me.inem.soulsdiary", SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = null;
        // Polls every 100 ms for at most 100 rounds, about 10 s, because the splash starts the
        // next screen later rather than during setup. If nothing comes, next stays null and the
        // print below throws NullPointerException.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("SplashActivity opened " + next.getComponent().getClassName());
        // visible() attaches the window so the decor view gets a non-zero size; with zero width or
        // height, createBitmap would throw.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A TextView with text is printed and its children are not visited. Empty TextViews and
        // other leaf views print nothing, and groups recurse in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Shows: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
