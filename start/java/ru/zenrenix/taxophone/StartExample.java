package ru.zenrenix.taxophone;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServers;

/**
 * Starts the app as a phone would on its first launch, with the stand-in servers on 127.0.0.1, and
 * shows where it goes: the activity, its visible texts, and a screenshot in target/start-screen.png.
 * Run with the README's start command (mvn -B -q -Pstart test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServers servers = Launcher.startServers();
        try {
            Activity shown = Launcher.launch();
            System.out.println("Showing: " + shown.getClass().getName());
            for (String text : Launcher.visibleTexts(shown)) {
                System.out.println("  " + text);
            }
            File png = new File("target/start-screen.png");
            Launcher.screenshot(shown, png);
            System.out.println("Screenshot: " + png.getPath());
        } finally {
            servers.stop();
        }
    }
}
