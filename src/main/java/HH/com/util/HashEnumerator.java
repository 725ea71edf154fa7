/*
 * Yields every key or every value of an ObjectHashtable bucket array, from the last bucket down to
 * bucket 0 and head to tail along each chain. hasMoreElements parks current on the next chain
 * head, and nextElement returns current and moves to its successor.
 */
package HH.com.util;

import java.util.Enumeration;

final class HashEnumerator implements Enumeration {

    private ObjectHashtable owner;
    private HashEntry[] buckets;
    private int index;
    private HashEntry current;
    private boolean useKeys;

    HashEnumerator(ObjectHashtable owner, HashEntry[] buckets, boolean useKeys) {
        this.owner = owner;
        this.buckets = buckets;
        this.useKeys = useKeys;
        this.index = buckets.length;
    }

    @Override
    public final boolean hasMoreElements() {
        if (current == null) {
            do {
                // index starts at buckets.length, so each slot from length-1 to 0 is read once;
                // after that it stays negative and every later call returns false.
                if (index-- <= 0) {
                    return false;
                }
            } while ((current = buckets[index]) == null);
            return true;
        }
        return true;
    }

    @Override
    public final Object nextElement() {
        if (current == null) {
            while (index-- > 0 && (current = buckets[index]) == null) {
            }
        }

        Object result = null;
        if (current != null) {
            HashEntry entry = current;
            current = entry.next;
            result = useKeys ? entry.key : entry.value;
        }
        return result;
    }
}
