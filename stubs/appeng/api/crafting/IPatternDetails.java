// 替身：代替 AE2 的 IPatternDetails：样板的输入与产物。
package appeng.api.crafting;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IPatternDetails {

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    /** 一格输入：可选的几种资源，每次推送要 multiplier 份。 */
    interface IInput {

        GenericStack[] getPossibleInputs();

        long getMultiplier();

        /** 用掉 template 后剩下的东西（如空桶），没有则 null。 */
        @Nullable
        AEKey getRemainingKey(AEKey template);
    }
}
