package app.cyveria;

import appeng.api.stacks.AEKey;

/**
 * 资源的身份：按资源汇总数量时用作 Map 的键。
 */
public final class KeyIdentity {

    private KeyIdentity() {
    }

    /** 相等的 key 给出相等的身份；AEKey 本身按资源判等，直接用它。 */
    public static Object id(AEKey key) {
        return key;
    }
}
