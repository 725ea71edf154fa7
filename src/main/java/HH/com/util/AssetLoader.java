package HH.com.util;

import HH.com.main.GameView;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility for reading game assets: masked data, resource files, bitmaps, etc.
 */
public final class AssetLoader {

    /**
     * Read a signed short (little-endian) from a byte array at the given offset.
     */
    public static int readShort(byte[] data, int offset) {
        // Low byte comes first. Bytes 0x34, 0x12 give 0x1234 = 4660. Bytes 0xFE, 0xFF give 65534,
        // which becomes -2.
        int val = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        if (val > 32767) {
            val = -(65536 - val);
        }
        return val;
    }

    /**
     * Apply XOR mask across a byte array with prev-byte chaining.
     * Iterates backward, each byte XOR'd with the next lower byte,
     * then the first byte XOR'd with the key byte.
     */
    public static void applyMask(byte[] data, byte mask) {
        // Walking backward means each byte is XORed with the still-unchanged byte before it. This
        // undoes unmask when the same seed is used: [5, 6] with mask 2 becomes [7, 3], and unmask
        // of [7, 3] (length 2) returns [5, 6].
        for (int i = data.length - 1; i > 0; i--) {
            data[i] ^= data[i - 1];
        }
        // An empty array is left unchanged.
        if (data.length > 0) {
            data[0] ^= mask;
        }
    }

    /**
     * Read all bytes from an InputStream.
     */
    public static byte[] readAll(InputStream in) {
        // Any exception during reading or closing yields null.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int n = in.read(buf, 0, buf.length);
                if (n == -1) {
                    break;
                }
                out.write(buf, 0, n);
            }
            byte[] result = out.toByteArray();
            out.close();
            in.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read an asset file from the APK.
     */
    public static byte[] readAsset(String path) {
        byte[] data = null;
        try {
            AssetManager assetMgr = GameView.instance.getResources().getAssets();
            // A missing asset raises IOException, which is printed and leaves the result null.
            // loadSpt and loadImg treat null as not found.
            InputStream stream = assetMgr.open(path);
            data = readAll(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Forward-unmask a byte array: XOR each byte with the previously
     * transformed byte, seeded with (length & 0xff).
     */
    public static byte[] unmask(byte[] data) {
        // The seed is the length's low byte, so a 300-byte array gives 44. Each output byte
        // becomes the key for the next one.
        byte key = (byte) (data.length & 0xff);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (key ^ data[i]);
            key = data[i];
        }
        return data;
    }

    /**
     * Read a masked text asset and decode to UTF-8 string.
     */
    public static String readText(String path) {
        byte[] data = readAsset(path);
        // Same seed rule as unmask, e.g. 44 for a 300-byte file.
        byte mask = (byte) (data.length & 0xff);
        applyMask(data, mask);
        String result = null;
        try {
            result = new String(data, "UTF-8");
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Load a masked bitmap from the zsys/ asset directory.
     */
    public static Bitmap loadBitmap(String name) {
        Bitmap bmp = null;
        // Any failure, including a missing file, is printed and null is returned.
        try {
            AssetManager assetMgr = GameView.instance.getResources().getAssets();
            InputStream stream = assetMgr.open("zsys/" + name + ".dat");

            GameView.instance.getResources().getAssets().list("");

            byte[] data = readAll(stream);
            // The mask seed is the data length's low byte, as in readText.
            applyMask(data, (byte) (data.length & 0xff));
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

}
