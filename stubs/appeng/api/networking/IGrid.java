// 替身：代替 AE2 的 IGrid（ME 网络），只给出合成服务。
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;

public interface IGrid {

    ICraftingService getCraftingService();
}
