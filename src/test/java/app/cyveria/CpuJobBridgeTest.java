/*
 * Tests CpuJobBridge and DiagnosticLog on HostExample's keys, smelting pattern, CPUs and grids.
 * Each test builds fresh CPUs and reads their public fields to check force marking, resolve's
 * choice of CPU, stock accounting through extract, commit and rollback, the system-property switch
 * and the overflow bound. One test sets a JVM-wide property and clears it in finally so later
 * tests see the default.
 */
package app.cyveria;

import static app.cyveria.example.HostExample.*;
import static org.junit.jupiter.api.Assertions.*;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class CpuJobBridgeTest {

    /**
     * The array force is expected to leave in a marked CPU's usedOps; an unmarked CPU keeps new
     * int[3].
     */
    private static final int[] MARKED = {-1365, -1365, -1365};

    /**
     * KeyCounter.get gives 0 for an absent key, so a fully used input can be checked as 0.
     */
    private static void assertHolds(ListCraftingInventory inventory, long ore, long water) {
        assertEquals(ore, inventory.list.get(IRON_ORE));
        assertEquals(water, inventory.list.get(WATER_BUCKET));
    }

    @Test
    void isUsableFindsTheNativeCpuClass() {
        assertTrue(CpuJobBridge.isUsable());
    }

    @Test
    void forceMarksOurCpuAndAnIdleOneOnlyWhenEligible() {
        ProcessingPattern ours = smelting();
        CraftingCPUCluster running = cpuRunning(ours, 10, 0);
        // foreign runs a different smelting() object with the same outputs; force with only ours
        // listed must leave it alone.
        CraftingCPUCluster foreign = cpuRunning(smelting(), 10, 0);
        CraftingCPUCluster idle = new CraftingCPUCluster();
        IGrid grid = grid(running, foreign, idle);

        assertEquals(1, CpuJobBridge.force(grid, false, List.of(ours)));
        assertArrayEquals(MARKED, running.craftingLogic.usedOps);
        assertArrayEquals(new int[3], idle.craftingLogic.usedOps);

        // With true, the idle CPU is also marked, making 2, while foreign still stays untouched.
        assertEquals(2, CpuJobBridge.force(grid, true, List.of(ours)));
        assertArrayEquals(MARKED, idle.craftingLogic.usedOps);
        assertArrayEquals(new int[3], foreign.craftingLogic.usedOps);
    }

    @Test
    void resolveNeedsExactlyOneCpuWithMoreThanOneRunLeft() {
        ProcessingPattern pattern = smelting();
        assertEquals(10, CpuJobBridge.resolve(grid(cpuRunning(pattern, 10, 10), new CraftingCPUCluster()), pattern).remaining());
        assertNull(CpuJobBridge.resolve(grid(cpuRunning(pattern, 10, 10), cpuRunning(pattern, 10, 10)), pattern));
        // A single run left is not enough for a handle, even with full stock.
        assertNull(CpuJobBridge.resolve(grid(cpuRunning(pattern, 1, 10)), pattern));
        // 另一个 CPU 只跑一份别的样板：不算候选
        ProcessingPattern other = new ProcessingPattern(List.of(new GenericStack(BUCKET, 1)));
        // A CPU running only a pattern with other outputs is not a second candidate.
        assertEquals(10, CpuJobBridge.resolve(grid(cpuRunning(pattern, 10, 10), cpuRunning(other, 10, 10)), pattern).remaining());
    }

    @Test
    void extractThenCommitPushesAllRunsButOne() {
        ProcessingPattern pattern = smelting();
        CraftingCPUCluster cpu = cpuRunning(pattern, 10, 10);
        CpuJobBridge.BulkPushHandle handle = CpuJobBridge.resolve(grid(cpu), pattern);

        assertTrue(handle.extract(new Level()));
        handle.commit();

        // Worked numbers: stock 20 ore and 10 water buckets; 9 runs use 18 and 9, leaving 2 and 1.
        // waitingFor then holds 9 × 3 = 27 ingots and 9 buckets, and the task goes from 10 to 1,
        // while executed() reports 10.
        assertEquals(10, handle.executed());
        assertHolds(cpu.craftingLogic.inventory, 2, 1);
        CraftingCPUCluster.CraftingJob job = cpu.craftingLogic.job;
        assertEquals(27, job.waitingFor.list.get(IRON_INGOT));
        assertEquals(9, job.waitingFor.list.get(BUCKET));
        assertEquals(Map.of(ITEMS, 27L), job.timeTracker.maxItems);
        assertEquals(1, job.tasks.get(pattern).value);
    }

    @Test
    void extractShortOfAnInputLeavesTheInventoryAsItWas() {
        ProcessingPattern pattern = smelting();
        CraftingCPUCluster cpu = cpuRunning(pattern, 10, 10);
        // 铁矿够，水桶只够 3 次：已抽的铁矿与抽了一半的水桶都得放回
        cpu.craftingLogic.inventory.extract(WATER_BUCKET, 7, Actionable.MODULATE);

        assertFalse(CpuJobBridge.resolve(grid(cpu), pattern).extract(new Level()));
        // A failed extract must restore both the ore already taken and the partly taken water.
        assertHolds(cpu.craftingLogic.inventory, 20, 3);
    }

    @Test
    void rollbackPutsTheInputsBackOnce() {
        ProcessingPattern pattern = smelting();
        CraftingCPUCluster cpu = cpuRunning(pattern, 10, 10);
        CpuJobBridge.BulkPushHandle handle = CpuJobBridge.resolve(grid(cpu), pattern);

        assertTrue(handle.extract(new Level()));
        handle.rollback();
        // The second rollback must change nothing; a double refund would show 40 ore and 20 water
        // buckets.
        handle.rollback();
        assertHolds(cpu.craftingLogic.inventory, 20, 10);
    }

    @Test
    void switchOffStandsAside() {
        ProcessingPattern pattern = smelting();
        CraftingCPUCluster cpu = cpuRunning(pattern, 10, 10);
        // ModConfig rereads this property on every call, so setting it switches the bridge off for
        // the next call.
        System.setProperty("SKYMirrorCalculationMode", "false");
        try {
            assertEquals(0, CpuJobBridge.force(grid(cpu), true, List.of(pattern)));
            assertNull(CpuJobBridge.resolve(grid(cpu), pattern));
        } finally {
            System.clearProperty("SKYMirrorCalculationMode");
        }
        // Checked after the property is cleared, to show force changed nothing while the switch
        // was off.
        assertArrayEquals(new int[3], cpu.craftingLogic.usedOps);
    }

    @Test
    void patternMatching() {
        // 直通样板不在本机列表里也算本机的
        IPatternDetails passThrough = new PassThroughPattern() {
            public IInput[] getInputs() {
                return new IInput[0];
            }

            public List<GenericStack> getOutputs() {
                return List.of();
            }
        };
        // The pass-through pattern counts as ours with an empty pattern list, and its CPU is
        // marked.
        assertEquals(1, CpuJobBridge.force(grid(cpuRunning(passThrough, 5, 0)), false, List.of()));

        // 任务 key 是另一个对象时，按产物找到同产物的那一项
        ProcessingPattern pushed = smelting();
        CraftingCPUCluster cpu = cpuRunning(new ProcessingPattern(List.of(new GenericStack(BUCKET, 1))), 5, 0);
        // The job now holds a bucket task first, then a second smelting() object; resolve with a
        // third smelting object is expected to find the 10-run task by its equal outputs.
        cpu.craftingLogic.job.tasks.put(smelting(), new CraftingCPUCluster.TaskProgress(10));
        assertEquals(10, CpuJobBridge.resolve(grid(cpu), pushed).remaining());
    }

    @Test
    void overflowBoundLimitsTheRunsPushedAtOnce() {
        // unit × 4 still fits in a long, but unit × 5 does not, because unit is Long.MAX_VALUE / 4
        // rounded down.
        long unit = Long.MAX_VALUE / 4;
        ProcessingPattern huge = new ProcessingPattern(List.of(new GenericStack(IRON_INGOT, 1)),
            new Input(1, null, new GenericStack(IRON_ORE, unit)));
        CraftingCPUCluster cpu = cpuRunning(huge, 10, 0);
        // Stocked separately because cpuRunning would compute unit × 1 × runs, which overflows for
        // 10 runs.
        cpu.craftingLogic.inventory.insert(IRON_ORE, Long.MAX_VALUE, Actionable.MODULATE);
        CpuJobBridge.BulkPushHandle handle = CpuJobBridge.resolve(grid(cpu), huge);

        assertTrue(handle.extract(new Level()));
        handle.commit();
        assertEquals(5, handle.executed());
        // Only 4 runs' worth of ore is taken; the task drops from 10 to 6 and executed() reports
        // 5.
        assertEquals(Long.MAX_VALUE - 4 * unit, cpu.craftingLogic.inventory.list.get(IRON_ORE));
        assertEquals(6, cpu.craftingLogic.job.tasks.get(huge).value);
    }

    @Test
    void diagnosticsClaimOnceUntilActivity() {
        assertTrue(DiagnosticLog.claim("test"));
        // The second claim comes well inside the five-second quiet period, so it is refused.
        assertFalse(DiagnosticLog.claim("test"));
        DiagnosticLog.activity();
        assertTrue(DiagnosticLog.claim("test"));
    }
}
