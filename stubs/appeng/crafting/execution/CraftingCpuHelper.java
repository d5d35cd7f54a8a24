// 替身：代替 AE2 的 CraftingCpuHelper，只有把样板输入放回仓库这一步。
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

public final class CraftingCpuHelper {

    private CraftingCpuHelper() {
    }

    /** 把每个计数器里的数量都插回仓库；还没填的格（null）没有东西可放。 */
    public static void reinjectPatternInputs(ICraftingInventory inventory, KeyCounter[] inputHolder) {
        for (KeyCounter counter : inputHolder) {
            if (counter == null) continue;
            for (var entry : counter) inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
        }
    }
}
