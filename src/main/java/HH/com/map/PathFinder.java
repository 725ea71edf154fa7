/*
 * Finds a route on a tile grid with A*. findPath seeds the open list with the start, repeatedly
 * expands the open node of lowest f through its four orthogonal neighbours, and buildPath turns
 * the parent chain into PathNode steps. A cell is walkable when it lies inside width by height and
 * its grid value is non-zero. The open and closed lists are fields that are emptied on each call,
 * so calls must not overlap. If the goal is not reached within 500 expansions, the path leads to
 * the explored cell with the lowest heuristic instead.
 */
package HH.com.map;

import java.util.Vector;

public final class PathFinder {
    private Vector closedList = new Vector();
    private int grid[][];
    private Vector openList = new Vector();
    private int targetCol;
    private int targetRow;
    private int width, height;

    public PathFinder(int pGrid[][], int gridWidth, int gridHeight) {
        grid = pGrid;
        width = gridWidth;
        height = gridHeight;
    }

    /**
     * The heuristic is scaled far above the step cost of 10: (dc + dr) * 500 - |dc - dr| * 200.
     * For a target 3 columns and 1 row away, this gives 4 * 500 - 2 * 200 = 1600, so expansion
     * order is driven almost wholly by this value.
     */
    private int H(int row, int col) {
        int diffCol = Math.abs(targetCol - col);
        int diffRow = Math.abs(targetRow - row);

        return ((diffCol + diffRow) * 500) - (Math.abs(diffCol - diffRow) * 200);
    }

