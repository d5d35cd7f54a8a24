/*
 * Reaches by reflection into AE2's native crafting CPUs: the CPU's crafting logic, that logic's
 * usedOps array, job and inventory, and the job's tasks map, waiting list and time tracker. Field
 * handles are found by name once per CPU class and cached. force walks every CPU on a grid and
 * writes a marker into the first three usedOps slots of CPUs whose job holds tasks for the given
 * patterns. resolve finds the single CPU whose job holds a task for one pattern and returns a
 * handle; its extract must run before commit. Both back off when the config mode is off or
 * PatternUnwrapper reports itself available.
 */
package app.cyveria;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;

import com.ae2recursion.AE2Recursion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * SKY 镜面计算 —— 非 GTO 的 AE2 原生合成 CPU 桥。
 *
 * <p>经反射按字段名访问 CPU 的 {@code craftingLogic}、其 {@code usedOps}/{@code job}/{@code inventory}，
 * 以及 job 上的 {@code tasks}/{@code waitingFor}/{@code timeTracker}：</p>
 * <ol>
 *   <li>{@link #force}：把在跑本机样板任务的 CPU 的 usedOps 前三格写成标记值。</li>
 *   <li>{@link #resolve} 与 {@link BulkPushHandle}：整单发配——一次抽出多次推送所需的输入，
 *       commit 时把产物插回 job 的 waitingFor 并写回任务剩余次数。</li>
 * </ol>
 *
 * <p>任一环节解析不出时不做任何改动，只落诊断。</p>
 */
public final class CpuJobBridge {

    private static final int SCAN_LIMIT = 4096;
    // 写入 usedOps 前三格的标记值
    private static final int POISON_MARKER = -1365;

    /**
     * Both flags are volatile so the unsynchronized fast path in initialize can see them.
     * available becomes true as soon as the CPU cluster class loads, even if its fields later fail
     * to resolve.
     */
    private static volatile boolean initialized;
    private static volatile boolean available;
    /**
     * The cache is keyed by the concrete CPU class. Accessors that carry a failure reason are
     * cached too, so a class with missing fields is not scanned again on every call.
     */
    private static final ConcurrentHashMap<Class<?>, CpuFieldAccessor> accessors = new ConcurrentHashMap<>();
    // force 上次报出的放行数：只在数字变动时落档，不逐 tick 刷
    private static int lastForcedCount = -1;
    // 诊断：每个点只在原因变更时落档
    private static final Map<String, String> lastDiagnostics = new ConcurrentHashMap<>();

    /**
     * The map is updated before the comparison, so it always holds the latest reason. A line is
     * logged only when the reason for the key changed and DiagnosticLog.claim grants the slot. A
     * null reason is ignored and keeps the previous one.
     */
    private static void logDiagnostic(String key, String reason) {
        if (reason == null) return;
        String old = lastDiagnostics.put(key, reason);
        if (reason.equals(old)) return;
        if (!DiagnosticLog.claim("diag:" + key)) return;
        AE2Recursion.LOGGER.debug("[AE2Recursion][SKYMirrorCalculation][diag] [{}] {}",
            key,
            reason
        );
    }

    private CpuJobBridge() {
    }

    /**
     * Two threads may both build an accessor, but putIfAbsent keeps the first one stored, and
     * every caller gets that same instance.
     */
    private static CpuFieldAccessor accessorFor(Class<?> clazz) {
        CpuFieldAccessor existing = accessors.get(clazz);
        if (existing != null) return existing;
        CpuFieldAccessor built = buildAccessor(clazz);
        CpuFieldAccessor raced = accessors.putIfAbsent(clazz, built);
        return raced != null ? raced : built;
    }

    /**
     * Only a missing craftingLogic, usedOps or job field counts as a failure. A missing inventory
     * field is not checked here. Job-level fields are deferred because the job's class is only
     * known once a job exists.
     */
    private static CpuFieldAccessor buildAccessor(Class<?> clazz) {
        try {
            Field craftingLogicField = findField(clazz, "craftingLogic");
            if (craftingLogicField == null) {
                return new CpuFieldAccessor(clazz, null, null, null, null, "无 craftingLogic 字段");
            }
            Class<?> craftingClass = craftingLogicField.getType();

            Field usedOpsField = findField(craftingClass, "usedOps");
            Field jobField = findField(craftingClass, "job");
            Field inventoryField = findField(craftingClass, "inventory");
            if (usedOpsField == null) {
                return new CpuFieldAccessor(clazz, craftingLogicField, null, jobField, inventoryField, "无 usedOps 字段");
            }
            if (jobField == null) {
                return new CpuFieldAccessor(clazz, craftingLogicField, usedOpsField, null, inventoryField, "无 job 字段");
            }

            // job 上的字段等 job 真正来了才解析（见 resolveJobFields）
            return new CpuFieldAccessor(clazz, craftingLogicField, usedOpsField, jobField, inventoryField, null);
        } catch (Throwable throwable) {
            // Any reflection error turns into a failed accessor with no handles, so callers skip
            // CPUs of this class.
            return new CpuFieldAccessor(clazz, null, null, null, null, "异常 " + throwable);
        }
    }

    /**
     * Walks declared fields, private ones included, up the superclass chain and stops before
     * Object. If none is found, it falls back to public getField, which also covers fields
     * inherited from interfaces. Any error other than NoSuchFieldException, such as setAccessible
     * being refused, returns null at once without trying superclasses.
     */
    @Nullable
    static Field findField(Class<?> clazz, String name) {
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable throwable) {
                return null;
            }
        }
        try {
            Field field = clazz.getField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 从双参数泛型字段（如 Map）的声明里取出第二个类型参数的类。 */
    @Nullable
    static Class<?> genericValueClass(Field field) {
        try {
            // For a field declared as Map<K, V> this returns V's class, or V's raw class when V is
            // itself generic. A raw Map or a wildcard or type-variable V yields null, and then no
            // task value field can be resolved.
            Type generic = field.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) return null;
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 2 && args[1] instanceof Class<?> c) return c;
            // 第二泛型参数本身也是参数化时取它的原始类
            if (args.length == 2 && args[1] instanceof ParameterizedType inner && inner.getRawType() instanceof Class<?> ic) {
                return ic;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 找 addMaxItems：两个参数、第一个为 long。 */
    @Nullable
    static Method findAddMaxItems(Class<?> trackerClass) {
        // Searches declared methods, private ones included, from the class upward. The second
        // parameter's type is not checked. The first match whose setAccessible succeeds wins;
        // getDeclaredMethods has no fixed order, so among several matching overloads the choice is
        // not fixed.
        for (Class<?> c = trackerClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals("addMaxItems")) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 2 || p[0] != long.class) continue;
                try {
                    method.setAccessible(true);
                    return method;
                } catch (Throwable ignored) {
                    // 下一个
                }
            }
        }
        return null;
    }

    private static void initialize() {
        // Double-checked locking: initialized is set even when the class lookup fails, so the
        // lookup runs at most once per run.
        if (initialized) return;
        synchronized (CpuJobBridge.class) {
            if (initialized) return;
            try {
                Class<?> cpuClass = Class.forName("appeng.me.cluster.implementations.CraftingCPUCluster");
                available = true;
                // The accessor built here goes into the shared cache, so later force and resolve
                // calls for this class reuse it.
                CpuFieldAccessor accessor = accessorFor(cpuClass);
                if (accessor.failureReason == null) {
                    AE2Recursion.LOGGER.info("[AE2Recursion][SKYMirrorCalculation] 非 GTO 派单加速桥已挂上（粒度：仅本机所在的合成 job）");
                } else {
                    // 类在但字段解析不全时落档原因
                    AE2Recursion.LOGGER.info("[AE2Recursion][SKYMirrorCalculation] AE2 原生 CPU 句柄解析失败：{}",
                        accessor.failureReason
                    );
                }
            } catch (Throwable throwable) {
                available = false;
                AE2Recursion.LOGGER.debug("[AE2Recursion][SKYMirrorCalculation] 找不到 AE2 原生合成 CPU 类，天玑按未开启处理",
                    throwable
                );
            }
            initialized = true;
        }
    }

    public static boolean isUsable() {
        // Triggers the one-time class probe; true only tells that the CPU class exists, not that
        // its fields resolved.
        initialize();
        return available;
    }

    /**
     * 把在跑本机样板任务的合成 CPU 的 usedOps 前三格写成标记值；
     * CPU 没有本机任务时，只在 {@code hasEligiblePattern} 为 true 时才写。
     *
     * @return 被放行的 CPU 数量
     */
    public static int force(IGrid grid, boolean hasEligiblePattern, List<IPatternDetails> ourPatterns) {
        // With the mode off, this returns 0 without logging. Only a null grid is recorded as a
        // diagnostic.
        if (grid == null || !ModConfig.SKYMirrorCalculationMode()) {
            if (grid == null) logDiagnostic("force", "grid=null（机器还没接上 ME 网）");
            return 0;
        }
        // PatternUnwrapper 可用时本桥不介入
        if (PatternUnwrapper.isAvailable()) return 0;
        initialize();

        // cpuCount counts every CPU, cpuParsed those whose accessor resolved, and cpuJobs those
        // with a non-null job. They only feed diagnostic text.
        int forced = 0;
        long localRemaining = 0L;
        // 最近一个没放行的理由，只在最终 forced=0 时落档
        String lastReason = null;
        int cpuCount = 0;
        int cpuParsed = 0;
        int cpuJobs = 0;
        try {
            for (ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
                cpuCount++;
                CpuFieldAccessor accessor = accessorFor(cpu.getClass());
                if (accessor.failureReason != null) {
                    lastReason = "CPU 家族解析失败 " + accessor.describe();
                    continue;
                }
                cpuParsed++;
                Object craftingLogic = accessor.craftingLogicField.get(cpu);
                if (craftingLogic == null) {
                    lastReason = "craftingLogic=null（" + accessor.cpuClass.getSimpleName() + "）";
                    continue;
                }

                long ourRemaining = -1L;
                boolean ours = false;
                Object job = accessor.jobField.get(craftingLogic);
                if (job != null) {
                    cpuJobs++;
                    // Job fields are scanned once per accessor. After a first call reports a
                    // missing value field, later calls return null. hasValueField is then false,
                    // so such a CPU falls through with ours false and is decided by
                    // hasEligiblePattern.
                    String jobIssue = accessor.resolveJobFields(job);
                    if (jobIssue == null && accessor.hasValueField()) {
                        // ours is set before the tasks are checked, but the empty-table and
                        // no-match cases both continue. So reaching the write with ours true means
                        // matching tasks were found.
                        ours = true;
                        if (!(accessor.tasksField.get(job) instanceof Map<?, ?> tasks) || tasks.isEmpty()) {
                            lastReason = "合成 job 无任务（raw=" + cpuCount + " cpu=" + cpuParsed + " 有job=" + cpuJobs + "）";
                            continue;
                        }
                        // key 命中本机样板才算这个 CPU 是本机的单
                        ourRemaining = sumTaskCounts(tasks, ourPatterns, accessor.taskValueField);
                        if (ourRemaining <= 0L) {
                            lastReason = "job 任务 key 与本机样板不符（tasks=" + tasks.keySet()
                                    + " ours=" + (ourPatterns == null ? "null" : ourPatterns.size() + " 个") + "）";
                            continue;
                        }
                    } else if (jobIssue != null) {
                        lastReason = jobIssue;
                    }
                }
                // 没有本机任务时听调用方的
                if (!ours && !hasEligiblePattern) {
                    if (lastReason == null) lastReason = "CPU 没有在跑的 job（raw=" + cpuCount + " cpu=" + cpuParsed + "）";
                    continue;
                }
                // The field is cast to int[]. Arrays shorter than three slots are skipped rather
                // than partly written.
                int[] usedOps = (int[]) accessor.usedOpsField.get(craftingLogic);
                if (usedOps == null || usedOps.length < 3) {
                    lastReason = "usedOps 长度=" + (usedOps == null ? "null" : usedOps.length);
                    continue;
                }
                // All three slots are rewritten on every call. force keeps no record of which CPUs
                // it marked, so marking has to be repeated while the job runs.
                usedOps[0] = POISON_MARKER;
                usedOps[1] = POISON_MARKER;
                usedOps[2] = POISON_MARKER;
                forced++;
                // CPUs let through only by hasEligiblePattern add nothing here, since ourRemaining
                // stays -1.
                localRemaining += Math.max(0L, ourRemaining);
            }
        } catch (Throwable throwable) {
            AE2Recursion.LOGGER.debug("[AE2Recursion][SKYMirrorCalculation] 放行 AE2 合成 CPU 失败，天玑按未开启处理",
                throwable
            );
            DiagnosticLog.activity();
            logDiagnostic("force", "异常 " + throwable);
            return 0;
        }
        // When nothing was marked, only the last skip reason is logged, and only if it differs
        // from the previous force diagnostic.
        if (forced == 0) logDiagnostic("force", lastReason == null
                ? "没有可放行的 CPU（raw=" + cpuCount + " cpu=" + cpuParsed + " 有job=" + cpuJobs + "）"
                : lastReason);
        if (forced > 0) DiagnosticLog.activity();
        // 数字变动才报
        if (forced > 0 && forced != lastForcedCount) {
            lastForcedCount = forced;
            DiagnosticLog.debug("force",
                "[AE2Recursion][SKYMirrorCalculation] 放行合成 CPU ×{}，本机任务剩余 {} 次",
                forced,
                localRemaining
            );
        } else if (forced == 0) {
            lastForcedCount = 0;
        }
        return forced;
    }

    /**
     * 本机样板在 tasks 里的任务剩余量之和。
     *
     * @return 任务总数 ≥0；一个都不是本机的返回 -1
     */
    private static long sumTaskCounts(Map<?, ?> tasks, List<IPatternDetails> ourPatterns, Field valueField)
            throws IllegalAccessException {
        // total starts at -1 and the first matching entry lifts it to 0 plus its value, so -1
        // survives only when no key matched. A missing progress object or a non-Number value adds
        // 0.
        long total = -1L;
        for (Map.Entry<?, ?> entry : tasks.entrySet()) {
            if (!matchesPattern(entry.getKey(), ourPatterns)) continue;
            long value = 0L;
            Object progress = entry.getValue();
            if (progress != null && valueField != null && valueField.get(progress) instanceof Number n) {
                value = n.longValue();
            }
            total = Math.max(0L, total) + value;
        }
        return total;
    }

    /**
     * 本机 key 过滤：PassThroughPattern 一律算本机；其余样板先各自解包，再按引用或双向 equals 比对。
     */
    private static boolean matchesPattern(Object key, List<IPatternDetails> ourPatterns) {
        // Pass-through keys match even when ourPatterns is null or empty. Other keys are first
        // checked by identity in four combinations of wrapped and unwrapped forms. Then equals
        // runs in both directions, because a foreign equals may not be symmetric.
        if (key instanceof PassThroughPattern) return true;
        if (!(key instanceof IPatternDetails details)) return false;
        IPatternDetails unwrapped = PatternUnwrapper.unwrap(details);
        if (ourPatterns != null) {
            for (IPatternDetails our : ourPatterns) {
                if (our == null) continue;
                IPatternDetails ourUnwrapped = PatternUnwrapper.unwrap(our);
                if (details == our || details == ourUnwrapped
                    || (unwrapped != null && (unwrapped == our || unwrapped == ourUnwrapped))) return true;
                if (safeEquals(details, our)
                    || (unwrapped != null && safeEquals(unwrapped, our))) return true;
                // 反向 equals
                if (safeEquals(our, details)
                    || (ourUnwrapped != null && safeEquals(ourUnwrapped, details))) return true;
            }
        }
        return false;
    }

    private static boolean safeEquals(Object a, Object b) {
        // Exceptions thrown by a foreign equals are treated as no match, so one bad pattern cannot
        // abort a whole CPU scan.
        if (a == null || b == null) return false;
        try {
            return a.equals(b);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 整单发配：恰有一个 CPU 的 job 在跑 details 的任务且剩余次数 &gt;1 时返回执行句柄，否则 null。
     */
    @Nullable
    public static BulkPushHandle resolve(IGrid grid, IPatternDetails details) {
        // Mode off, PatternUnwrapper available and null arguments all return null without any
        // diagnostic.
        if (grid == null || details == null || !ModConfig.SKYMirrorCalculationMode()) return null;
        if (PatternUnwrapper.isAvailable()) return null;
        initialize();
        String lastReason = null;
        int cpuCount = 0;
        try {
            // 逐个 CPU 找 key 命中 details 的任务；命中多于一个 CPU 时放弃整单发配
            CpuFieldAccessor bestAccessor = null;
            Object bestCraftingLogic = null;
            Object bestJob = null;
            Object bestTaskProgress = null;
            // Stays -1 when the progress object's value is not a Number. The remaining-count check
            // below then rejects it.
            long bestRemaining = -1L;
            int candidates = 0;

            for (ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
                cpuCount++;
                CpuFieldAccessor accessor = accessorFor(cpu.getClass());
                if (accessor.failureReason != null) {
                    lastReason = "CPU 家族解析失败 " + accessor.describe();
                    continue;
                }
                Object craftingLogic = accessor.craftingLogicField.get(cpu);
                if (craftingLogic == null) continue;
                Object job = accessor.jobField.get(craftingLogic);
                if (job == null) continue;

                String jobIssue = accessor.resolveJobFields(job);
                // Stricter than force, which needs only the value field. A bulk push also needs
                // the waiting list, the time tracker and its addMaxItems method.
                if (jobIssue != null || !accessor.isResolved()) {
                    lastReason = jobIssue != null ? jobIssue : "整单句柄不全 " + accessor.describe();
                    continue;
                }
                if (!(accessor.tasksField.get(job) instanceof Map<?, ?> tasks) || tasks.isEmpty()) {
                    lastReason = "job 任务表为空";
                    continue;
                }
                Map.Entry<?, ?> match = findTaskEntry(tasks, details);
                if (match == null) {
                    lastReason = "任务 key 与本次被推样板不符 keys=" + tasks.keySet()
                            + " pushed=" + details.getClass().getName();
                    continue;
                }
                Object progress = match.getValue();
                if (progress == null) {
                    lastReason = "TaskProgress=null";
                    continue;
                }
                // Only the first matching CPU is kept. The loop still runs to the end so a second
                // match can be detected.
                candidates++;
                if (candidates == 1) {
                    bestAccessor = accessor;
                    bestCraftingLogic = craftingLogic;
                    bestJob = job;
                    bestTaskProgress = progress;
                    bestRemaining = accessor.taskValueField.get(progress) instanceof Number n ? n.longValue() : -1L;
                }
            }
            // A pattern found in several jobs cannot be tied to one task, so the caller falls back
            // to per-push handling.
            if (candidates > 1) {
                DiagnosticLog.debug("bulkAmbiguous",
                    "[AE2Recursion][SKYMirrorCalculation] 同一样板出现在 {} 个 CPU 的订单里，整单发配降级逐次发配",
                    candidates
                );
                return null;
            }
            if (candidates == 0) {
                logDiagnostic("bulk", lastReason == null ? "没有带任务的合成 CPU（raw=" + cpuCount + "）" : lastReason);
                return null;
            }
            // Example: a remaining count of 1, or -1 from a non-Number value, both return null,
            // because bulk extraction needs at least two runs.
            if (bestRemaining <= 1L) {
                logDiagnostic("bulk", "该任务剩余 " + bestRemaining + " 次（≤1，逐次发配即可）");
                return null;
            }
            // The CPU inventory is read once here and held by the handle. Extraction later runs
            // against that object.
            Object craftingInventory = bestAccessor.inventoryField.get(bestCraftingLogic);
            if (craftingInventory == null) {
                logDiagnostic("bulk", "CPU 仓为空句柄");
                return null;
            }
            return new BulkPushHandle(bestAccessor, bestJob, bestTaskProgress, craftingInventory, details, bestRemaining);
        } catch (Throwable throwable) {
            logDiagnostic("bulk", "反射异常 " + throwable);
            AE2Recursion.LOGGER.debug("[AE2Recursion][SKYMirrorCalculation] 解析整单发配句柄失败，退回逐次发配",
                throwable
            );
            return null;
        }
    }

    /**
     * 在任务表里找 details 对应的项：
     *   直认：直接查表，或 key 与 details/解包后的 details 同一引用；
     *   相等：key 与 details（或解包版本）双向 equals；
     *   兜底：表里只有一个 key 且产物与 details 相同时取它，否则取产物与解包版本相同的项。
     */
    @Nullable
    private static Map.Entry<?, ?> findTaskEntry(Map<?, ?> tasks, IPatternDetails details) {
        // The direct lookup relies on the map's own hashing. The hit is rebuilt with Map.entry, so
        // the returned entry is not backed by the table.
        Object direct = tasks.get(details);
        if (direct != null) return Map.entry(details, direct);

        IPatternDetails unwrapped = PatternUnwrapper.unwrap(details);
        Map.Entry<?, ?> singleKey = null;
        Map.Entry<?, ?> sameOutput = null;
        for (Map.Entry<?, ?> entry : tasks.entrySet()) {
            Object key = entry.getKey();
            if (key == null) continue;
            // Identity and equality hits return at once. The output-based fallbacks are used only
            // when no key in the whole table matched directly.
            if (key == details || key == unwrapped) return entry;
            if (key instanceof IPatternDetails keyDetails) {
                if (safeEquals(keyDetails, details)
                    || (unwrapped != null && safeEquals(keyDetails, unwrapped))
                    || safeEquals(details, keyDetails)) return entry;
                // Only the first key with equal outputs, in the map's iteration order, is kept.
                if (sameOutput == null && unwrapped != null && sameOutputs(keyDetails, unwrapped)) sameOutput = entry;
                // Only a one-entry table sets this, and only when its key has the same outputs as
                // details. With several entries, the first key with the same outputs is the
                // fallback. A null key is skipped, so a single null-key entry yields no match.
                if (tasks.size() == 1 && sameOutputs(keyDetails, details)) singleKey = entry;
            }
        }
        return singleKey != null ? singleKey : sameOutput;
    }

    /** 两份样板的产物（按 key 汇总数量）相同且非空。 */
    private static boolean sameOutputs(IPatternDetails a, IPatternDetails b) {
        try {
            // Outputs are compared as multisets keyed by KeyIdentity.id. Example: [1 A, 2 B] and
            // [2 B, 1 A] match. [1 A, 1 A] against [2 A, 0 B] passes the size check but gives
            // {A=2} against {A=2, B=0}, so no match.
            List<GenericStack> outsA = a.getOutputs();
            List<GenericStack> outsB = b.getOutputs();
            if (outsA == null || outsB == null || outsA.isEmpty() || outsA.size() != outsB.size()) {
                return false;
            }
            // 不比顺序：按 key 汇总数量后比较
            var mapA = new HashMap<Object, Long>();
            for (var g : outsA) if (g != null && g.what() != null) mapA.merge(KeyIdentity.id(g.what()), g.amount(), Long::sum);
            var mapB = new HashMap<Object, Long>();
            for (var g : outsB) if (g != null && g.what() != null) mapB.merge(KeyIdentity.id(g.what()), g.amount(), Long::sum);
            return mapA.equals(mapB) && !mapA.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 整单发配句柄：一次从 CPU 仓抽出多次推送所需的输入，commit 时把产物插回 job 的 waitingFor
     * 并写回任务剩余次数；抽不足则回滚。
     */
    public static final class BulkPushHandle {

        /**
         * The handle is single-use: extract fills the counters, and commit or rollback then clears
         * the extracted inputs.
         */
        private final CpuFieldAccessor accessor;
        private final Object job;
        private final Object taskProgress;
        private final Object craftingInventory;
        private final IPatternDetails details;
        private final long remainingTotal;
        /** 本次兑现的总次数。 */
        private long executedCount;
        /**
         * One counter per pattern input, holding only what was actually taken. It is null before
         * extract passes its checks and again after rollback or commit.
         */
        private KeyCounter[] extractedCounters;
        /** 整批产物——commit 时插回 waitingFor。 */
        private final KeyCounter outputCounter = new KeyCounter();
        /** 输入的剩余物——commit 时插回 waitingFor。 */
        private final KeyCounter remainderCounter = new KeyCounter();

        BulkPushHandle(CpuFieldAccessor accessor, Object job, Object taskProgress,
                       Object craftingInventory, IPatternDetails details, long remaining) {
            this.accessor = accessor;
            this.job = job;
            this.taskProgress = taskProgress;
            this.craftingInventory = craftingInventory;
            this.details = details;
            this.remainingTotal = remaining;
        }

        public long remaining() {
            return remainingTotal;
        }

        /** 本次兑现的总次数。 */
        public long executed() {
            return executedCount;
        }

        /**
         * 按至多 remaining-1 次（受溢出上限约束）一次抽出全部输入；任一输入抽不足则回滚并返回 false。
         */
        public boolean extract(Level level) {
            // resolve never creates a handle with two or fewer remaining runs, but this path still
            // records the count so commit's arithmetic works.
            if (remainingTotal <= 1L) {
                // 剩余 ≤1 时无需批量抽取
                executedCount = remainingTotal;
                return true;
            }
            if (craftingInventory == null) return false;
            ICraftingInventory inventory = (ICraftingInventory) craftingInventory;
            // Example: 10 remaining caps max at 9, so executedCount becomes 10, and commit later
            // writes 10 - 10 + 1 = 1 remaining. Inputs and outputs are scaled by max only, not by
            // executedCount.
            long max = maxExecutable(remainingTotal - 1L);
            if (max <= 0L) return false;

            executedCount = max + 1L;
            IPatternDetails.IInput[] inputs = details.getInputs();
            KeyCounter[] counters = new KeyCounter[inputs == null ? 0 : inputs.length];
            // The counters array is stored before the loop, so a rollback triggered partway
            // through reinjects the inputs of the counters already filled.
            extractedCounters = counters;
            try {
                for (int i = 0; i < counters.length; i++) {
                    IPatternDetails.IInput input = inputs[i];
                    KeyCounter counter = new KeyCounter();
                    counters[i] = counter;
                    if (input == null) continue;
                    GenericStack[] possible = input.getPossibleInputs();
                    if (possible == null || possible.length == 0) continue;
                    GenericStack chosen = null;
                    long extracted = 0L;
                    for (GenericStack candidate : possible) {
                        if (candidate == null || candidate.what() == null) continue;
                        // Example: multiplier 2, candidate amount 3 and max 9 need 54 units.
                        // Candidates whose need is zero or negative are skipped.
                        long needed = saturatingMultiply(saturatingMultiply(input.getMultiplier(), candidate.amount()), max);
                        if (needed <= 0L) continue;
                        // A partial extraction is put back at once and the next candidate is
                        // tried. Only the candidate taken in full is recorded, so rollback returns
                        // exactly that amount.
                        long got = inventory.extract(candidate.what(), needed, Actionable.MODULATE);
                        if (got >= needed) {
                            chosen = candidate;
                            extracted = needed;
                            counter.add(candidate.what(), got);
                            break;
                        }
                        if (got > 0L) inventory.insert(candidate.what(), got, Actionable.MODULATE);
                    }
                    if (chosen == null) {
                        rollback();
                        return false;
                    }
                    // 输入的剩余物留待 commit 插回
                    AEKey remainder = input.getRemainingKey(chosen.what());
                    // The remainder is recorded in the same quantity as the chosen input that was
                    // extracted.
                    if (remainder != null) remainderCounter.add(remainder, extracted);
                }
                // 批量产物留待 commit 插回
                List<GenericStack> outputs = details.getOutputs();
                if (outputs != null) {
                    for (GenericStack output : outputs) {
                        if (output == null || output.what() == null || output.amount() <= 0L) continue;
                        // Output amounts are multiplied by max with saturation. maxExecutable has
                        // already bounded max so these products fit.
                        outputCounter.add(output.what(), saturatingMultiply(output.amount(), max));
                    }
                }
                return true;
            } catch (Throwable throwable) {
                rollback();
                AE2Recursion.LOGGER.error("[AE2Recursion][SKYMirrorCalculation] 整单发配抽输入时异常，退回逐次发配", throwable);
                return false;
            }
        }

        /** 在 cap 内取不会令输入、输出数量相乘溢出的最大次数。 */
        private long maxExecutable(long cap) {
            // Each positive per-run amount lowers the cap to Long.MAX_VALUE divided by it.
            // Example: a per-run input of 2^62 limits max to 1. A cap of 0 or less returns 0, and
            // extract then gives up.
            long max = cap;
            IPatternDetails.IInput[] inputs = details.getInputs();
            if (inputs != null) {
                for (int i = 0; i < inputs.length; i++) {
                    IPatternDetails.IInput input = inputs[i];
                    if (input == null) continue;
                    GenericStack[] possible = input.getPossibleInputs();
                    if (possible == null) continue;
                    for (GenericStack candidate : possible) {
                        if (candidate == null || candidate.what() == null) continue;
                        long unit = saturatingMultiply(input.getMultiplier(), candidate.amount());
                        if (unit <= 0L) continue;
                        max = Math.min(max, Long.MAX_VALUE / unit);
                    }
                }
            }
            List<GenericStack> outputs = details.getOutputs();
            if (outputs != null) {
                for (GenericStack output : outputs) {
                    if (output == null || output.what() == null || output.amount() <= 0L) continue;
                    max = Math.min(max, Long.MAX_VALUE / output.amount());
                }
            }
            return Math.max(0L, max);
        }

        private static long saturatingMultiply(long a, long b) {
            // Non-positive factors give 0, which makes extract and maxExecutable skip that
            // candidate. An overflowing product clamps to Long.MAX_VALUE.
            if (a <= 0L || b <= 0L) return 0L;
            if (a > Long.MAX_VALUE / b) return Long.MAX_VALUE;
            return a * b;
        }

        /** 把已抽出的输入插回 CPU 仓。 */
        public void rollback() {
            // Does nothing before extraction or after commit. The counters are cleared even if
            // reinjection throws, so a second rollback cannot insert the same items twice.
            if (extractedCounters == null) return;
            try {
                CraftingCpuHelper.reinjectPatternInputs((ICraftingInventory) craftingInventory, extractedCounters);
            } catch (Throwable throwable) {
                AE2Recursion.LOGGER.error("[AE2Recursion][SKYMirrorCalculation] 整单发配回滚失败", throwable);
            }
            extractedCounters = null;
        }

        /** 把批量产物与剩余物插回 job 的 waitingFor，并写回任务剩余次数。 */
        public void commit() {
            try {
                Field waitingForField = accessor.waitingForField;
                // Returns without writing anything when the waiting list or value handle is
                // missing. The counters are still cleared below, so a later rollback does nothing.
                if (waitingForField == null || accessor.taskValueField == null) return;
                ListCraftingInventory waitingFor = (ListCraftingInventory) waitingForField.get(job);
                for (var entry : outputCounter) {
                    waitingFor.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
                    // Each output key is reported to the job's time tracker together with the
                    // amount added to the waiting list.
                    notifyTracker(entry.getLongValue(), entry.getKey());
                }
                // 输入的剩余物也插回
                for (var entry : remainderCounter) {
                    waitingFor.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
                }
                // 写回剩余次数，至少留 1
                long left = Math.max(1L, remainingTotal - executedCount + 1L);
                accessor.taskValueField.set(taskProgress, left);
            } catch (Throwable throwable) {
                AE2Recursion.LOGGER.error("[AE2Recursion][SKYMirrorCalculation] 整单发配记账失败", throwable);
            }
            extractedCounters = null;
        }

        /** 通知 job 的 timeTracker 新增的产物数量。 */
        private void notifyTracker(long value, AEKey key) {
            // Passes the amount and the key's type. A missing tracker or method, or any invocation
            // error, skips the notice without failing commit.
            Method addMaxItems = accessor.addMaxItemsMethod;
            Field tracker = accessor.timeTrackerField;
            if (tracker == null || addMaxItems == null) return;
            try {
                addMaxItems.invoke(tracker.get(job), value, key.getType());
            } catch (Throwable ignored) {
                // 跟进失败不致命
            }
        }
    }

    /**
     * One accessor per concrete CPU class. The constructor fixes the CPU and crafting-logic
     * handles. The volatile job-level handles are filled lazily by resolveJobFields and are shared
     * by every CPU of that class.
     */
    static final class CpuFieldAccessor {
        final Class<?> cpuClass;
        final Field craftingLogicField;
        final Field usedOpsField;
        final Field jobField;
        final Field inventoryField;
        @Nullable
        final String failureReason;

        volatile Field tasksField;
        volatile Field taskValueField;
        /** job.waitingFor：整单发配的产物插回处 */
        volatile Field waitingForField;
        /** job.timeTracker：产物数量的通知对象 */
        volatile Field timeTrackerField;
        /** timeTracker 上的 addMaxItems */
        volatile Method addMaxItemsMethod;
        private volatile boolean jobResolved;

        CpuFieldAccessor(Class<?> cpuClass, Field craftingLogicField, Field usedOpsField, Field jobField, Field inventoryField, @Nullable String failureReason) {
            this.cpuClass = cpuClass;
            this.craftingLogicField = craftingLogicField;
            this.usedOpsField = usedOpsField;
            this.jobField = jobField;
            this.inventoryField = inventoryField;
            this.failureReason = failureReason;
        }

        boolean hasValueField() {
            // Enough for force, which only reads task counts. resolve checks the fuller
            // isResolved.
            return taskValueField != null;
        }

        boolean isResolved() {
            return tasksField != null
                    && taskValueField != null
                    && waitingForField != null
                    && timeTrackerField != null
                    && addMaxItemsMethod != null;
        }

        String describe() {
            // Builds the text used in diagnostics, showing either the failure reason or which
            // job-level handles were found.
            return cpuClass.getSimpleName()
                    + (failureReason != null
                        ? " fail=" + failureReason
                        : " job句柄=" + (jobResolved ? "已解" : "未解")
                            + " tasks=" + (tasksField != null)
                            + " value=" + (taskValueField != null)
                            + " waitingFor=" + (waitingForField != null)
                            + " tracker=" + (timeTrackerField != null));
        }

        /** 首次遇到合成 job 时解析 job 上的字段；返回失败原因，成功为 null。 */
        @Nullable
        synchronized String resolveJobFields(Object job) {
            // Synchronized so that only one thread scans job fields. jobResolved is set even when
            // the value field is missing, so the scan runs once per accessor. The first job's
            // class is taken to stand for all later jobs on that CPU class.
            if (job == null) return "job=null";
            if (jobResolved) return null;
            Class<?> jobClass = job.getClass();
            tasksField = findField(jobClass, "tasks");
            waitingForField = findField(jobClass, "waitingFor");
            timeTrackerField = findField(jobClass, "timeTracker");
            if (tasksField != null) {
                Class<?> valueClass = genericValueClass(tasksField);
                if (valueClass != null) taskValueField = findField(valueClass, "value");
            }
            if (timeTrackerField != null) {
                addMaxItemsMethod = findAddMaxItems(timeTrackerField.getType());
            }
            jobResolved = true;
            if (taskValueField == null) return "解不出 TaskProgress.value（" + jobClass.getName() + "）";
            return null;
        }
    }
}
