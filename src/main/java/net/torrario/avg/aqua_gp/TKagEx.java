/*
 * Builds and holds per-character layout data for an Avg context, then composes character bitmaps
 * from it. On construction it loads three data sets through avg.tstorage: a ChrInfo for every
 * infotable key (part rectangles read from a tab-separated text file, scaled by the canvas scale),
 * plus the charlevel.csv and charinit.csv tables grouped by their first column. getImage then
 * looks up a ChrInfo by name and face and draws two part images onto a blank canvas of that
 * character's size. The shared avg field must be set before any inner class is constructed, since
 * every inner constructor reads from it.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// KAG拡張クラス
public class TKagEx {

    /**
     * Keys in the form "NN_F", where NN is a two-digit character number and F a face index. The
     * constructor turns each key into one chrInfo entry, and ChrInfo uses the same key as its file
     * stem.
     */
    private static final String infotable[] = {
            "00_" + 0,
            "00_" + 1,
            "01_" + 0,
            "01_" + 1,
            "01_" + 2,
            "02_" + 0,
            "02_" + 1,
            "02_" + 2,
            "02_" + 3,
            "02_" + 4,
            "03_" + 0,
            "03_" + 1,
            "03_" + 2,
            "04_" + 0,
            "04_" + 1,
            "04_" + 2,
            "05_" + 0,
            "05_" + 1,
            "06_" + 0,
            "06_" + 1,
            "06_" + 2,
            "06_" + 3,
            "07_" + 0,
            "07_" + 1,
            "07_" + 2,
            "08_" + 0,
            "08_" + 1,
            "09_" + 0,
            "09_" + 1,
            "09_" + 2,
            "09_" + 3,
            "10_" + 0,
            "10_" + 1,
            "10_" + 2,
            "10_" + 3,
            "10_" + 4,
            "10_" + 5,
            "11_" + 0,
            "11_" + 1,
            "11_" + 2,
            "11_" + 3,
            "12_" + 0,
            "12_" + 1,
            "12_" + 2,
    };

    public static final float leveloffset[] = { 0.375f, 0.5625f, 0.45f, 9f };
    public static final float imgscale[] = { 0.375f, 0.5625f, 0.75f, 1.0f };
    private Avg avg;
    public CharInit charInit;
    public CharLevel charLevel;
    /**
     * Keyed by infotable entries, so getImage can only resolve a name and face pair that appears
     * in that table.
     */
    public Map<String, ChrInfo> chrInfo;

    // コンストラクタ
    public TKagEx(Context context) {
        // Must run first: CharLevel, CharInit and ChrInfo are inner classes whose constructors
        // read avg.tstorage and avg.tScreenStatus. The cast also requires the context to be an
        // Avg.
        avg = (Avg) context;
        chrInfo = new HashMap<String, ChrInfo>();
        charLevel = new CharLevel();
        charInit = new CharInit();
        // Each ChrInfo loads its own text file here, so construction cost grows with the table
        // length.
        for (int i = 0; i <infotable.length ; i++) {
            chrInfo.put(infotable[i], new ChrInfo(infotable[i]));
        }
    }

    /**
     * Expects "name,face,statusA,statusB", for example "00,0,A,B", which resolves to the key
     * "00_0". The result is a bitmap of the character's full width and height with part A and then
     * part B drawn at their scaled offsets, or null when no bitmap can be allocated.
     */
    public Bitmap getImage(String chrinfo) {
        String info[] = chrinfo.split(",");
        String name = info[0];
        String face = info[1];
        // Null when name_face is not an infotable key; the width read below then fails.
        ChrInfo chrinfo2 = chrInfo.get(name+"_"+face);
        ChrInfo.Status status;
        ChrInfo.Status status2;
        Bitmap image;
        Bitmap image2 = null;
        Bitmap bitmap = null;
        Canvas canvas;
        try {
            bitmap = Bitmap.createBitmap(chrinfo2.width, chrinfo2.height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } catch(OutOfMemoryError e) {
            // On the first allocation failure, it asks for a collection and retries at ARGB_4444,
            // which uses half the bytes per pixel.
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(chrinfo2.width, chrinfo2.height, Bitmap.Config.ARGB_4444);
                canvas = new Canvas(bitmap);
            } catch(OutOfMemoryError e2) {
                return null;
            }
        }
        // Both status names must exist in the loaded file, because a null Status makes the .n
        // access throw.
        status = chrinfo2.getStatus(info[2]);
        image = avg.tstorage.loadImage(chrinfo2.getFilename(name, face, status.n), false);
        if(image != null) {
            status2 = chrinfo2.getStatus(info[3]);
            image2 = avg.tstorage.loadImage(chrinfo2.getFilename(name, face, status2.n), false);
            // Parts are drawn only when both images loaded, so a missing file yields a blank,
            // transparent bitmap of the right size rather than a half-drawn character.
            if(image2 != null) {
                canvas.drawBitmap(image, status.x, status.y, null);
                canvas.drawBitmap(image2, status2.x, status2.y, null);
            }
        }
        // The part bitmaps are only needed for drawing, so they are recycled here and only the
        // composed bitmap is returned.
        if(image != null) image.recycle();
        if(image2 != null) image2.recycle();
        return bitmap;
    }

    /**
     * Layout for one character and face, parsed from "chr" + key + ".txt" (for example
     * chr00_0.txt).
     */
    public class ChrInfo {
        public class Status {
            int x;
            int y;
            int w;
            int h;
            int n;
            public Status(int x, int y, int w, int h, int n) {
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.n = n;
            }
        }
        /**
         * Part rectangles by status name, in canvas pixels; a repeated name keeps the last row
         * read.
         */
        public Map<String, Status> status = new HashMap<String, Status>();
        public int facex;
        public int facey;

        public int width;
        public int height;
        public Status getStatus(String string) {
            return status.get(string);
        }
        /**
         * For example, name "00", face "1" and n 3 give "chr/chr00_1_3.img".
         */
        public String getFilename(String name, String face, int n) {
            return "chr/chr" + name + "_" + face + "_" + n + ".img";
        }
        public ChrInfo(String path) {
            final byte TAB = 9;
            final byte ZERO = 48;
            int x;
            int y; 
            int w;
            int h;
            int n;
            List<String> list;
            String statusname;

            float scale = avg.tScreenStatus.canvasScale;
            list = avg.tstorage.loadText("chr"+path+".txt");
            if(list != null) {
                String line;
                char tab;
                String[] info;
                // Every line must be non-empty, because charAt(0) is read before any other check.
                for (int i = 0; i < list.size(); i++) {
                    line = list.get(i);
                    tab = line.charAt(0);
                    // Rows that begin with the digit '0' are part rows: field 1 is the name,
                    // fields 2 to 5 are x, y, w and h, and field 9 is the image number.
                    if (tab == ZERO) {
                        info = line.split("\t");
                        statusname = info[1];
                        // Coordinates are scaled and then truncated; with canvasScale 0.5, a
                        // stored x of 301 becomes 150.
                        x = (int)(Integer.parseInt(info[2]) * scale);
                        y = (int)(Integer.parseInt(info[3]) * scale);
                        w = (int)(Integer.parseInt(info[4]) * scale);
                        h = (int)(Integer.parseInt(info[5]) * scale);
                        n = Integer.parseInt(info[9]);
                        // This row holds no image. It sets the face origin instead of adding a
                        // Status entry.
                        if ("顔原点".equals(statusname)) {
                            facex = x;
                            facey = y;
                        } else {
                            status.put(statusname, new Status(x, y, w, h, n));
                        }
                    }
                    // A row that starts with a tab sets the canvas size from fields 4 and 5,
                    // scaled the same way. If several such rows appear, the last one wins.
                    if (tab == TAB) {
                        info = line.split("\t");
                        width  = (int)(Integer.parseInt(info[4]) * scale);
                        height = (int)(Integer.parseInt(info[5]) * scale);
                    }
                }
            }
        }
    }

    /**
     * Parses charlevel.csv into four points per row, grouped under the trimmed first column.
     */
    public class CharLevel {
        Map<String, List<TPoint[]>> charLevel;
        public CharLevel() {
            charLevel = new HashMap<String, List<TPoint[]>>();
            String line;
            String[] info;
            char comment;
            List<String> list = avg.tstorage.loadText("charlevel.csv");
            List<TPoint[]> char_;
            if(list != null) {
                // Rows starting with '#' are skipped. Field 1 is never read, and fields 2 to 9 are
                // parsed in pairs as (x, y).
                for (int i = 0; i < list.size(); i++) {
                    line = list.get(i);
                    comment = line.charAt(0);
                    if (comment != '#') {
                        info = line.split(",");
                        TPoint[] level = {
                                new TPoint(Integer.parseInt(info[2].trim()), Integer.parseInt(info[3].trim())),
                                new TPoint(Integer.parseInt(info[4].trim()), Integer.parseInt(info[5].trim())),
                                new TPoint(Integer.parseInt(info[6].trim()), Integer.parseInt(info[7].trim())),
                                new TPoint(Integer.parseInt(info[8].trim()), Integer.parseInt(info[9].trim())),
                        };
                        // Rows for the same key are appended to one list in file order, so a row's
                        // list index depends on how many earlier rows share its key.
                        if (charLevel.containsKey(info[0].trim())) {
                            char_ = charLevel.get(info[0].trim());
                        } else {
                            char_ = new ArrayList<TPoint[]>();
                            charLevel.put(info[0].trim(), char_);
                        }
                        char_.add(level);
                    }
                }
            }
        }
    }

    /**
     * Parses charinit.csv into Params rows, grouped by the trimmed first column in file order.
     */
    public class CharInit {
        Map<String, List<Params>> charInit;
        public CharInit() {
            charInit = new HashMap<String, List<Params>>();
            String line;
            String[] info;
            char comment;
            List<String> list = avg.tstorage.loadText("charinit.csv");
            List<Params> char_;
            if(list != null) {
                for (int i = 0; i < list.size(); i++) {
                    line = list.get(i);
                    comment = line.charAt(0);
                    if (comment != '#') {
                        info = line.split(",");
                        // Fields 2 to 6 must be integers, with optional spaces around them; field
                        // 1 is ignored, just as it is in CharLevel.
                        int xoffset = Integer.parseInt(info[2].trim());
                        int yoffset = Integer.parseInt(info[3].trim());
                        int facezoom = Integer.parseInt(info[4].trim());
                        int facexoff = Integer.parseInt(info[5].trim());
                        int faceyoff = Integer.parseInt(info[6].trim());
                        Params param = new Params(xoffset, yoffset, facezoom, facexoff, faceyoff);
                        if (charInit.containsKey(info[0].trim())) {
                            char_ = charInit.get(info[0].trim());
                        } else {
                            char_ = new ArrayList<Params>();
                            charInit.put(info[0].trim(), char_);
                        }
                        char_.add(param);
                    }
                }
            }
        }

        /**
         * emorev is not in the constructor, so it stays 0 unless it is set elsewhere.
         */
        class Params {
            int xoffset;
            int yoffset;
            int facezoom;
            int facexoff;
            int faceyoff;
            int emorev;

            public Params(int xoffset, int yoffset, int facezoom, int facexoff, int faceyoff) {
                this.xoffset = xoffset;
                this.yoffset = yoffset;
                this.facezoom = facezoom;
                this.facexoff = facexoff;
                this.faceyoff = faceyoff;
            }
        }
    }

}
