/*
 * Runs the game through SDLActivity, supplying the SDL2 and chadsvssub5 native libraries to load.
 */
package com.fennedex.chadsvssub5;

import org.libsdl.app.SDLActivity;

public final class GameActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL2", "chadsvssub5"};
    }
}
