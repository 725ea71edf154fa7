/*
 * Holds one grid cell for a path search: its row and column, a parent link for walking back along
 * a path, and g, h and f scores that callers assign directly.
 */
package HH.com.map;

import java.util.Vector;

public final class AStarNode {
    public AStarNode parent;
    public int row;
    public int col;
    public int gScore;
    public int hScore;
    public int fScore;
    private Vector children = new Vector();

    public AStarNode(int row, int col) {
        this.col = col;
        this.row = row;
    }

    @Override
    public final String toString() {
        return "AStarNode row=" + this.row + ",col=" + this.col + ",f=" + this.fScore + ",childNum=" + this.children.size();
    }
}
