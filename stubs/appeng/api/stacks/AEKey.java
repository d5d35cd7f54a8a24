// 替身：代替 AE2 的 AEKey。同一资源（名字与种类都同）的两个 key 相等，可作 Map 的键。
package appeng.api.stacks;

public record AEKey(String id, AEKeyType type) {

    public AEKeyType getType() {
        return type;
    }

    @Override
    public String toString() {
        return id;
    }
}
