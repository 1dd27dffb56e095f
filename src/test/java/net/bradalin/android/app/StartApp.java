package net.bradalin.android.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.stub.server.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): the stand-in server on the example data and seed (or -Dstart.data,
 * -Dstart.seed), then the launcher activity under Robolectric; prints the screen it reached.
 */
public class StartApp extends AppTestBase {

    /**
     * The path is relative to the directory the test runs in; -Dstart.data and -Dstart.seed
     * override each part separately.
     */
    private static final String EXAMPLE = "stubs/net/bradalin/stub/server/example/";

    @Override
    public void startServer() throws Exception {
        // Overriding startServer swaps in this server in place of the base class's default one.
        useServer(StandInServer.start(new File(System.getProperty("start.data", EXAMPLE + "data")),
                new File(System.getProperty("start.seed", EXAMPLE + "seed.json"))));
    }

    @Test
    public void start() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Either end state counts: finishing means the activity moved on, and visible buttons mean
        // a login is needed.
        await(() -> login.isFinishing()
                || login.findViewById(net.bradalin.app.R.id.login_buttons).getVisibility() == View.VISIBLE);
        System.out.println("Server: " + server.baseUrl());
        System.out.println("Screen: " + login.getClass().getName());
        print(login.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is printed before the children, giving a depth-first listing in layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + ((TextView) v).getText() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
