/*
 * Writes indented enter and exit traces for work passed through it, along with point messages,
 * stack dumps and named timers. Tracing is switched per class in the shared CLASSES set. Every
 * public tracing method checks that set first and, when the class is off, just runs the work or
 * does nothing. The trace methods keep a per-thread nesting depth in THREAD_DEPTH, so each nested
 * traced call is indented one step further. The post helpers wrap a Runnable so it is traced when
 * the Handler runs it.
 */
package cz.dorvezo.ali;

import android.os.Handler;
import android.os.Process;

import cz.dorvezo.commons.util.ThreadUtil;
import cz.dorvezo.commons.util.StringUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

@SuppressWarnings({"unused"})
public class TraceLog {
    // Enabled classes, kept in insertion order and synchronized so any thread can enable or
    // disable them.
    private static final Set<Class<?>> CLASSES = Collections.synchronizedSet(new LinkedHashSet<>());
    // Maps a thread id to its current nesting depth. The helpers that read and write it are called
    // inside synchronized(this) blocks.
    private static final Map<Integer, Integer> THREAD_DEPTH = new HashMap<>();
    // Start instants keyed by the caller's object, so timeStart, timeSplit and timeEnd must be
    // given equal keys.
    private static final Map<Object, Instant> TIME_MAP = Collections.synchronizedMap(new HashMap<>());

    private final Class<?> mClass;
    private final Consumer<String> mLogger;
    private final int mTagLength;

    private TraceLog(Class<?> cls, boolean javaLog) {
        mClass = cls;

        String tag = "TRACE-" + cls.getSimpleName();
        // The tag is capped at 23 characters. For example, "TRACE-" plus a 20-character class name
        // is 26 characters and is cut to its first 23. mTagLength keeps the cut length so
        // getIndent can pad shorter tags into alignment.
        String shortTag = tag.substring(0, Math.min(tag.length(), 23));
        mTagLength = shortTag.length();

        // The Java logger gets the full tag, while the android.util.Log path uses the shortened
        // one.
        if (javaLog)
            mLogger = new Log(tag)::info;
        else
            mLogger = s -> android.util.Log.i(shortTag, s);
    }

    // Uses the android.util.Log output and enables tracing for TraceLog.class as soon as the class
    // loads.
    public static final TraceLog TRACER = TraceLog.createNativeLogger(TraceLog.class).enabled();

    public static void enable(Class<?> cls) {
        CLASSES.add(cls);
    }

    public static void disable(Class<?> cls) {
        CLASSES.remove(cls);
    }

    public void post(Handler handler, Runnable thunk) {
        Objects.requireNonNull(handler, "handler is null");
        // Tracing happens on the handler's thread when the Runnable runs, not at post time, so
        // depth is measured on that thread.
        handler.post(() -> trace(thunk));
    }

