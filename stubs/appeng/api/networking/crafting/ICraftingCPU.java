// 替身：代替 AE2 的 ICraftingCPU；本工程只按字段名反射读取实现类，不调它的方法。
package appeng.api.networking.crafting;

public interface ICraftingCPU {
}
