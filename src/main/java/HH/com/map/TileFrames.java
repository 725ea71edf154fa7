/*
 * Holds an animated sprite decoded from a byte array: a table of cells, each a list of image parts
 * with offsets, and frame sequences that list cell indexes. The constructor decodes the bytes
 * once; draw picks the cell for the current tick from one sequence and draws its parts, resolving
 * low image numbers through the caller's id array.
 */
package HH.com.map;

import HH.com.util.AssetLoader;
import HH.com.util.ResourceCache;

import android.graphics.Canvas;

public final class TileFrames {
    private int id;
    public int originX;
    public int originY;
    // Five ints per part: image, module, x offset, y offset, flags.
    private int[][] cells;
    public int[][] frameSequences;

    /**
     * Byte 0 is not read; shorts at 1 and 3 give the origin, byte 5 the cell count, then each cell
     * has a part count and eight bytes per part (short image, byte module, short x, short y, byte
     * flags), then a sequence count and per sequence a length byte and that many cell indexes.
     */
    public TileFrames(int id, byte[] data) {
        this.id = id;
        this.originX = AssetLoader.readShort(data, 1);
        this.originY = AssetLoader.readShort(data, 3);
        this.cells = new int[data[5] & 255][];
        int pos = 6;

        int index;
        int cell;
        int offset;
        for(index = 0; index < this.cells.length; ++index) {
            byte count = data[pos++];
            this.cells[index] = new int[count * 5];
            cell = 0;

            for(offset = 0; offset < count * 8; offset += 8) {
                this.cells[index][cell] = AssetLoader.readShort(data, pos + offset);
                this.cells[index][cell + 1] = data[pos + offset + 2] & 255;
                this.cells[index][cell + 2] = AssetLoader.readShort(data, pos + offset + 3);
                this.cells[index][cell + 3] = AssetLoader.readShort(data, pos + offset + 5);
                this.cells[index][cell + 4] = data[pos + offset + 7] & 255;
                cell += 5;
            }

            pos += count * 8;
        }

        this.frameSequences = new int[data[pos]][];
        ++pos;

        for(index = 0; index < this.frameSequences.length; ++index) {
            int length = data[pos] & 255;

            ++pos;
            this.frameSequences[index] = new int[length];

            for(offset = 0; offset < length; ++offset) {
                this.frameSequences[index][offset] = data[offset + pos] & 255;
            }

            pos += length;
        }
    }

    public final void draw(Canvas canvas, int[] imageIds, int x, int y, int sequence, int tick) {
        // Tick modulo the sequence length picks the frame, e.g. tick 10 in a 4-entry sequence
        // picks entry 2; a bad or empty sequence draws nothing.
        if(sequence < this.frameSequences.length && sequence >= 0 && this.frameSequences[sequence].length > 0 && tick % this.frameSequences[sequence].length < this.frameSequences[sequence].length) {
            int frame = this.frameSequences[sequence][tick % this.frameSequences[sequence].length];
            FrameImage image = null;

            for(int part = 0; part < this.cells[frame].length; part += 5) {
                int imageId = this.cells[frame][part];
                int partX = this.cells[frame][part + 2] + x;
                // X offsets add and Y offsets subtract, so a positive y offset moves a part up.
                int partY = y - this.cells[frame][part + 3];
                // Ids of 100 and above are direct image ids, lower ones index into imageIds.
                if(imageId >= 100) {
                    image = ResourceCache.loadImg(imageId);
                } else if(imageIds != null) {
                    image = ResourceCache.loadImg(imageIds[imageId]);
                }

                if(image != null) {
                    image.drawModule(canvas, partX, partY, this.cells[frame][part + 1], this.cells[frame][part + 4], tick, 20);
                    // Clearing image stops a later part whose image fails to load from redrawing
                    // this part's image.
                    image = null;
                }
            }

        }
    }
}