    public void postAtFrontOfQueue(Handler handler, Runnable r) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postAtFrontOfQueue(() -> trace(r));
    }

    public void postDelayed(Handler handler, Runnable r, Long delayMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postDelayed(() -> trace(r), delayMillis);
    }

    public void postDelayed(Handler handler, Runnable r, Object token, Long delayMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postDelayed(() -> trace(r), token, delayMillis);
    }

    public void postAtTime(Handler handler, Runnable r, Long uptimeMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postAtTime(() -> trace(r), uptimeMillis);
    }

    public void postAtTime(Handler handler, Runnable r, Object token, Long uptimeMillis) {
        Objects.requireNonNull(handler, "handler is null");
        handler.postAtTime(() -> trace(r), token, uptimeMillis);
    }

    public void trace(Runnable thunk, Object... params) {
        Objects.requireNonNull(thunk, "thunk is null");
        if (!CLASSES.contains(mClass)) {
            thunk.run();
            return;
        }
        // The first element of the list returned for argument 1 becomes the label on both the "+"
        // and "-" lines.
        List<StackTraceElement> stack = ThreadUtil.getCurrentStackTrace(1);
        String tag = stack.get(0).toString();
        int tid = Process.myTid();
        int depth;
        synchronized (this) {
            // The call goes one level deeper than the thread's current depth. A top-level call on
            // a fresh thread gets depth 1, and a traced call inside it gets 2.
            depth = getCurrentDepth(tid) + 1;
            logStart(tag, tid, depth, params);
        }
        try {
            thunk.run();
        } catch (Throwable e) {
            synchronized (this) {
                // The exception is logged with "!!" at this call's depth and then rethrown. The
                // finally block still writes the end line and restores the depth.
                logException(depth, e);
            }
            throw e;
        } finally {
            synchronized (this) {
                logEnd(tag, tid, depth);
            }
        }
    }

    public <T> T trace(Supplier<T> thunk, Object... params) {
        Objects.requireNonNull(thunk, "thunk is null");
        if (!CLASSES.contains(mClass)) {
            return thunk.get();
        }
        List<StackTraceElement> stack = ThreadUtil.getCurrentStackTrace(1);
        String tag = stack.get(0).toString();
        int tid = Process.myTid();
        int depth;
        synchronized (this) {
            depth = getCurrentDepth(tid) + 1;
            logStart(tag, tid, depth, params);
        }
        T result;
        try {
            result = thunk.get();
        } catch (Throwable e) {
            synchronized (this) {
                try {
                    // If the supplier fails, the end line is written with a null result before the
                    // exception propagates, so a failed call shows "< null".
                    logException(depth, e);
                    throw e;
                } finally {
                    logValueEnd(tag, tid, depth, null);
                }
            }
        }
        synchronized (this) {
            logValueEnd(tag, tid, depth, result);
        }
        return result;
    }


    // Logs at the current depth without changing it, so a point inside a depth-2 call lines up
    // with that call's "+" line. toString is called on obj, so obj must not be null.
    public void point(Object obj) {
        if (!CLASSES.contains(mClass)) {
            return;
        }
        synchronized (this) {
            int tid = Process.myTid();
            int depth = getCurrentDepth(tid);
            logPoint(obj.toString(), depth);
        }
    }

    public void freeze() {
        if (!CLASSES.contains(mClass)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        List<StackTraceElement> stack = ThreadUtil.getCurrentStackTrace(1);
        // originalDepth is the last index. The loop prints from the last element back to element
        // 0, adding one space of indent per frame: with 3 frames, element 2 gets +0, element 1 +1
        // and element 0 +2. The whole dump is logged as one point at depth 0.
        int originalDepth = stack.size() - 1;
        for (int i = originalDepth; i >= 0; i--) {
            int stackDepth = originalDepth - i;
            sb.append(getIndent(stackDepth));
            sb.append(stack.get(i));
            sb.append('\n');
        }
        logPoint(sb.toString(), 0);
    }

    public void timeStart(Object obj) {
        if (!CLASSES.contains(mClass)) {
            return;
        }
        // Calling it again with the same key replaces the earlier start.
        TIME_MAP.put(obj, Instant.now());
    }

    public void timeSplit(Object obj) {
        if (!CLASSES.contains(mClass)) {
            return;
        }
        List<StackTraceElement> stack = ThreadUtil.getCurrentStackTrace(1);
        String split = stack.get(0).toString();
        timeSplit(obj, split);
    }

    public void timeSplit(Object obj, String split) {
        if (!CLASSES.contains(mClass)) {
            return;
        }
        // The entry is kept, so later splits and timeEnd all measure from the same start. An
        // unknown key logs nothing.
        Instant start = TIME_MAP.get(obj);
        if (start == null) {
            return;
        }
        Instant now = Instant.now();
        Duration duration = Duration.between(start, now);
        point(obj.toString() + " split " + split + " took " + duration.toString());
    }

    public void timeEnd(Object obj) {
        if (!CLASSES.contains(mClass)) {
            return;
        }
        // Removes the entry, so a second timeEnd with the same key logs nothing.
        Instant start = TIME_MAP.remove(obj);
        if (start == null) {
            return;
        }
        Instant now = Instant.now();
        Duration duration = Duration.between(start, now);
        point(obj.toString() + " took " + duration.toString());
    }

    // The set is keyed by class, so this turns tracing on for every TraceLog made for mClass.
    public TraceLog enabled() {
        TraceLog.enable(mClass);
        return this;
    }

    public TraceLog disabled() {
        TraceLog.disable(mClass);
        return this;
    }

    public static TraceLog create(Class<?> cls) {
        Objects.requireNonNull(cls, "cls is null");
        return new TraceLog(cls, true);
    }

    public static TraceLog createNativeLogger(Class<?> cls) {
        Objects.requireNonNull(cls, "cls is null");
        return new TraceLog(cls, false);
    }

    private String getIndent(int depth) {
        // Padding is 23 - mTagLength + depth. For tag length 20 at depth 2 that gives 5 spaces; a
        // 23-character tag at depth 0 gets none.
        return StringUtil.repeat(' ', 23 - mTagLength + depth);
    }

    private static int getCurrentDepth(int tid) {
        Integer depth = THREAD_DEPTH.get(tid);
        // The first lookup for a thread stores 0, so that thread starts with a depth entry.
        if (depth == null) {
            depth = 0;
            THREAD_DEPTH.put(tid, depth);
        }
        return depth;
    }

    private static void clearDepth(int tid) {
        Integer depth = THREAD_DEPTH.get(tid);
        // Removes the entry only when the depth is back to 0, so a thread that has left its
        // outermost trace keeps no entry.
        if (!Objects.equals(depth, 0)) {
            return;
        }
        THREAD_DEPTH.remove(tid);
    }

    private void logPoint(String message, int depth) {
        String indent = getIndent(depth);
        mLogger.accept(indent + "  " + message);
    }

    private void logStart(String tag, int tid, int depth, Object... params) {
        // The new depth is stored before printing. Params are joined with no separator, so ("a",
        // 1) prints "a1".
        THREAD_DEPTH.put(tid, depth);
        String indent = getIndent(depth);
        mLogger.accept(indent + "+ " + tag);
        if (params.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object p : params) {
            sb.append(p);
        }
        mLogger.accept(indent + " > " + sb);
    }

    private void logException(int depth, Throwable e) {
        String indent = getIndent(depth);
        mLogger.accept(indent + " !! " + e);
    }

    private void logEnd(String tag, int tid, int depth) {
        String indent = getIndent(depth);
        mLogger.accept(indent + "- " + tag);
        // Sets the depth back to the enclosing call's level, then drops the entry if that level is
        // 0.
        THREAD_DEPTH.put(tid, depth - 1);
        clearDepth(tid);
    }

    private void logValueEnd(String tag, int tid, int depth, Object result) {
        String indent = getIndent(depth);
        mLogger.accept(indent + " < " + result);
        mLogger.accept(indent + "- " + tag);
        // Same unwinding as logEnd, but the result line is written before the "-" line.
        THREAD_DEPTH.put(tid, depth - 1);
        clearDepth(tid);
    }
}
