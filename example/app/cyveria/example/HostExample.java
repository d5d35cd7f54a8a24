/*
 * Sets up a small host: item keys, a smelting processing pattern, crafting CPUs that already run a
 * job with stocked inputs, and a grid listing those CPUs. main then runs CpuJobBridge through
 * force, resolve, extract, commit and rollback, printing each result beside the CPU fields it
 * changes. The data flows smelting() into cpuRunning(), then into grid(), then into the bridge.
 * Patterns do not override equals, so a task map finds a pattern only by the same object, and each
 * smelting() call makes a new one.
 */
package app.cyveria.example;

import app.cyveria.CpuJobBridge;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 示例：扮演宿主（AE2 与调用本桥的机器），把桥的每项工作跑一遍并打印结果。
 * 这里的 key、样板、CPU 与网络是宿主一方的东西，测试也用它们。
 */
public final class HostExample {

    /**
     * There is one key type, so every key here is an item; CPU time tracking therefore sums all
     * outputs under ITEMS.
     */
    public static final AEKeyType ITEMS = new AEKeyType("items");
    public static final AEKey IRON_ORE = new AEKey("iron_ore", ITEMS);
    public static final AEKey WATER_BUCKET = new AEKey("water_bucket", ITEMS);
    public static final AEKey BUCKET = new AEKey("bucket", ITEMS);
    public static final AEKey IRON_INGOT = new AEKey("iron_ingot", ITEMS);

    private HostExample() {
    }

    /** 宿主的处理样板；判等按引用。 */
    public static final class ProcessingPattern implements IPatternDetails {
        /**
         * The varargs array is kept as passed, so getInputs returns that same array, not a copy.
         */
        private final IInput[] inputs;
        private final List<GenericStack> outputs;

        public ProcessingPattern(List<GenericStack> outputs, IInput... inputs) {
            this.outputs = outputs;
            this.inputs = inputs;
        }

        @Override
        public IInput[] getInputs() {
            return inputs;
        }

        @Override
        public List<GenericStack> getOutputs() {
            return outputs;
        }

        @Override
        public String toString() {
            // Only outputs are printed, so two different pattern objects with equal outputs print
            // alike.
            return "ProcessingPattern" + outputs;
        }
    }

    /** 一格输入：每次推送要 multiplier 份 possible 之一，用后剩下 remaining。 */
    public record Input(long multiplier, @Nullable AEKey remaining, GenericStack... possible)
            implements IPatternDetails.IInput {

        @Override
        public GenericStack[] getPossibleInputs() {
            return possible;
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            // The template is ignored: whichever possible input is used, the same remaining key
            // comes back.
            return remaining;
        }
    }

    /** 每次：2 铁矿 + 1 水桶（剩空桶）→ 3 铁锭。每次调用都是一个新的样板对象。 */
    public static ProcessingPattern smelting() {
        // Worked run: 2 ore and 1 water bucket give 3 ingots and leave 1 bucket, so 10 runs take
        // 20 ore and 10 water buckets.
        return new ProcessingPattern(List.of(new GenericStack(IRON_INGOT, 3)),
            new Input(2, null, new GenericStack(IRON_ORE, 1)),
            new Input(1, BUCKET, new GenericStack(WATER_BUCKET, 1)));
    }

    /** 在跑 pattern 的 CPU：任务剩 runs 次，仓里放着 stockedRuns 次的输入。 */
    public static CraftingCPUCluster cpuRunning(IPatternDetails pattern, long runs, long stockedRuns) {
        // The CPU starts with a null job, so the job has to be set before a task can be put into
        // it.
        CraftingCPUCluster cpu = new CraftingCPUCluster();
        cpu.craftingLogic.job = new CraftingCPUCluster.CraftingJob();
        cpu.craftingLogic.job.tasks.put(pattern, new CraftingCPUCluster.TaskProgress(runs));
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            GenericStack stack = input.getPossibleInputs()[0];
            // Only the first possible input is stocked: amount × multiplier × stockedRuns, e.g. 1
            // × 2 × 10 = 20 ore. With no inputs or zero stocked runs, nothing ends up in the list.
            cpu.craftingLogic.inventory.list.add(stack.what(), stack.amount() * input.getMultiplier() * stockedRuns);
        }
        return cpu;
    }

    public static IGrid grid(ICraftingCPU... cpus) {
        List<ICraftingCPU> list = List.of(cpus);
        // IGrid and ICraftingService each have one method, so the outer lambda is
        // getCraftingService and the inner one is getCpus. List.of rejects null CPUs and gives a
        // fixed list.
        return () -> () -> list;
    }

    public static void main(String[] args) {
        ProcessingPattern pattern = smelting();
        CraftingCPUCluster busy = cpuRunning(pattern, 10, 10);
        CraftingCPUCluster idle = new CraftingCPUCluster();
        IGrid grid = grid(busy, idle);

        System.out.println("isUsable() = " + CpuJobBridge.isUsable());
        // With false, only the CPU already running a listed pattern is expected to be marked; the
        // idle CPU's usedOps stays zero.
        System.out.println("force(grid, false, [样板]) = " + CpuJobBridge.force(grid, false, List.of(pattern))
                + "  usedOps 在跑=" + Arrays.toString(busy.craftingLogic.usedOps)
                + " 空闲=" + Arrays.toString(idle.craftingLogic.usedOps));
        System.out.println("force(grid, true, []) = " + CpuJobBridge.force(grid, true, List.of())
                + "  usedOps 在跑=" + Arrays.toString(busy.craftingLogic.usedOps)
                + " 空闲=" + Arrays.toString(idle.craftingLogic.usedOps));

        // A handle needs exactly one CPU running the pattern with more than one run left; here
        // busy has 10.
        CpuJobBridge.BulkPushHandle handle = CpuJobBridge.resolve(grid, pattern);
        System.out.println("resolve: remaining=" + handle.remaining() + "  extract=" + handle.extract(new Level()));
        // commit comes after a successful extract; the tests expect 9 of the 10 runs pushed,
        // leaving 2 ore and 1 water bucket.
        handle.commit();
        System.out.println("commit: executed=" + handle.executed()
                + "  waitingFor=" + busy.craftingLogic.job.waitingFor
                + "  任务剩余=" + busy.craftingLogic.job.tasks.get(pattern).value
                + "  CPU 仓=" + busy.craftingLogic.inventory);

        CraftingCPUCluster undone = cpuRunning(pattern, 10, 10);
        handle = CpuJobBridge.resolve(grid(undone), pattern);
        System.out.print("extract=" + handle.extract(new Level()) + "  CPU 仓=" + undone.craftingLogic.inventory);
        // rollback puts the extracted inputs back, so the second print should match the stock from
        // before extract.
        handle.rollback();
        System.out.println("  rollback 后 CPU 仓=" + undone.craftingLogic.inventory);

        // Stocks 6 ore and 3 water buckets against 10 runs left, to show extract when the stock is
        // short.
        CraftingCPUCluster shortCpu = cpuRunning(pattern, 10, 3);
        handle = CpuJobBridge.resolve(grid(shortCpu), pattern);
        System.out.println("仓里只够 3 次: extract=" + handle.extract(new Level())
                + "  CPU 仓=" + shortCpu.craftingLogic.inventory);

        IGrid twoRunning = grid(cpuRunning(pattern, 10, 10), cpuRunning(pattern, 10, 10));
        // Both CPUs run the same pattern object, so resolve has no single CPU to pick.
        System.out.println("两个 CPU 都在跑这份样板: resolve = " + CpuJobBridge.resolve(twoRunning, pattern));
    }
}
