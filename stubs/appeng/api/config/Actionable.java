// 替身：代替 AE2 的 Actionable，只有本工程用到的 MODULATE（真的执行）。
package appeng.api.config;

public enum Actionable {
    MODULATE
}
