// 替身：代替 AE2 的原生合成 CPU。只有桥按名字反射读取的字段：
// craftingLogic 上的 usedOps、job、inventory，job 上的 tasks、waitingFor、timeTracker。
package appeng.me.cluster.implementations;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEKeyType;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CraftingCPUCluster implements ICraftingCPU {

    /**
     * Public here so callers can read it directly; in AE2 this field is private, so outside code
     * reaches it only through reflection.
     */
    public final CraftingLogic craftingLogic = new CraftingLogic();

    /** CPU 的执行逻辑：本 tick 用掉的操作数、在跑的 job（没有则 null）与 CPU 仓。 */
    public static class CraftingLogic {
        public final int[] usedOps = new int[3];
        public CraftingJob job;
        public final ListCraftingInventory inventory = new ListCraftingInventory();
    }

    /** 在跑的合成 job：每份样板的剩余次数、等着收回的产物与计时。 */
    public static class CraftingJob {
        public final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
        public final ListCraftingInventory waitingFor = new ListCraftingInventory();
        public final TimeTracker timeTracker = new TimeTracker();
    }

    public static class TaskProgress {
        public long value;

        public TaskProgress(long value) {
            this.value = value;
        }
    }

    /** 记下每种资源要等的产物总量。 */
    public static class TimeTracker {
        public final Map<AEKeyType, Long> maxItems = new HashMap<>();

        public void addMaxItems(long itemDiff, AEKeyType type) {
            maxItems.merge(type, itemDiff, Long::sum);
        }
    }
}
