package cz.dorvezo.commons.debug;

import android.os.Handler;
import android.util.Log;

import cz.dorvezo.commons.util.StringUtil;
import cz.dorvezo.commons.util.ThreadUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A tool for debug that outputs formatted log for debugging.
 */
public class TraceLog {

    public static final TraceLog TRACER = of(TraceLog.class);

    /**
     * Nesting depth per thread id, shared by all TraceLog instances, so nested traces through
     * different tags indent together.
     */
    private static final Map<Integer, Integer>         THREAD_DEPTH = new HashMap<>();
    /**
     * Shared across instances: a timer started through one TraceLog can be split or ended through
     * another.
     */
    private static final Map<Object, Instant>          TIME_MAP     = Collections.synchronizedMap(new HashMap<>());
    private final        Consumer<String>              mLogger;
    private final        int                           mTagLength;

    public static TraceLog of(Class<?> tag) {
        Objects.requireNonNull(tag, "cls is null");
        return new TraceLog(tag, Log::i);
    }

    public static TraceLog of(Class<?> tag, BiConsumer<String, String> logger) {
        Objects.requireNonNull(tag, "cls is null");
        Objects.requireNonNull(logger, "logger is null");
        return new TraceLog(tag, logger);
    }

    private TraceLog(Class<?> tag, BiConsumer<String, String> logger) {
        String tagString = "TRACE-" + tag.getSimpleName();
        // Cut to 23 characters, the classic Android log tag limit. For example, "TRACE-" plus a
        // 20-letter class name is 26 and becomes 23.
        tagString = tagString.substring(0, Math.min(tagString.length(), 23));
        // Kept so getIndent can pad shorter tags out to the same column as a full 23-character
        // tag.
        this.mTagLength = tagString.length();
        String finalTagString = tagString;
        this.mLogger = (text) -> logger.accept(finalTagString, text);
    }

