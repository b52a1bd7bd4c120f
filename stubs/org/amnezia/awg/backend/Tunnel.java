// Stand-in for AmneziaWG's org.amnezia.awg.backend.Tunnel: a named tunnel told of its state changes.
package org.amnezia.awg.backend;

import java.util.regex.Pattern;

public interface Tunnel {
    /** An interface name: 1 to 15 letters, digits or _=+.- (what a network interface may be called). */
    Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}");

    static boolean isNameInvalid(String name) {
        return name == null || !NAME_PATTERN.matcher(name).matches();
    }

    String getName();

    void onStateChange(State newState);

    enum State { DOWN, TOGGLE, UP }
}
