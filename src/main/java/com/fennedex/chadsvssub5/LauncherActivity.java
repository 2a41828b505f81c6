/*
 * Shows a status screen while a background thread unpacks the bundled game-data.zip asset into app
 * storage, then launches GameActivity or shows an error dialog that closes the launcher.
 * Extraction goes into a staging directory, is checked for main.pak, stamped with the package's
 * last update time, and only then swapped in for the live game-data directory. On later launches a
 * matching stamp and an existing main.pak skip the work, so data is re-extracted after each app
 * update. A static lock keeps launcher instances in one process from extracting at once.
 */
package com.fennedex.chadsvssub5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LauncherActivity extends Activity {
    /**
     * Shared by every instance in the process, so a recreated launcher waits instead of extracting
     * into the same staging directory.
     */
    private static final Object INSTALL_LOCK = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView status = new TextView(this);
        status.setText("Preparing CHADS VS SUB5…");
        status.setTextSize(20.0f);
        status.setGravity(Gravity.CENTER);
        setContentView(status);

        Context appContext = getApplicationContext();
        new Thread(() -> {
            try {
                synchronized (INSTALL_LOCK) {
                    installGameData(appContext);
                }
                runOnUiThread(() -> {
                    // The activity may have been closed while extraction ran; starting the game or
                    // showing a dialog then would act on a dead window.
                    if (isFinishing() || isDestroyed()) return;
                    startActivity(new Intent(this, GameActivity.class));
                    finish();
                });
            } catch (Exception error) {
                Log.e("ChadsVsSub5", "Could not install game data", error);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                        .setTitle("CHADS VS SUB5")
                        .setMessage("Could not prepare game data. Check free space and reinstall the APK if the problem persists.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .setOnCancelListener(dialog -> finish())
                        .show();
                });
            }
        }, "game-data").start();
    }

    private static void installGameData(Context context) throws Exception {
        File destination = new File(context.getFilesDir(), "game-data");
        File marker = new File(destination, ".installed");
        long installedPackageTime = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        byte[] expectedMarker = Long.toString(installedPackageTime)
            .getBytes(StandardCharsets.US_ASCII);
        // Installed data is reused only if the stamp matches this build's update time byte for
        // byte; after an update lastUpdateTime changes, so the old stamp fails and data is
        // rebuilt.
        if (marker.isFile() && new File(destination, "main.pak").isFile()
            && Arrays.equals(expectedMarker, Files.readAllBytes(marker.toPath()))) {
            return;
        }

        File staging = new File(context.getFilesDir(), "game-data-staging");
        // Leftovers from an interrupted earlier run are cleared first, and createDirectory fails
        // if the path still exists.
        deleteTree(staging);
        Files.createDirectory(staging.toPath());
        // The trailing separator makes the prefix check reject sibling paths such as
        // game-data-staging2 that merely share the name as a string prefix.
        String stagingRoot = staging.getCanonicalPath() + File.separator;

        byte[] buffer = new byte[128 * 1024];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
            context.getAssets().open("game-data.zip")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File output = new File(staging, entry.getName());
                // Reject entries that would escape the staging directory.
                if (!output.getCanonicalPath().startsWith(stagingRoot)) {
                    throw new IOException("Invalid game data path");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(output.toPath());
                } else {
                    Files.createDirectories(output.getParentFile().toPath());
                    try (BufferedOutputStream stream = new BufferedOutputStream(
                        new FileOutputStream(output), buffer.length)) {
                        for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
                            stream.write(buffer, 0, read);
                        }
                    }
                }
            }
        }

        if (!new File(staging, "main.pak").isFile()) {
            throw new IOException("Missing main.pak");
        }
        // The stamp is written last inside staging, so a crash before the move leaves no valid
        // marker in the live directory.
        Files.write(new File(staging, marker.getName()).toPath(), expectedMarker);
        deleteTree(destination);
        Files.move(staging.toPath(), destination.toPath());
    }

    /**
     * Depth-first: children are removed before their directory, since a non-empty directory can't
     * be deleted; missing paths are ignored.
     */
    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        Files.deleteIfExists(file.toPath());
    }
}