    /**
     * Posts the provided task to the handler and traces it when it runs in the handler's thread.
     * <p>
     * This method internally uses {@link Handler#post(Runnable)} and traces the thunk in the
     * handler's thread.
     *
     * @see Handler#post(Runnable)
     */
    public void post(Handler handler,
                     Runnable thunk) {
        Objects.requireNonNull(handler, "handler is null");
        // The trace wrapper runs inside the posted runnable, so depth and start/end lines are
        // recorded on the handler's thread when it runs, not when posted.
        handler.post(() -> TraceLog.this.trace(thunk));
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run at the front of the message
     * queue.
     * <p>
     * This method internally uses {@link Handler#postAtFrontOfQueue(Runnable)} and traces the
     * thunk in the handler's thread.
     *
     * @see Handler#postAtFrontOfQueue(Runnable)
     */
    public void postAtFrontOfQueue(Handler handler, Runnable thunk) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postAtFrontOfQueue(
                () -> TraceLog.this.trace(thunk));
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run after the specified amount
     * of time elapses.
     * <p>
     * This method internally uses {@link Handler#postDelayed(Runnable, long)} and traces the
     * thunk in the handler's thread.
     *
     * @see Handler#postDelayed(Runnable, long)
     */
    public void postDelayed(Handler handler,
                            Runnable thunk,
                            Long delayMillis) {
        Objects.requireNonNull(handler, "handler is null");
        // delayMillis is unboxed here, so a null value throws NullPointerException. The same holds
        // for the other Long-taking post methods.
        handler.postDelayed(
                () -> TraceLog.this.trace(thunk),
                delayMillis);
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run after the specified amount
     * of time elapses.
     * <p>
     * This method internally uses {@link Handler#postDelayed(Runnable, Object, long)} and
     * traces the thunk in the handler's thread.
     *
     * @see Handler#postDelayed(Runnable, Object, long)
     */
    public void postDelayed(Handler handler,
                            Runnable thunk,
                            Object token,
                            Long delayMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postDelayed(
                () -> TraceLog.this.trace(thunk),
                token,
                delayMillis);
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run at a specific time given by
     * uptimeMillis.
     * <p>
     * This method internally uses {@link Handler#postAtTime(Runnable, long)} and traces the
     * thunk in the handler's thread.
     *
     * @see Handler#postAtTime(Runnable, long)
     */
    public void postAtTime(Handler handler,
                           Runnable thunk,
                           Long uptimeMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postAtTime(
                () -> TraceLog.this.trace(thunk),
                uptimeMillis);
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run at a specific time given by
     * uptimeMillis.
     * <p>
     * This method internally uses {@link Handler#postAtTime(Runnable, Object, long)} and
     * traces the thunk in the handler's thread.
     *
     * @see Handler#postAtTime(Runnable, Object, long)
     */
    public void postAtTime(Handler handler,
                           Runnable thunk,
                           Object token,
                           Long uptimeMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postAtTime(
                () -> TraceLog.this.trace(thunk),
                token,
                uptimeMillis);
    }

    /**
     * Runs an impure thunk, logging its start and end, and rethrows anything it throws.
     * <p>
     * This behaves as though it uses a {@code try...finally} statement.
     *
     * @throws NullPointerException if thunk is null
     */
    public void trace(Runnable thunk,
                      Object... args) {
        Objects.requireNonNull(thunk, "thunk is null");
        String tag = getParent().toString();
        int thread = android.os.Process.myTid();
        int depth;
        // Depth is computed and the start logged under one lock. logStart stores the new depth so
        // calls nested inside the thunk indent one level deeper.
        synchronized (this) {
            depth = getCurrentDepth(thread) + 1;
            logStart(tag, thread, depth, args);
        }
        try {
            // The thunk runs outside the lock, so its own nested trace calls and other threads are
            // not held up while it runs.
            thunk.run();
        } catch (Throwable e) {
            synchronized (this) {
                logException(depth, e);
            }
            // Rethrown unchanged. The finally block still logs the end and restores the depth.
            throw e;
        } finally {
            synchronized (this) {
                logEnd(tag, thread, depth);
            }
        }
    }

    /**
     * Runs an impure thunk, logging its start, result and end, and rethrows anything it throws.
     * <p>
     * This behaves as though it uses a {@code try...finally} statement.
     *
     * @return the result of the thunk
     * @throws NullPointerException if thunk is null
     */
    public <T> T trace(Supplier<T> thunk,
                       Object... args) {
        Objects.requireNonNull(thunk, "thunk is null");
        T result = null;

        String tag = getParent().toString();
        int thread = android.os.Process.myTid();
        int depth;
        synchronized (this) {
            depth = getCurrentDepth(thread) + 1;
            logStart(tag, thread, depth, args);
        }
        // On failure the end is logged with a null value, the same as a thunk that returned null.
        // The preceding "!!" line tells them apart.
        boolean success = false;
        try {
            result = thunk.get();
            success = true;
        } catch (Throwable e) {
            synchronized (this) {
                logException(depth, e);
            }
            throw e;
        } finally {
            synchronized (this) {
                if (success) {
                    logValueEnd(tag, thread, depth, result);
                } else {
                    logValueEnd(tag, thread, depth, null);
                }
            }
        }
        return result;
    }

    /**
     * Logs a point event that happened inside the current thunk
     */
    public void point(Object text) {
        synchronized (this) {
            int thread = android.os.Process.myTid();
            // Uses the current depth without adding one, so a point aligns with the start line of
            // the enclosing trace.
            int depth = getCurrentDepth(thread);
            // A null text logs the calling frame instead.
            if (text == null) {
                logPoint(getParent().toString(), depth);
            } else {
                logPoint(text.toString(), depth);
            }
        }
    }

    /**
     * Prints the current thread stack trace
     */
    public void freeze() {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append('\n');
        List<StackTraceElement> trace = ThreadUtil.getCurrentStackTrace(1);
        // Prints from the last element to the first, adding one space per frame. With 3 frames the
        // indents are +0, +1 and +2, so the last element is printed first with the least indent.
        int end = trace.size() - 1;
        int start = end;
        for (int i = start; i >= 0; i--) {
            logMessage.append(getIndent(end - i))
                    .append(trace.get(i)).append('\n');
        }
        // Always logged at depth 0, whatever trace is currently open.
        logPoint(logMessage.toString(), 0);
    }

    /**
     * Starts measuring time for a key
     */
    public void timeStart(Object key) {
        // put replaces an earlier start for the same key, which restarts that timer.
        TIME_MAP.put(key, Instant.now());
    }

    /**
     * Logs a timing split for a key parent, same as calling {@link #timeSplit(Object, String)}
     * passing {@link TraceLog#getParent()}
     */
    public void timeSplit(Object key) {
        timeSplit(key, getParent().toString());
    }

    /**
     * Logs a timing split for a key. It does not stop even if there is action after the call to
     * sort of lap the timing. It will keep timing until {@link #timeEnd(Object)} is called
     */
    public void timeSplit(Object key,
                          String name) {

        Instant start = TIME_MAP.get(key);
        // A split for a key that was never started, or was already ended, logs nothing.
        if (start == null) {
            return;// Split before start?
        }
        point(key.toString() + " split " + name + " took " + Duration.between(start, Instant.now()).toString());
    }

    /**
     * Logs a timing split for a key and stops timing for that key
     */
    public void timeEnd(Object key) {
        // remove stops the timer, so a second timeEnd for the same key logs nothing.
        Instant start = TIME_MAP.remove(key);
        if (start == null) {
            return;// End before start?
        }
        point(key.toString() + " took " + Duration.between(start, Instant.now()).toString());
    }

    private String getIndent(int level) {
        // Pads to a common column. With a 23-character tag, level 2 gives 2 spaces; with a
        // 13-character tag it gives 12.
        return StringUtil.repeat(' ', 23 - mTagLength + level);
    }

    /**
     * Records 0 for a thread seen for the first time. Callers in this class invoke it inside
     * synchronized(this).
     */
    private static int getCurrentDepth(int thread) {
        Integer depth = THREAD_DEPTH.get(thread);
        if (depth == null) {
            depth = 0;
            THREAD_DEPTH.put(thread, depth);
        }
        return depth;
    }

    private static void clearDepth(int thread) {
        Integer depth = THREAD_DEPTH.get(thread);
        // The entry is removed only once the depth is back at 0, that is, after the outermost
        // trace on that thread has ended.
        if (Objects.equals(depth, 0)) {
            THREAD_DEPTH.remove(thread);
        }
    }

    private void logPoint(String text, int depth) {
        String indent = getIndent(depth);
        mLogger.accept(indent + "  " + text);
    }

    private void logStart(String text, int thread, int depth, Object... args) {
        THREAD_DEPTH.put(thread, depth);
        String indent = getIndent(depth);
        mLogger.accept(indent + "+ " + text);
        // Arguments are joined with no separator, so 1 and "a" print as "1a".
        if (args != null && args.length > 0) {
            StringBuilder realArgsBuilder = new StringBuilder();
            for (Object arg : args) {
                realArgsBuilder.append(arg);
            }
            mLogger.accept(indent + " > " + realArgsBuilder);
        }
    }

    private void logException(int depth, Throwable e) {
        String indent = getIndent(depth);
        mLogger.accept(indent + " !! " + e);
    }

    private void logEnd(String text, int thread, int depth) {
        String indent = getIndent(depth);
        mLogger.accept(indent + "- " + text);
        // Restores the parent's depth. The outermost trace returns it to 0, which clearDepth then
        // removes.
        THREAD_DEPTH.put(thread, depth - 1);
        clearDepth(thread);
    }

    private void logValueEnd(String text, int thread, int depth, Object value) {
        String indent = getIndent(depth);
        // The result line is printed before the end line, at the same indent.
        mLogger.accept(indent + " < " + value);
        mLogger.accept(indent + "- " + text);
        THREAD_DEPTH.put(thread, depth - 1);
        clearDepth(thread);
    }

    private StackTraceElement getParent() {
        return ThreadUtil.getCurrentStackTrace(2).get(0);
    }
}
