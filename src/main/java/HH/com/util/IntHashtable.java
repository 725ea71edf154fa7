/*
 * Maps int keys to non-null values through chained buckets, stamping an entry with GameView.ticks
 * whenever put or get touches it. put grows the table through rehash once count reaches threshold,
 * and evict uses the stamps to drop the least recently touched entry. Every public method except
 * size is synchronized.
 */
package HH.com.util;

import HH.com.main.GameView;

public final class IntHashtable {
    private transient CacheNode[] table;
    private transient int count;
    private int threshold;

    public IntHashtable() {
        table = new CacheNode[11];
        // 8 equals 11 * 75 / 100 in integer math, the same rule rehash applies.
        threshold = 8;
    }

    private synchronized Object removeEntry(int key) {
        CacheNode[] tab = table;
        // Masking off the sign bit keeps the index non-negative; key -5 becomes 2147483643, which
        // lands in bucket 8 of 11.
        int index = (0x7fffffff & key) % tab.length;
        CacheNode node = tab[index];
        // prev trails node, so a match in mid-chain is unlinked through its predecessor, and a
        // match with no predecessor replaces the bucket head.
        for (CacheNode prev = null; node != null; prev = node, node = node.next) {
            if (node.hash != key || node.key != key) {
                continue;
            }
            if (prev != null) {
                prev.next = node.next;
            } else {
                tab[index] = node.next;
            }
            count--;
            return node.value;
        }
        return null;
    }

    private void rehash() {
        int oldSize = table.length;
        CacheNode[] oldTab = table;

        // Size grows as 2n+1: 11 becomes 23 with threshold 17, then 47 with threshold 35.
        int newSize = oldSize * 2 + 1;
        CacheNode[] newTab = new CacheNode[newSize];

        threshold = newSize * 75 / 100;
        table = newTab;

        int i = oldSize;
        while (i-- > 0) {
            CacheNode oldNode = oldTab[i];
            CacheNode nextNode = null;

            // Nodes are reused, not copied, and each is pushed onto the head of its new bucket, so
            // chain order can change.
            while (oldNode != null) {
                nextNode = oldNode.next;
                int index = (oldNode.hash & 0x7fffffff) % newSize;
                oldNode.next = newTab[index];
                newTab[index] = oldNode;
                oldNode = nextNode;
            }
        }
    }

    public final int size() {
        return count;
    }

    public final synchronized Object get(int key) {
        CacheNode[] tab = table;
        int index = (0x7fffffff & key) % tab.length;

        for (CacheNode node = tab[index]; node != null; node = node.next) {
            if (node.hash == key && node.key == key) {
                node.stamp = GameView.ticks;
                return node.value;
            }
        }
        return null;
    }

    public final synchronized Object put(int key, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }

        CacheNode[] tab = table;
        int index = (0x7fffffff & key) % tab.length;

        for (CacheNode node = tab[index]; node != null; node = node.next) {
            if (node.hash == key && node.key == key) {
                Object old = node.value;
                node.value = value;
                node.stamp = GameView.ticks;
                return old;
            }
        }

        // The check runs before inserting, so the ninth new key in an 11-slot table triggers a
        // rehash; the recursive call then indexes into the grown table.
        if (count >= threshold) {
            rehash();
            return put(key, value);
        }

        CacheNode entry = new CacheNode();
        entry.hash = key;
        entry.key = key;
        entry.stamp = GameView.ticks;
        entry.value = value;
        entry.next = tab[index];
        tab[index] = entry;
        count++;
        return null;
    }

    public final synchronized void clear() {
        CacheNode[] tab = table;
        int i = tab.length;
        while (--i >= 0) {
            tab[i] = null;
        }
        count = 0;
    }

    /**
     * Finds the entry with the smallest stamp and removes it only if that stamp is more than five
     * ticks below tick. found counts how often the running oldest was replaced, so when the first
     * node visited is already the oldest, found stays 1 and nothing is removed.
     */
    public final synchronized boolean evict(int tick) {
        int size = table.length;
        int found = 0;
        CacheNode oldest = null;

        int i = size;
        while (i-- > 0) {
            for (CacheNode node = table[i]; node != null; node = node.next) {
                if (oldest == null || node.stamp < oldest.stamp) {
                    found++;
                    oldest = node;
                }
            }
        }

        if (found > 1 && oldest.stamp < tick - 5) {
            removeEntry(oldest.key);
            return true;
        }
        return false;
    }

    @Override
    public final synchronized String toString() {
        return "not support";
    }
}
