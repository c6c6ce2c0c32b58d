/*
 * Runs the app's startup under Robolectric as a command-line program and reports where it lands.
 * main turns its arguments into system properties, then runs the nested Screen test through
 * JUnitCore. Screen.start reads those properties back, optionally signs in, starts the app, prints
 * the visible view tree and renders the decor view to a PNG. Each failure's trace goes to stderr,
 * and the exit status is 0 only when the run succeeded.
 */
package io.gong.mobileapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): runs the app under Robolectric from its manifest, follows the
 * activities StartupActivity opens, prints the screen reached and writes target/start.png.
 * Arguments: [--server URL] (the app's local server environment) [--account EMAIL PASSWORD]
 * (signed in through the app's sign-in call before the start).
 */
public final class Start {
    /**
     * System property that carries the account from main to Screen.start; email and password are
     * joined by a newline into one string, which start splits again.
     */
    private static final String ACCOUNT = "start.account";

    public static void main(String[] args) {
        // Each flag consumes its values by advancing i, so "--account a@b pw" reads three entries;
        // unrecognised arguments are skipped.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--server")) {
                System.setProperty(app.network.ServerConfig.LOCAL_SERVER_URL_PROPERTY, args[++i]);
            } else if (args[i].equals("--account")) {
                System.setProperty(ACCOUNT, args[++i] + "\n" + args[++i]);
            }
        }
        // The properties are already set when the test runs, and running the class through
        // JUnitCore lets Screen's Device.Runner apply.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(Device.Runner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void start() throws IOException {
            String account = System.getProperty(ACCOUNT);
            if (account != null) {
                // Device setup comes before sign-in, the same order the tests use.
                Device.setUp();
                App.signIn(account.split("\n")[0], account.split("\n")[1]);
            }
            Activity activity = App.start(null);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen reached: " + activity.getClass().getName());
            print(root, "");
            // A view with no layout reports width or height 0, which createBitmap rejects, so each
            // size is clamped to at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/start.png");
        }

        /**
         * Prints one line per visible view, children two spaces deeper than their parent; a view
         * that is not VISIBLE is skipped along with its whole subtree.
         */
        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = "";
            if (view.getId() != View.NO_ID) {
                try {
                    // Ids without a resource entry throw NotFoundException, and the raw number is
                    // printed instead.
                    id = " #" + view.getResources().getResourceEntryName(view.getId());
                } catch (android.content.res.Resources.NotFoundException generated) {
                    id = " #" + view.getId();
                }
            }
            // Button extends TextView, so buttons print their label too, e.g. Button #next "Next".
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
