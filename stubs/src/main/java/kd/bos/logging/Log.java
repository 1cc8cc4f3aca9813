// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    /**
     * Only info is declared here; the platform's logger also has debug, warn and error.
     */
    void info(String msg, Object... args);
}
