/*
 * Drives one launch end to end. The start method polls the splash activity's shadow until it
 * reports a started intent, then builds whatever activity class that intent names. It hands that
 * screen's decor view to printTexts, which walks it recursively, and then renders the view into a
 * bitmap. The main looper is idled by hand at each step, because Robolectric runs posted work only
 * when told to.
 */
package at.ralnelio.aerzteguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

/**
 * The app's start in its host, Robolectric (README: mvn test -Dtest=AppStart): brings up the
 * stand-in servers, runs the launcher activity with the real Application, lets its import run,
 * follows the activity it opens, prints that screen's texts and saves it as target/screen.png.
 * Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls for at most 60 s of wall-clock time. Each pass runs the pending main-looper tasks
        // and then sleeps 50 ms, which gives background import work time to post its results
        // before the shadow is asked for a started intent.
        for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the launcher activity opened no screen");
        }
        // The class is resolved by name from the intent's component, so whichever screen the
        // splash chose is built, with that same intent passed on to it.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);
        // Uses the decor view's size after setup; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the file lands in target
        // only when run from the project root.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        // Only VISIBLE views count: INVISIBLE and GONE views are skipped with their whole subtree,
        // so hidden texts never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the others print indented by two spaces, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
