package HH.com.map;

/**
 * A walk step in pixel coordinates; direction is 0..7 as set by PathFinder.buildPath.
 */
public final class PathNode {
    public int x;
    public int y;
    public int direction;

    public PathNode(int x, int y, int direction) {
        this.x = x;
        this.y = y;
        this.direction = direction;
    }
}
