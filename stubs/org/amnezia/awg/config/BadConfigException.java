// Stand-in for AmneziaWG's org.amnezia.awg.config.BadConfigException: a wg-quick file that does not parse.
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
