// 替身：代替 AE2 的 ListCraftingInventory：按 key 记着真实数量的仓库。
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public class ListCraftingInventory implements ICraftingInventory {

    public final KeyCounter list = new KeyCounter();

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        list.add(what, amount);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        // mode is ignored; AE2's version changes the list only under MODULATE.
        long taken = Math.max(0L, Math.min(amount, list.get(what)));
        list.add(what, -taken);
        return taken;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
