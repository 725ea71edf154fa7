/*
 * Decodes one image resource and draws rectangular regions of it. The byte array holds a flags
 * byte, a module-count byte, four shorts per module, and then the encoded image, which
 * BitmapFactory decodes into bitmap. drawModule looks up a module's rectangle, choosing a frame by
 * tick count for animated modules, and passes the rectangle with the transform and anchor to
 * TextRenderer.drawRegion.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.util.AssetLoader;
import HH.com.util.TextRenderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class FrameImage {
    public int imageId;
    public Bitmap bitmap;
    private byte flags;
    private short moduleCount;
    int[] moduleRects;//每个模型的4个16位整数

    public FrameImage(int id, byte[] data) {
        bitmap = null;
        this.imageId = id;
        this.flags = data[0];
        this.moduleCount = ((short) (data[1] & 0xFF));
        this.moduleRects = new int[this.moduleCount * 4];

        for (int i = 0; i < this.moduleRects.length; i++) {
            this.moduleRects[i] = AssetLoader.readShort(data,
                    2 + i * 2);
        }

        // The image bytes start after the 2 header bytes and 8 bytes per module, which is offset
        // 26 for three modules.
        int i = 2 + this.moduleCount * 8;
        this.bitmap = BitmapFactory.decodeByteArray(
                data, i, data.length - i);
    }

    /**
     * 由指定的模型索引值绘制图像。 参数: g 画图设备, x, y 绘制点x,y坐标,
     * imgModuleIndex 模型索引, transform 帧绘制控制符, ticks 用于换帧的计数,
     * anchor 传给绘制方法的最后一个参数
     */
    public final void drawModule(Canvas g, int x, int y,
                                 int imgModuleIndex, int transform, int ticks, int anchor) {
        int j = imgModuleIndex * 4;
        if (j >= this.moduleRects.length) {
            GameView.logMessage("Error: imgID " + this.imageId
                    + " moduleNumber " + this.moduleRects.length / 4 + " use "
                    + j);
            return;
        }
        // 如果rect[3]为0，则rect[0]是起始模型，rect[1]是帧数，rect[2]是换帧数
        if (this.moduleRects[(j + 3)] == 0) {
            int k = this.moduleRects[(j + 1)];// 帧数
            int m = this.moduleRects[(j + 2)];// 换帧数

            // With start module 5, 3 frames, 4 ticks per frame and ticks 10, the result is 5 +
            // 10/4 % 3 = 7, so entries 28..31 are drawn. A frame-switch value of 0 throws
            // ArithmeticException.
            j = 4 * (this.moduleRects[j] + ticks / m % k);
        }
        TextRenderer.drawRegion(g, this.bitmap,
                this.moduleRects[j], this.moduleRects[(j + 1)],
                this.moduleRects[(j + 2)], moduleRects[j + 3],
                transform, x, y, anchor);
    }
}
