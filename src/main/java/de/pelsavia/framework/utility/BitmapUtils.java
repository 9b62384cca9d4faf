package de.pelsavia.framework.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/*
    Ermöglicht die Manipulation von gegebenen Bitmaps
 */
public class BitmapUtils extends BasicClass {


    public Bitmap getBitmapFromResource(Resources resources, int drawable) {
        // Resource ids of zero or below are treated as missing and give null without decoding.
        if (resources == null || drawable <= 0) {
            return null;
        } else {
            return BitmapFactory.decodeResource(resources, drawable, getOptions());
        }
    }


    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable bitmaps are required so that makeOverlay can wrap them in a Canvas, which
        // rejects immutable bitmaps.
        options.inMutable = true;
        return options;
    }


    /*
    Skaliert die Bitmap auf die übergebene Breite unter Beibehalt des Seitenverhältnisses
     */
    public Bitmap scaleBitmapByWidth(Bitmap source, int desiredWidth) {
        if (source == null) {
            return null;
        } else {
            // The height follows the width ratio and is truncated. A 400x300 source scaled to
            // width 200 gives ratio 0.5 and height 150.
            float ratio = (float) desiredWidth / source.getWidth();
            int height = (int) (source.getHeight() * ratio);
            return Bitmap.createScaledBitmap(source, desiredWidth, height, true);
        }
    }


    /*
    Skaliert die Bitmap auf die übergebene Höhe unter Beibehalt des Seitenverhältnisses
     */
    public Bitmap scaleBitmapByHeight(Bitmap source, int desiredHeight) {
        if (source == null) {
            return null;
        } else {
            // A 400x300 source scaled to height 100 gives ratio 0.333 and width 133 after
            // truncation.
            float ratio = (float) desiredHeight / source.getHeight();
            int width = (int) (source.getWidth() * ratio);
            return Bitmap.createScaledBitmap(source, width, desiredHeight, true);
        }
    }


    /*
    Gibt der Bitmap die Größe width x height, ungeachtet des Seitenverhältnisses des Bildes
     */
    public Bitmap setMeasure(Bitmap source, int width, int height) {
        if (source == null) {
            return null;
        } else {
            return Bitmap.createScaledBitmap(source, width, height, true);
        }
    }


    /*
    Liefert den oberen Teil der Bitmap in der übergebenen Höhe (in Prozent)
    */
    public Bitmap getPartOfBitmap(Bitmap source, int percentage) {
        if (source == null) {
            return null;
        } else {
            // Values of 100 or more keep the full height. A value of 50 on a 300-pixel-high bitmap
            // keeps the top 150 rows.
            float part = percentage < 100 ? (float) percentage / 100 : 1.0f;
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), (int) (source.getHeight() * part));
        }
    }


    /*
           Diese Methode zeichnet die Bitmap overlay auf die Bitmap bmp an einer bestimmten
           relativen Koordinate in x (marginLeft) und y (marginTop)
        */
    public void makeOverlay(Bitmap bmp, Bitmap overlay, int marginLeft, int marginTop) {
        // bmp must be mutable, for example from getBitmapFromResource. The overlay's top-left
        // corner lands at (marginLeft, marginTop) in pixels.
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(overlay, marginLeft, marginTop, paint);
    }


    /*
    Ermittelt das Seitenverhältnis der übergebenen Bitmap
     */
    public float getAspectRatio(Bitmap bmp) {
        // Null or zero-height bitmaps give 0 instead of dividing by zero. A 1920x1080 bitmap gives
        // about 1.78.
        if (bmp == null || bmp.getHeight() == 0) {
            return 0;
        }

        return (float) (bmp.getWidth()) / (float) (bmp.getHeight());
    }


    /*
    Erzeugt ein Bitmap-Objekt aus einer gegebenen Bilddatei
     */
    public Bitmap getBitmapFromDisk(String pathToFile) {
        if (pathToFile == null || pathToFile.isEmpty()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and drops alpha, and dithering softens the reduced
        // colour depth. decodeFile returns null for unreadable files.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeFile(pathToFile, options);
        return bitmap;
    }

}
