// 替身：代替 AE2 的 AEKeyType（物品、流体等资源种类），按名字判等。
package appeng.api.stacks;

public record AEKeyType(String id) {
}
