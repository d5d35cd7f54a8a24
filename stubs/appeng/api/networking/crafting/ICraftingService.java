// 替身：代替 AE2 的合成服务，只给出网络上的合成 CPU。
package appeng.api.networking.crafting;

import java.util.Collection;

public interface ICraftingService {

    Collection<ICraftingCPU> getCpus();
}
