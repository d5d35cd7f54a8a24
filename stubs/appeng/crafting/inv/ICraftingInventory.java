// 替身：代替 AE2 合成 CPU 的仓库接口。
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface ICraftingInventory {

    void insert(AEKey what, long amount, Actionable mode);

    /** @return 实际取出的数量，不超过 amount，也不超过仓里有的 */
    long extract(AEKey what, long amount, Actionable mode);
}
