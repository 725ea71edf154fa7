package HH.com.util;

import HH.com.main.GameView;
import HH.com.main.ScreenBase;

import HH.com.map.FrameImage;
import HH.com.map.TileFrames;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches sprite, image, bitmap and map resources loaded from the app's assets,
 * evicting the least recently used entries.
 */
public final class ResourceCache {

    /**
     * Binary search over the inclusive range lo..hi. The array must be sorted ascending, as
     * parseIds leaves it. Returns the index of target, or -1 when it is absent.
     */
    private static int binarySearch(int[] array, int target, int lo, int hi) {
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if (array[mid] == target) return mid;
            if (array[mid] < target) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    public static String[] tips;

    private static int[] sptIds;
    private static int[] imgIds;

    // LRU caches
    private static IntHashtable sptMemory = new IntHashtable();
    private static IntHashtable imgMemory = new IntHashtable();
    private static IntHashtable sptCache = new IntHashtable();
    private static IntHashtable imgCache = new IntHashtable();

    private static IntList missingSpts = new IntList((byte) 0);
    private static IntList missingImgs = new IntList((byte) 0);

    /** Cached map data */
    public static ObjectHashtable mapData = new ObjectHashtable(16);

    /** Cached bitmaps: name → Bitmap */
    public static Hashtable bitmaps = new Hashtable();

    public static String pendingName;
    public static byte[] pendingData;

    public static String[] actionNames = {
            "查看", "交谈", "给东西", "加入队伍", "战斗比试", "添加好友", "买东西", "战斗挑战",
            "询问", "购买物品", "卖出物品", "给人", "丢弃", "装备", "进入游戏", "删除人物",
            "使用", "激发", "选择人物"
    };

    /**
     * Picks a tip by the current tick, so the choice cycles as ticks advance. The fixed text is
     * returned until tips is set.
     */
    public static String randomTip() {
        if (tips != null) {
            return tips[GameView.ticks % tips.length];
        }
        return "进入的神秘商店里有很多好东西";
    }

    /**
     * Load or retrieve cached SPT from the caches or the assets; a missing one is requested once.
     */
    public static TileFrames loadSpt(int id) {
        TileFrames spt;
        // Ids of zero or below skip the caches, the asset read and the missing-id request.
        if (id <= 0) {
            spt = null;
        } else {
            // Lookup order is sptMemory (entries read from assets), then sptCache (entries given
            // to cacheSpt). Both get calls refresh the entry's stamp.
            spt = (TileFrames) sptMemory.get(id);
            if (spt == null) {
                spt = (TileFrames) sptCache.get(id);

                if (spt == null) {
                    byte[] data = null;
                    // sptIds must already be filled by loadIndex. Only ids listed in the asset
                    // index are read; any other id goes straight to the request path.
                    if (binarySearch(sptIds, id, 0, sptIds.length - 1) >= 0) {
                        data = AssetLoader.readAsset("r/" + id + ".spt");
                    }
                    if (data != null) {
                        spt = new TileFrames(id, data);
                    } else {
                        spt = null;
                    }

                    if (spt != null) {
                        sptMemory.put(id, spt);
                        // Above 50 entries one eviction is tried. It removes at most one entry and
                        // may remove none, so the size can stay above 50.
                        if (sptMemory.size() > 50) {
                            sptMemory.evict(GameView.ticks);
                        }
                    } else {
                        // Each missing id is sent to GameView.outgoing only once. cacheSpt drops
                        // the id from missingSpts when its data arrives.
                        if (!missingSpts.contains(id) && id > 0) {
                            missingSpts.add(id);
                            GameView.outgoing.addElement("#ch 60 s" + id);
                        }
                        spt = null;
                    }
                }
            }
        }
        return spt;
    }

    /**
     * Load image resource from cache or load from storage and cache it.
     */
    public static FrameImage loadImg(int id) {
        FrameImage img;
        if (id <= 0) {
            img = null;
        } else {
            img = (FrameImage) imgMemory.get(id);
            if (img == null) {
                img = (FrameImage) imgCache.get(id);

                if (img == null) {
                    byte[] data = null;
                    if (binarySearch(imgIds, id, 0, imgIds.length - 1) >= 0) {
                        data = AssetLoader.readAsset("r/" + id + ".img");
                    }
                    if (data != null) {
                        img = new FrameImage(id, data);
                    } else {
                        img = null;
                    }

                    if (img != null) {
                        // Same 50-entry bound as sptMemory.
                        imgMemory.put(id, img);
                        if (imgMemory.size() > 50) {
                            imgMemory.evict(GameView.ticks);
                        }
                    } else {
                        // Same once-only request as for sprites, with an i prefix. cacheImg clears
                        // the mark.
                        if (!missingImgs.contains(id)) {
                            missingImgs.add(id);
                            GameView.outgoing.addElement("#ch 60 i" + id);
                        }
                        img = null;
                    }
                }
            }
        }
        return img;
    }

    /**
     * Return a cached bitmap, loading it on first use.
     */
    public static Bitmap loadBitmap(String name) {
        Bitmap bm = (Bitmap) bitmaps.get(name);
        if (bm == null) {
            bm = AssetLoader.loadBitmap(name);
            bitmaps.put(name, bm);
        }
        return bm;
    }

    /**
     * Stores pendingData under pendingName and sends a #maps command listing the map names.
     * pendingName must be non-null, because it is hashed as a key.
     */
    public static void saveMaps() {
        if (mapData.size() > 8) {
            mapData.evict(GameView.ticks);
        }

        // Names are gathered before the put, so a new name is appended once at the end and does
        // not also come from the enumeration. With keys a, b and a new c the list is "a,b,c". If
        // pendingName already exists, the list ends with a comma.
        StringBuffer names = new StringBuffer();
        for (Enumeration e = mapData.keys(); e.hasMoreElements();) {
            names.append((String) e.nextElement());
            names.append(",");
        }
        if (!mapData.containsKey(pendingName)) {
            names.append(pendingName);
        }

        mapData.put(pendingName, pendingData);

        // The #maps setting defaults to 60, giving e.g. "#maps 60 a,b,c".
        String maxStr = (String) GameView.settings.get("#maps");
        if (maxStr == null) maxStr = "60";
        GameView.handleCommand("#maps " + maxStr + " " + names.toString());
        // The pending pair is consumed by this call.
        pendingName = null;
        pendingData = null;
    }

    /**
     * Data handed in goes to the second tier, where one eviction is tried above 20 entries.
     * Removing the id from missingSpts lets a later miss request it again.
     */
    public static void cacheSpt(int id, byte[] data) {
        TileFrames spt = new TileFrames(id, data);
        missingSpts.remove(id);
        sptCache.put(id, spt);
        if (sptCache.size() > 20) {
            sptCache.evict(GameView.ticks);
        }
    }

    /**
     * Same as cacheSpt, with one eviction tried above 40 entries.
     */
    public static void cacheImg(int id, byte[] data) {
        FrameImage img = new FrameImage(id, data);
        missingImgs.remove(id);
        imgCache.put(id, img);
        if (imgCache.size() > 40) {
            imgCache.evict(GameView.ticks);
        }
    }

    /**
     * Quick sort implementation for int array portion.
     */
    private static void sortInts(int[] arr, int lo, int hi) {
        // In-place quicksort of arr[lo..hi], inclusive. The pivot is the value first at lo. While
        // pivotAtLow is 1 it sits at i and last walks down; each swap moves it to the other end and
        // flips which index walks. When i meets last, the pivot is in its sorted slot. The left
        // side is sorted by recursion and the right side by the next loop pass. Equal values are
        // never swapped. Example: [3,1,2] swaps to [2,1,3], i walks to 2, then [2,1] sorts to
        // [1,2].
        while (lo < hi) {
            int pivotAtLow = 1;
            int last = hi;
            int i = lo;
            while (i != last) {
                if (arr[i] > arr[last]) {
                    int tmp = arr[i];
                    arr[i] = arr[last];
                    arr[last] = tmp;
                    pivotAtLow = pivotAtLow != 0 ? 0 : 1;
                }
                if (pivotAtLow != 0) {
                    last--;
                } else {
                    i++;
                }
            }
            sortInts(arr, lo, i - 1);
            lo = i + 1;
        }
    }

    /**
     * A name that is not an int makes parseInt throw NumberFormatException, which loadIndex does
     * not catch. The result is sorted so binarySearch can use it.
     */
    private static int[] parseIds(List namesList) {
        int[] ids = new int[namesList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt((String) namesList.get(i));
        }
        sortInts(ids, 0, ids.length - 1);
        return ids;
    }

    /**
     * Load resource index from asset directory, categorizing SPT vs other resources.
     */
    public static void loadIndex() {
        try {
            List sptEntries = new ArrayList();
            List imgEntries = new ArrayList();

            // Asset names in r are split at the dot. An spt extension goes to sptIds and any other
            // extension to imgIds. On IOException the id arrays keep their previous values.
            String[] names = GameView.instance.getResources().getAssets().list("r");
            for (int i = 0; i < names.length; i++) {
                String[] parts = Tokenizer.split(names[i], ".");
                if ("spt".equals(parts[1])) {
                    sptEntries.add(parts[0]);
                } else {
                    imgEntries.add(parts[0]);
                }
            }

            sptIds = parseIds(sptEntries);
            imgIds = parseIds(imgEntries);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear the screens and all resource caches.
     */
    public static void clearAll() {
        // bitmaps and the missing-id lists are left as they are.
        ScreenBase.clearScreens();
        sptMemory.clear();
        imgMemory.clear();
        sptCache.clear();
        imgCache.clear();
        mapData.clear();
    }
}