    /**
     * Linear scan that returns the first matching index, or -1 if none matches.
     */
    private static int indexOfNode(Vector vector, int pRow, int pCol) {
        for (int i = 0; i < vector.size(); i++) {
            AStarNode node = (AStarNode) vector.elementAt(i);
            if (node.row == pRow && node.col == pCol) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks parent links back from goal, inserting each node at the front, so the result runs from
     * the first step after the start to goal. The parentless start node is left out unless goal is
     * the start itself. Tile cells become pixel coordinates through MapScene.tileWidth and
     * MapScene.tileHeight.
     */
    private static Vector buildPath(AStarNode goal) {
        Vector path = null;
        if (goal != null) {
            path = new Vector();

            PathNode preNode = null;
            do {
                PathNode simpleNode = new PathNode(goal.col * MapScene.tileWidth,
                        goal.row * MapScene.tileHeight, 0);

                if (null != preNode) {
                    // preNode is the next step along the path, so each node's direction records
                    // the move from it to that step. The codes are 1 when the row grows, 0 when it
                    // shrinks, 3 when the column grows, 2 when it shrinks, and 4-7 for the
                    // diagonal combinations.
                    int preRow = preNode.y / MapScene.tileHeight;
                    int preCol = preNode.x / MapScene.tileWidth;
                    if (preRow > simpleNode.y / MapScene.tileHeight
                            && preCol > simpleNode.x / MapScene.tileWidth) {
                        simpleNode.direction = 7;
                    } else if (preRow < simpleNode.y / MapScene.tileHeight
                            && preCol > simpleNode.x / MapScene.tileWidth) {
                        simpleNode.direction = 5;
                    } else if (preRow > simpleNode.y / MapScene.tileHeight
                            && preCol < simpleNode.x / MapScene.tileWidth) {
                        simpleNode.direction = 6;
                    } else if (preRow < simpleNode.y / MapScene.tileHeight
                            && preCol < simpleNode.x / MapScene.tileWidth) {
                        simpleNode.direction = 4;
                    } else if (preRow > simpleNode.y / MapScene.tileHeight) {
                        simpleNode.direction = 1;
                    } else if (preRow < simpleNode.y / MapScene.tileHeight) {
                        simpleNode.direction = 0;
                    } else if (preCol > simpleNode.x / MapScene.tileWidth) {
                        simpleNode.direction = 3;
                    } else if (preCol < simpleNode.x / MapScene.tileWidth) {
                        simpleNode.direction = 2;
                    }
                }
                path.insertElementAt(simpleNode, 0);

                preNode = (PathNode) path.elementAt(0);
                goal = goal.parent;
            } while ((goal != null) && (goal.parent != null));    // current != start

            // The last node has no next step, so it takes the direction of the node before it
            // instead of the value it was created with.
            if (path.size() >= 2) {
                preNode = (PathNode) path.elementAt(path.size() - 2);
                ((PathNode) path.elementAt(path.size() - 1)).direction = preNode.direction;
            }
        }

        return path;
    }

    /**
     * The step cost is a flat 10. Closed cells are ignored, and an open cell is re-parented only
     * when reaching it through currentNode costs strictly less. A new cell is added to the open
     * list with its heuristic.
     */
    private void relaxNeighbor(AStarNode currentNode, int row, int col) {
        int neighborG = currentNode.gScore + 10;

        if (indexOfNode(closedList, row, col) == -1) { // not in closedlist.
            int openListIndex = indexOfNode(openList, row, col);
            if (openListIndex != -1) {  // in openList. check if this successor should be chosen as a better parent in current branch.
                AStarNode node = ((AStarNode) openList.elementAt(openListIndex));
                if (node.gScore > neighborG ) {
                    node.parent = currentNode;
                    node.gScore = neighborG;
                    node.fScore = node.gScore + node.hScore;
                }
            } else {    // not in openList.
                AStarNode baby = new AStarNode(row, col);
                baby.parent = currentNode;
                baby.gScore = neighborG;
                baby.hScore = H(baby.row, baby.col);
                baby.fScore = baby.gScore + baby.hScore;

                openList.addElement(baby);
            }
        }
    }

    private boolean isWalkable(int row, int col) {
        return (col >= 0) && (col < width) && (row >= 0) && (row < height)
                && (grid[row][col] != 0);
    }

    /**
     * Returns PathNode steps in tile-to-pixel coordinates, or null. The start cell itself is not
     * checked for walkability.
     */
    public final Vector findPath(int sRow, int sCol, int goalRow, int goalCol) {
        Vector bestPath = null;
        targetCol = goalCol;
        targetRow = goalRow;

        openList.removeAllElements();
        closedList.removeAllElements();
        AStarNode startNode = new AStarNode(sRow, sCol);
        startNode.gScore = 0;
        startNode.hScore = H(startNode.row, startNode.col);
        startNode.fScore = startNode.gScore + startNode.hScore;
        openList.addElement(startNode);
        int loopN = 0;
        while (loopN < 500) {
            AStarNode lowestF = null;
            int lowestFvalue = 999999999;
            // The strict < keeps the earliest open node when f values tie.
            for (int i = 0; i < openList.size(); i++) {
                AStarNode node = ((AStarNode) openList.elementAt(i));
                if (node.fScore < lowestFvalue) {
                    lowestFvalue = node.fScore;
                    lowestF = node;
                }
            }

            // An empty open list returns null at once, without falling back to the closest
            // explored cell.
            if (null == lowestF) {
                return null;
            } else if (lowestF.row == goalRow && lowestF.col == goalCol) {
                bestPath = buildPath(lowestF);
                break;
            }

            loopN++;
            // 四相邻点
            if (isWalkable(lowestF.row - 1, lowestF.col)) {
                relaxNeighbor(lowestF, lowestF.row - 1, lowestF.col);
            }

            if (isWalkable(lowestF.row, lowestF.col + 1)) {
                relaxNeighbor(lowestF, lowestF.row, lowestF.col + 1);
            }

            if (isWalkable(lowestF.row + 1, lowestF.col)) {
                relaxNeighbor(lowestF, lowestF.row + 1, lowestF.col);
            }

            if (isWalkable(lowestF.row, lowestF.col - 1)) {
                relaxNeighbor(lowestF, lowestF.row, lowestF.col - 1);
            }

            closedList.addElement(lowestF);

            // Removes the expanded node from the open list, so it cannot be picked again.
            for (int i = openList.size() - 1; i >= 0; i--) {
                 AStarNode node = (AStarNode) openList.elementAt(i);
                if (node.row == lowestF.row && node.col == lowestF.col) {
                    openList.removeElementAt(i);
                    break;
                }
            }
        }

        // After 500 expansions without reaching the goal, the closed node with the smallest
        // heuristic becomes the path end; if that is the start, the path holds only the start.
        if (bestPath == null) {
            AStarNode closest = null;
            int shortestDistance = 999999999;
            for (int i = 0; i < closedList.size(); i++) {
                final AStarNode node = ((AStarNode) closedList.elementAt(i));
                if (node.hScore < shortestDistance) {
                    shortestDistance = node.hScore;
                    closest = node;
                }
            }
            if (closest != null) {
                bestPath = buildPath(closest);
            }
        }

        return bestPath;
    }
}
