/*
 * Robolectric tests for the launcher. Launching through the manifest's launch intent must copy the
 * game data into files/game-data, write a .installed marker holding the package's lastUpdateTime,
 * and start GameActivity, which then asks SDL for SDL2 and chadsvssub5 in that order. The install
 * runs on a thread named game-data, so each test joins it and drains the main looper before
 * asserting.
 */
package com.fennedex.chadsvssub5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File data = new File(app.getFilesDir(), "game-data");

    @Test
    public void launchInstallsDataAndHandsOnToTheGame() throws Exception {
        LauncherActivity launcher = launch();

        ViewGroup content = launcher.findViewById(android.R.id.content);
        assertEquals("Preparing CHADS VS SUB5…", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(new File(data, "main.pak").isFile());
        long updated = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        // The marker holds lastUpdateTime as decimal text, so a later update time makes it stale.
        assertEquals(Long.toString(updated), marker());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Robolectric.buildActivity(GameActivity.class, next).setup();
        List<String> loaded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) loaded.add(item.msg);
        // Order matters: SDL treats the last library as the main one, so chadsvssub5 must come
        // after SDL2.
        assertEquals(Arrays.asList("Loading library SDL2", "Loading library chadsvssub5"), loaded);
    }

    @Test
    public void relaunchKeepsDataUntilThePackageIsUpdated() throws Exception {
        launch();
        File leftOver = new File(data, "left-over");
        // An empty file the install never writes, used to tell whether the data directory gets
        // wiped.
        Files.write(leftOver.toPath(), new byte[0]);

        // Same lastUpdateTime, so the marker still matches and the data is left alone.
        launch();
        assertTrue(leftOver.isFile());

        // Setting lastUpdateTime to 42 makes the marker stale, so the next launch wipes the
        // directory, reinstalls and records "42".
        shadowOf(app.getPackageManager())
            .getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 42;
        launch();
        assertFalse(leftOver.exists());
        assertEquals("42", marker());
    }

    @Test
    public void launcherFinishedDuringInstallStartsNoGame() throws Exception {
        Field lock = LauncherActivity.class.getDeclaredField("INSTALL_LOCK");
        lock.setAccessible(true);
        LauncherActivity launcher;
        // Holding the lock keeps the install waiting until the launcher has finished.
        synchronized (lock.get(null)) {
            launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            launcher.finish();
        }
        // Once the lock is released the install can finish, but it must see the launcher is
        // finishing and start no activity.
        awaitInstall();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** Starts the app as Android does, from the launch intent that the manifest gives. */
    private LauncherActivity launch() throws InterruptedException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        awaitInstall();
        return launcher;
    }

    private static void awaitInstall() throws InterruptedException {
        // The install thread is found only by its name; join returns at once if it has already
        // ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("game-data")) thread.join();
        }
        // Runs work queued on the main looper, so whatever the install hands back to the UI thread
        // is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String marker() throws Exception {
        return new String(Files.readAllBytes(new File(data, ".installed").toPath()), "US-ASCII");
    }
}
