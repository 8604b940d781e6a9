/*
 * Each Log holds a tag and a prefix fixed at construction. scopedFor returns a new Log whose
 * prefix adds one more class name, so scopes nest as "A: B: ". Each level method builds its text
 * through format, then hands it to android.util.Log at the matching priority. fail and bug log at
 * error priority with a marker word.
 */
package cz.dorvezo.ali;

import java.util.IllegalFormatException;

/**
 * The app's logger: printf-style messages to android.util.Log under the class's simple name.
 * A scoped log prefixes its messages with the scope's name.
 */
public class Log {
    /** The android.util.Log tag. */
    public final String tag;
    private final String mPrefix;

    public Log(Class<?> cls) {
        this(cls.getSimpleName());
    }

    public Log(String tag) {
        this(tag, "");
    }

    private Log(String tag, String prefix) {
        // Tags longer than 23 characters keep only their first 23.
        this.tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
        mPrefix = prefix;
    }

    public Log scopedFor(Class<?> cls) {
        return new Log(tag, mPrefix + cls.getSimpleName() + ": ");
    }

    public void debug(String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(tag, format(format, args));
    }

    public void error(Throwable t) {
        // Logs the prefix plus the throwable's toString, and passes the throwable on so its stack
        // trace is printed.
        android.util.Log.e(tag, mPrefix + t, t);
    }

    /** An error that should never happen. */
    public void fail(String format, Object... args) {
        android.util.Log.e(tag, "FAIL " + format(format, args));
    }

    /** A bug in the app's own logic. */
    public void bug(String format, Object... args) {
        android.util.Log.e(tag, "BUG " + format(format, args));
    }

    /**
     * With no args, the text is used as it is, so a lone "%" is harmless. When the format does not
     * fit the args, the args are appended, separated by spaces, instead of throwing. A null format
     * prints as "null".
     */
    private String format(String format, Object... args) {
        String message = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                StringBuilder sb = new StringBuilder(message);
                for (Object arg : args) sb.append(' ').append(arg);
                message = sb.toString();
            }
        }
        return mPrefix + message;
    }
}
