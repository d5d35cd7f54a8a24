// 替身：代替 AE2 的 GenericStack：一种资源及其数量。
package appeng.api.stacks;

public record GenericStack(AEKey what, long amount) {
}
