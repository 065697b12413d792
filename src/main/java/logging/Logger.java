/*
 * Sends every call straight to Timber, so nothing is logged until a Tree is planted elsewhere.
 * log, d and debug all log at debug level; i and info log at info level; e and error log at error
 * level. The Throwable-only forms error, logError and logThrowable all match Timber.e(t).
 */
package logging;

import timber.log.Timber;

/**
 * The app's one logger, a static facade over Timber. Messages are format strings with their
 * arguments; a tag applies to the next call only.
 */
public final class Logger {

    /** Logs under a tag: Logger.tag("x").error(t). */
    public static final class Tagged {
        private final String tag;

        private Tagged(String tag) {
            this.tag = tag;
        }

        public void error(Throwable t) {
            // Timber.tag only holds for the next log on this thread, so setting it just before
            // each call keeps it on this line.
            Timber.tag(tag).e(t);
        }

        public void debug(String message, Object... args) {
            Timber.tag(tag).d(message, args);
        }
    }

    public static Tagged tag(String tag) {
        // Each call makes a new Tagged, which holds only the tag string.
        return new Tagged(tag);
    }

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void i(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logThrowable(Throwable t) {
        Timber.e(t);
    }

    public static void logThrowableWithMessage(Throwable t, String message) {
        // The message goes after the throwable, the order Timber.e expects.
        Timber.e(t, message);
    }
}
