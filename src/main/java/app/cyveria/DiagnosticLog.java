/*
 * Rate-limits debug lines logged on every tick: claim records when each key last logged and
 * refuses that key again within five seconds, and activity clears the record so every key's next
 * line passes. All methods share one static map and lock on the class.
 */
package app.cyveria;

import com.ae2recursion.AE2Recursion;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 诊断限流：逐 tick 调用时不刷屏。同一 key 在静默期内至多落一行；
 * 真正做了事或出错时调用 {@link #activity()}，各 key 的静默期重新开始。
 */
public final class DiagnosticLog {

    private static final long QUIET_NANOS = TimeUnit.SECONDS.toNanos(5);
    // key → 上次放行的时刻
    private static final Map<String, Long> lastClaimed = new HashMap<>();

    private DiagnosticLog() {
    }

    /** 现在能否落一行 key 下的诊断；能则记下此刻。 */
    public static synchronized boolean claim(String key) {
        long now = System.nanoTime();
        Long last = lastClaimed.get(key);
        // Comparing a nanoTime difference stays correct across wraparound. Example: claimed at t,
        // then refused at t+3 s, then allowed at t+6 s.
        if (last != null && now - last < QUIET_NANOS) return false;
        lastClaimed.put(key, now);
        return true;
    }

    /** 有实际动作：各 key 的下一行都放行。 */
    public static synchronized void activity() {
        lastClaimed.clear();
    }

    public static void debug(String key, String format, Object... args) {
        if (claim(key)) AE2Recursion.LOGGER.debug(format, args);
    }
}
