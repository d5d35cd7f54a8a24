// 替身：代替与 GTO 模组联动的样板解包器。本工程不带 GTO：GTO 一侧不可用，也没有任何样板被包装。
package app.cyveria;

import appeng.api.crafting.IPatternDetails;

public final class PatternUnwrapper {

    private PatternUnwrapper() {
    }

    /** GTO 在时由它接管 CPU；这里 GTO 不在。 */
    public static boolean isAvailable() {
        return false;
    }

    /** 取包装样板里的原样板；没有包装时就是样板本身。 */
    public static IPatternDetails unwrap(IPatternDetails details) {
        return details;
    }
}
