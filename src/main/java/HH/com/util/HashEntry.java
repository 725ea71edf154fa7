package HH.com.util;

/**
 * Chain node; stamp is GameView.ticks at the last put or get.
 */
final class HashEntry {
    int hash;
    int stamp;
    Object key;
    Object value;
    HashEntry next;
}
