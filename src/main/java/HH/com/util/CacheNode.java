package HH.com.util;

/**
 * Int-keyed chain node of IntHashtable; stamp is GameView.ticks at the last put or get.
 */
final class CacheNode {
    int hash;
    int key;
    int stamp;
    Object value;
    CacheNode next;
}
