/*
 * Stand-in for SDL2's Java activity, which no registry serves. SDL and the game's native library
 * are the engine and renderer and are not rebuilt here: this takes the libraries that SDL would
 * load, in order (the last is the main library), and logs each. It loads no native code.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub only logs each name under the SDL tag, and the test reads these lines to see
        // what GameActivity asks for. SDL2's real onCreate loads each library and also creates its
        // surface; neither happens here.
        for (String library : getLibraries()) {
            Log.i("SDL", "Loading library " + library);
        }
    }
}
