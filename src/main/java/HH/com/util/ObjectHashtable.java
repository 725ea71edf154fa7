/*
 * Maps object keys to non-null values with chained buckets indexed by key.hashCode(), stamping an
 * entry with GameView.ticks whenever put or get finds or adds it. put grows the bucket array to
 * 2n+1 through rehash once count reaches threshold. keys and the private elements each hand a
 * HashEnumerator the current bucket array, and toString pairs their outputs by position.
 */
package HH.com.util;

import HH.com.main.GameView;

import java.util.Enumeration;

public final class ObjectHashtable {

    private transient HashEntry[] table;
    private transient int count;
    private int threshold;

    public ObjectHashtable() {
        this(11);
    }

    /**
     * A capacity of 0 is raised to 1 so the modulo in each lookup never divides by zero.
     */
    public ObjectHashtable(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        if (capacity == 0) {
            capacity = 1;
        }
        table = new HashEntry[capacity];
        // Integer math floors the threshold: 16 gives 12 and 1 gives 0, so a one-slot table
        // rehashes on its first put.
        threshold = capacity * 75 / 100;
    }

    private synchronized Enumeration elements() {
        return new HashEnumerator(this, table, false);
    }

    private void rehash() {
        int oldSize = table.length;
        HashEntry[] oldTab = table;

        int newSize = oldSize * 2 + 1;
        HashEntry[] newTab = new HashEntry[newSize];

        threshold = newSize * 75 / 100;
        table = newTab;

        int i = oldSize;
        while (i-- > 0) {
            HashEntry oldNode = oldTab[i];
            HashEntry nextNode = null;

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

    public final synchronized Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }

        HashEntry[] tab = table;
        // A null key throws NullPointerException here. The hash is saved in the entry and reused
        // by rehash, so a key's hashCode must not change while it is stored.
        int hash = key.hashCode();
        int index = (0x7fffffff & hash) % tab.length;

        for (HashEntry node = tab[index]; node != null; node = node.next) {
            // The saved hash is compared first, so equals runs only on entries whose full hash
            // matches, not on every entry sharing the bucket.
            if (node.hash == hash && node.key.equals(key)) {
                Object old = node.value;
                node.value = value;
                node.stamp = GameView.ticks;
                return old;
            }
        }

        // Growth happens before the new entry is added: with 11 buckets the ninth distinct key
        // rehashes to 23, and the retried put indexes into the new array.
        if (count >= threshold) {
            rehash();
            return put(key, value);
        }

        HashEntry entry = new HashEntry();
        entry.hash = hash;
        entry.key = key;
        entry.stamp = GameView.ticks;
        entry.value = value;
        entry.next = tab[index];
        tab[index] = entry;
        count++;
        return null;
    }

    /**
     * Reports whether the least recently used entry is older than five ticks;
     * no entry is removed.
     */
    public final synchronized boolean evict(int tick) {
        int size = table.length;
        int found = 0;
        HashEntry oldest = null;

        int i = size;
        while (i-- > 0) {
            for (HashEntry node = table[i]; node != null; node = node.next) {
                // found counts replacements of the running oldest, not entries; if the first node
                // visited already has the smallest stamp, found stays 1 and the result is false.
                if (oldest == null || node.stamp < oldest.stamp) {
                    found++;
                    oldest = node;
                }
            }
        }

        // With tick 100, an oldest stamp of 94 qualifies and 95 does not.
        return found > 1 && oldest.stamp < tick - 5;
    }

    public final synchronized boolean containsKey(Object key) {
        HashEntry[] tab = table;
        int hash = key.hashCode();
        int index = (0x7fffffff & hash) % tab.length;

        for (HashEntry node = tab[index]; node != null; node = node.next) {
            if (node.hash == hash && node.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public final synchronized Object get(Object key) {
        HashEntry[] tab = table;
        int hash = key.hashCode();
        int index = (0x7fffffff & hash) % tab.length;

        for (HashEntry node = tab[index]; node != null; node = node.next) {
            if (node.hash == hash && node.key.equals(key)) {
                node.stamp = GameView.ticks;
                return node.value;
            }
        }
        return null;
    }

    public final synchronized Enumeration keys() {
        return new HashEnumerator(this, table, true);
    }

    public final synchronized Object remove(Object key) {
        HashEntry[] tab = table;
        int hash = key.hashCode();
        int index = (0x7fffffff & hash) % tab.length;

        HashEntry node = tab[index];
        // prev trails node, so a mid-chain match is unlinked through its predecessor, and a head
        // match replaces the bucket slot.
        for (HashEntry prev = null; node != null; prev = node, node = node.next) {
            if (node.hash != hash || !node.key.equals(key)) {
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

    public final synchronized void clear() {
        HashEntry[] tab = table;
        int i = tab.length;
        while (--i >= 0) {
            tab[i] = null;
        }
        count = 0;
    }

    @Override
    public final synchronized String toString() {
        // With count 0, max is -1, so the loop is skipped and the result is {}.
        int max = count - 1;
        StringBuffer buf = new StringBuffer();
        Enumeration keysEnum = keys();
        Enumeration valuesEnum = elements();
        buf.append("{");

        // Both enumerators walk the same array in the same bucket and chain order, so the i-th key
        // lines up with the i-th value.
        for (int i = 0; i <= max; i++) {
            String key = keysEnum.nextElement().toString();
            String value = valuesEnum.nextElement().toString();
            buf.append(key + "=" + value);
            if (i < max) {
                buf.append(", ");
            }
        }
        return buf.append("}").toString();
    }
}
