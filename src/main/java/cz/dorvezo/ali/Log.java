package cz.dorvezo.ali;

import java.util.IllegalFormatException;

/**
 * The app's logger: printf-style messages to android.util.Log under the class's simple name.
 * A scoped log prefixes its messages with the scope's name.
 */
public class Log {
    private final String mTag;
    private final String mPrefix;

    public Log(Class<?> cls) {
        this(cls.getSimpleName());
    }

    public Log(String tag) {
        this(tag, "");
    }

    private Log(String tag, String prefix) {
        mTag = tag.length() > 23 ? tag.substring(0, 23) : tag;
        mPrefix = prefix;
    }

    public Log scopedFor(Class<?> cls) {
        return new Log(mTag, mPrefix + cls.getSimpleName() + ": ");
    }

    public void debug(String format, Object... args) {
        android.util.Log.d(mTag, format(format, args));
    }

    public void info(String format, Object... args) {
        android.util.Log.i(mTag, format(format, args));
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(mTag, format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(mTag, format(format, args));
    }

    public void error(Throwable t) {
        android.util.Log.e(mTag, mPrefix + t, t);
    }

    /** An error that should never happen. */
    public void fail(String format, Object... args) {
        android.util.Log.e(mTag, "FAIL " + format(format, args));
    }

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
