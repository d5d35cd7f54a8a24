// 替身：代替 AE2 的 KeyCounter：按 key 累计数量，计数交给 fastutil。
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Iterator;

public class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {

    private final Object2LongOpenHashMap<AEKey> counts = new Object2LongOpenHashMap<>();

    /** 累加；数量归零的 key 移除。 */
    public void add(AEKey key, long amount) {
        // Here a key is dropped once its count reaches zero; AE2's KeyCounter keeps zero entries
        // until removeZeros.
        if (counts.addTo(key, amount) + amount == 0L) counts.removeLong(key);
    }

    public long get(AEKey key) {
        return counts.getLong(key);
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return counts.object2LongEntrySet().iterator();
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
