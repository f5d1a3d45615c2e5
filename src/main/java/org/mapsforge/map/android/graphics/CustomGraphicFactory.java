/*
 * Adapts the mapsforge GraphicFactory interface to Android by wrapping android.graphics objects in
 * the Android* classes and by unwrapping them again through static casts. Static convertToBitmap
 * overloads turn a Drawable into a marker bitmap: drawn as is, rotated by a bearing, or placed
 * above an outlined text label. createInstance must run before INSTANCE is read, because the
 * constructor is private and is also where the global DisplayModel scale factor is set from the
 * display. Resource paths that start with the assets prefix are opened from the application's
 * assets, and other sources are left to other handlers.
 */
package org.mapsforge.map.android.graphics;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Position;
import org.mapsforge.core.graphics.ResourceBitmap;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.mapelements.SymbolContainer;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.model.DisplayModel;

/**
 * Only createInstance builds an instance, through the private constructor; each call replaces
 * INSTANCE and sets the device scale factor again.
 */
public final class CustomGraphicFactory implements GraphicFactory {
    public static final boolean DEBUG_BITMAPS = false;

    public static final boolean KEEP_RESOURCE_BITMAPS = true;

    /**
     * prefix of resource paths that are read from the assets
     */
    private static final String PREFIX_ASSETS = "assets:";

    /**
     * vertical space reserved below the text of a labelled marker
     */
    private static final int TEXT_HEIGHT_ADJUST = 9;

    /**
     * shared instance, set by createInstance
     */
    public static CustomGraphicFactory INSTANCE;

    /**
     * the bitmap configuration used internally
     */
    public static final Config NON_TRANSPARENT_BITMAP = Config.RGB_565;

    /**
     * the bitmap configuration used internally
     */
    public static final Config TRANSPARENT_BITMAP = Config.ARGB_8888;

    /**
     * the bitmap configuration used for mono bitmaps
     */
    public static final Config MONO_ALPHA_BITMAP = Config.ALPHA_8;

    @Override
    public org.mapsforge.core.graphics.Bitmap createMonoBitmap(final int width, final int height,
                                                               final byte[] rawPixels) {
        // ALPHA_8 stores one byte per pixel, so rawPixels should hold at least width times height
        // bytes, for example 12 for a 4 by 3 bitmap; copyPixelsFromBuffer throws if the buffer is
        // too short.
        AndroidBitmap bitmap = new AndroidBitmap(width, height, MONO_ALPHA_BITMAP);
        // With a null array the bitmap keeps whatever pixels it was allocated with.
        if (rawPixels != null) {
            ByteBuffer buffer = ByteBuffer.wrap(rawPixels);
            bitmap.bitmap.copyPixelsFromBuffer(buffer);
        }
        return bitmap;
    }

    /*
     * Create an org.mapsforge.core.graphics.Bitmap from a Drawable
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable already has a backing bitmap, which is wrapped directly and not
        // redrawn.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables are rendered at their intrinsic size; a drawable with no intrinsic
            // size reports -1, and Bitmap.createBitmap throws for sizes that are not positive.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, AndroidGraphicFactory.TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(bitmap);
            // The caller's bounds are saved and restored so the drawable keeps its own layout
            // after being drawn at the origin for this copy.
            Rect bounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }
        return new AndroidBitmap(bitmap);
    }

    /**
     * Composes the marker image centred at the top of a new ARGB_8888 bitmap with the text centred
     * below it, outlined by four diagonal passes of paint1 under one fill pass of paint2; isdark
     * swaps both paints to fixed dark-mode colors.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, String text, boolean isdark) {
        Bitmap originalBitmap;

        if (drawable instanceof BitmapDrawable) {
            originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            originalBitmap = Bitmap.createBitmap(width, height, CustomGraphicFactory.TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(originalBitmap);
            Rect bounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }

        Typeface font = Typeface.create("Arial", Typeface.BOLD);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setTypeface(font);
        if (!isdark) {
            paint1.setColor(android.graphics.Color.WHITE);
        } else {
            paint1.setColor(Color.parseColor("#333333"));
        }
        // The 16 is in density-independent units, so at density 2.0 the text is drawn at 32
        // pixels.
        paint1.setTextSize(16 * context.getResources().getDisplayMetrics().density);

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setTypeface(font);
        if (!isdark) {
            paint2.setColor(android.graphics.Color.rgb(0, 0, 0));
        } else {
            paint2.setColor(Color.parseColor("#EFEFEF"));
        }
        paint2.setTextSize(16 * context.getResources().getDisplayMetrics().density);

    /*
     * Calculate text size
     */
        Rect boundsText = new Rect();
        // Text bounds are measured relative to the baseline: top is negative and bottom is the
        // descent below the baseline, which the baseline placement below depends on.
        paint2.getTextBounds(text, 0, text.length(), boundsText);

        int scaledMarkerWidth = originalBitmap.getWidth();
        int textWidth = boundsText.width();
        // Width is the larger of marker and text widths, height is marker plus text plus
        // TEXT_HEIGHT_ADJUST; a 48 by 48 marker with text measuring 70 by 20 gives a 70 by 77
        // bitmap.
        Bitmap transparent = Bitmap.createBitmap(textWidth > scaledMarkerWidth ? textWidth : scaledMarkerWidth, originalBitmap.getHeight() + boundsText.height() + TEXT_HEIGHT_ADJUST, Config.ARGB_8888);
        transparent.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas myCanvas = new Canvas(transparent);
        // Create arguments for inside bitmap
        final Paint paintInside = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInside.setFilterBitmap(true);
        Matrix matrix = new Matrix();
        // Centres the marker horizontally at the top; with the 70 pixel example the shift is 35
        // minus 24, so 11 pixels.
        matrix.postTranslate(transparent.getWidth() / 2 - originalBitmap.getWidth() / 2, 0);
        // Paint inside bitmap
        myCanvas.drawBitmap(originalBitmap, matrix, paintInside);
        // Display text below the bitmap
        int textX = transparent.getWidth() / 2 - boundsText.width() / 2;
        // The baseline sits TEXT_HEIGHT_ADJUST pixels above the bottom, 77 minus 9 is 68 in the
        // example, so the descent plus the one pixel outline must fit in those 9 pixels.
        int textY = transparent.getHeight() - TEXT_HEIGHT_ADJUST;
        // The four passes offset by one pixel diagonally build the outline; the fill pass runs
        // last so it covers their centre.
        myCanvas.drawText(text, textX + 1, textY + 1, paint1);
        myCanvas.drawText(text, textX + 1, textY - 1, paint1);
        myCanvas.drawText(text, textX - 1, textY + 1, paint1);
        myCanvas.drawText(text, textX - 1, textY - 1, paint1);
        myCanvas.drawText(text, textX, textY, paint2);
        // Get the bitmap drawable
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), transparent);
        // Bounds centre the drawable horizontally on the origin and put its top half a marker
        // height above it; the 70 by 77 example with a 48 pixel marker gives left -35, top -24,
        // right 35, bottom 53.
        final int mMarkerOffsetX = bitmapDrawable.getIntrinsicWidth() / -2;
        final int mMarkerOffsetY = originalBitmap.getHeight() / -2;
        final int mMarkerHeight = mMarkerOffsetY + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(mMarkerOffsetX, mMarkerOffsetY, bitmapDrawable.getIntrinsicWidth() / 2, mMarkerHeight);
        // The returned wrapper holds the composed bitmap; the bounds set above stay on the local
        // drawable only.
        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * Like the label overload, but the marker is first rotated by bearing degrees about its own
     * centre inside a bitmap of the same size, so corners that turn past the edges are cut off; a
     * null bearing fails when unboxed.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, Float bearing, String text, boolean isdark) {
        Bitmap originalBitmap;

        if (drawable instanceof BitmapDrawable) {
            originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            originalBitmap = Bitmap.createBitmap(width, height, CustomGraphicFactory.TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(originalBitmap);
            Rect bounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }

        // Bitmap rotation
        Bitmap out = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        int x = originalBitmap.getWidth() / 2;
        int y = originalBitmap.getHeight() / 2;
        Canvas canvas = new Canvas(out);
        Matrix matrix = new Matrix();
        // setRotate rotates clockwise about the centre point; a 48 by 48 marker turns about (24,
        // 24).
        matrix.setRotate(bearing, x, y);
        final Paint paintInside = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(originalBitmap, matrix, paintInside);

        // Bitmap text
        Typeface font = Typeface.create("Arial", Typeface.BOLD);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setTypeface(font);
        if (!isdark) {
            paint1.setColor(android.graphics.Color.WHITE);
        } else {
            paint1.setColor(Color.parseColor("#333333"));
        }
        paint1.setTextSize(16 * context.getResources().getDisplayMetrics().density);

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setTypeface(font);
        if (!isdark) {
            paint2.setColor(android.graphics.Color.rgb(0, 0, 0));
        } else {
            paint2.setColor(Color.parseColor("#EFEFEF"));
        }
        paint2.setTextSize(16 * context.getResources().getDisplayMetrics().density);

    /*
     * Calculate text size
     */
        Rect boundsText = new Rect();
        paint2.getTextBounds(text, 0, text.length(), boundsText);

        int scaledMarkerWidth = out.getWidth();
        int textWidth = boundsText.width();
        // Here only 2 pixels are added below the text height, and the baseline is instead placed
        // from the measured descent.
        Bitmap transparent = Bitmap.createBitmap(textWidth > scaledMarkerWidth ? textWidth : scaledMarkerWidth, out.getHeight() + boundsText.height() + 2, Config.ARGB_8888);
        transparent.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas myCanvas = new Canvas(transparent);
        // Create arguments for inside bitmap
        final Paint paintInside2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInside2.setFilterBitmap(true);
        Matrix matrix2 = new Matrix();
        matrix2.postTranslate(transparent.getWidth() / 2 - out.getWidth() / 2, 0);
        // Paint inside bitmap
        myCanvas.drawBitmap(out, matrix2, paintInside2);
        // Display text below the bitmap
        int textX = transparent.getWidth() / 2 - boundsText.width() / 2;
        // The baseline sits above the bottom edge by the text's descent plus one pixel for the
        // outline, so descenders and the lower outline pass stay inside the bitmap.
        int textY = transparent.getHeight() - boundsText.bottom - 1;
        myCanvas.drawText(text, textX + 1, textY + 1, paint1);
        myCanvas.drawText(text, textX + 1, textY - 1, paint1);
        myCanvas.drawText(text, textX - 1, textY + 1, paint1);
        myCanvas.drawText(text, textX - 1, textY - 1, paint1);
        myCanvas.drawText(text, textX, textY, paint2);
        // Get the bitmap drawable
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), transparent);
        // Offsets come from the rotated bitmap, which has the same height as the source, so the
        // anchor matches the unrotated label overload.
        final int mMarkerOffsetX = bitmapDrawable.getIntrinsicWidth() / -2;
        final int mMarkerOffsetY = out.getHeight() / -2;
        final int mMarkerHeight = mMarkerOffsetY + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(mMarkerOffsetX, mMarkerOffsetY, bitmapDrawable.getIntrinsicWidth() / 2, mMarkerHeight);
        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * Label overload with a caller-chosen fill color and text size; the outline passes always use
     * white, and the size is scaled by density, so 12 at density 3.0 draws 36 pixel text.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, String text, int color, float size) {
        Bitmap originalBitmap;

        if (drawable instanceof BitmapDrawable) {
            originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            originalBitmap = Bitmap.createBitmap(width, height, CustomGraphicFactory.TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(originalBitmap);
            Rect bounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }

        Typeface font = Typeface.create("Arial", Typeface.BOLD);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setTypeface(font);
        paint1.setColor(android.graphics.Color.WHITE);
        paint1.setTextSize(size * context.getResources().getDisplayMetrics().density);

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setTypeface(font);
        paint2.setColor(color);
        paint2.setTextSize(size * context.getResources().getDisplayMetrics().density);

    /*
     * Calculate text size
     */
        Rect boundsText = new Rect();
        paint2.getTextBounds(text, 0, text.length(), boundsText);

        int scaledMarkerWidth = originalBitmap.getWidth();
        int textWidth = boundsText.width();
        // Bitmap height is marker height plus text height plus 2, leaving room for the one pixel
        // outline above and below the text.
        Bitmap transparent = Bitmap.createBitmap(textWidth > scaledMarkerWidth ? textWidth : scaledMarkerWidth, originalBitmap.getHeight() + boundsText.height() + 2, Config.ARGB_8888);
        transparent.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas myCanvas = new Canvas(transparent);
        // Create arguments for inside bitmap
        final Paint paintInside = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInside.setFilterBitmap(true);
        Matrix matrix = new Matrix();
        matrix.postTranslate(transparent.getWidth() / 2 - originalBitmap.getWidth() / 2, 0);
        // Paint inside bitmap
        myCanvas.drawBitmap(originalBitmap, matrix, paintInside);
        // Display text below the bitmap
        int textX = transparent.getWidth() / 2 - boundsText.width() / 2;
        // Baseline sits the descent plus one pixel above the bottom; a 70 pixel tall bitmap with a
        // descent of 5 puts it at 64.
        int textY = transparent.getHeight() - boundsText.bottom - 1;
        myCanvas.drawText(text, textX + 1, textY + 1, paint1);
        myCanvas.drawText(text, textX + 1, textY - 1, paint1);
        myCanvas.drawText(text, textX - 1, textY + 1, paint1);
        myCanvas.drawText(text, textX - 1, textY - 1, paint1);
        myCanvas.drawText(text, textX, textY, paint2);
        // Get the bitmap drawable
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), transparent);
        final int mMarkerOffsetX = bitmapDrawable.getIntrinsicWidth() / -2;
        final int mMarkerOffsetY = originalBitmap.getHeight() / -2;
        final int mMarkerHeight = mMarkerOffsetY + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(mMarkerOffsetX, mMarkerOffsetY, bitmapDrawable.getIntrinsicWidth() / 2, mMarkerHeight);
        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * Rotates the drawable's image by bearing degrees inside a square whose side is the larger
     * source dimension, centring the image first and then rotating about the square's centre.
     */
    public static org.mapsforge.core.graphics.Bitmap convertToBitmap(Drawable drawable, Context context, Float bearing) {
        Bitmap originalBitmap;

        if (drawable instanceof BitmapDrawable) {
            originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            originalBitmap = Bitmap.createBitmap(width, height, CustomGraphicFactory.TRANSPARENT_BITMAP);
            Canvas canvas = new Canvas(originalBitmap);
            Rect bounds = drawable.getBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // A 40 by 60 image gives a 60 pixel square; the square covers the image at multiples of 90
        // degrees, while at other angles its corners can still extend past the edges.
        int size = originalWidth > originalHeight ? originalWidth : originalHeight;

        // Bitmap rotation
        Bitmap bitmapResult = Bitmap.createBitmap(size, size, originalBitmap.getConfig());

        Canvas canvas = new Canvas(bitmapResult);
        Matrix matrix = new Matrix();

        // Bitmap position
        int textX = bitmapResult.getWidth() / 2 - originalWidth / 2;
        // For the 40 by 60 example the image is shifted 10 pixels right and 0 down so its centre
        // meets the square's centre.
        matrix.postTranslate(textX, bitmapResult.getHeight() / 2 - originalHeight / 2);

        // Rotate bitmap
        int x = bitmapResult.getWidth() / 2;
        int y = bitmapResult.getHeight() / 2;
        // postRotate applies after the translation, so the rotation pivots on the square's centre,
        // (30, 30) in the example, and not on the image's own origin.
        matrix.postRotate(bearing, x, y);
        // A default Paint is used here, without anti-aliasing or bitmap filtering, unlike the
        // label overloads.
        final Paint paintInside = new Paint();
        canvas.drawBitmap(originalBitmap, matrix, paintInside);

        // Get the bitmap drawable
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmapResult);

        // The square is centred on the origin in both directions; a 60 pixel square gives bounds
        // -30, -30, 30, 30.
        final int mMarkerOffsetX = bitmapDrawable.getIntrinsicWidth() / -2;
        final int mMarkerOffsetY = bitmapResult.getHeight() / -2;
        final int mMarkerHeight = mMarkerOffsetY + bitmapDrawable.getIntrinsicHeight();
        bitmapDrawable.setBounds(mMarkerOffsetX, mMarkerOffsetY, bitmapDrawable.getIntrinsicWidth() / 2, mMarkerHeight);
        return new AndroidBitmap(bitmapDrawable.getBitmap());
    }

    /**
     * @param canvas canvas
     * @return graphic context
     */
    public static org.mapsforge.core.graphics.Canvas createGraphicContext(Canvas canvas) {
        // Wraps the Android canvas so mapsforge drawing code can render onto a view's canvas.
        return new AndroidCanvas(canvas);
    }
    public static void createInstance(Application application) {
        // Must be called with the application before any code reads INSTANCE; until then INSTANCE
        // is null.
        INSTANCE = new CustomGraphicFactory(application);
    }

    /**
     * Memory per pixel for a bitmap config, used for sizing; any config not listed counts as one
     * byte.
     */
    public static int getBytesPerPixel(Config config) {
        if (config == Config.ARGB_8888) {
            return 4;
        } else if (config == Config.RGB_565) {
            return 2;
        } else if (config == Config.ARGB_4444) {
            return 2;
        } else if (config == Config.ALPHA_8) {
            return 1;
        } else {
            return 1;
        }
    }

    /**
     * The unwrap helpers cast to the Android wrapper classes, so passing an object made by another
     * GraphicFactory throws ClassCastException.
     */
    public static Canvas getCanvas(org.mapsforge.core.graphics.Canvas canvas) {
        return ((AndroidCanvas) canvas).canvas;
    }

    public static Paint getPaint(org.mapsforge.core.graphics.Paint paint) {
        return ((AndroidPaint) paint).paint;
    }

    public static Bitmap getBitmap(org.mapsforge.core.graphics.Bitmap bitmap) {
        return ((AndroidBitmap) bitmap).bitmap;
    }

    /**
     * Maps only the six listed mapsforge colors to Android color ints; any other constant throws
     * IllegalArgumentException, and a null color throws NullPointerException from the switch.
     */
    static int getColor(org.mapsforge.core.graphics.Color color) {
        switch (color) {
            case BLACK:
                return android.graphics.Color.BLACK;
            case BLUE:
                return android.graphics.Color.BLUE;
            case GREEN:
                return android.graphics.Color.GREEN;
            case RED:
                return android.graphics.Color.RED;
            case TRANSPARENT:
                return android.graphics.Color.TRANSPARENT;
            case WHITE:
                return android.graphics.Color.WHITE;
            default:
                throw new IllegalArgumentException("unknown color: " + color);
        }
    }

    static Matrix getMatrix(org.mapsforge.core.graphics.Matrix matrix) {
        return ((AndroidMatrix) matrix).matrix;
    }

    static Path getPath(org.mapsforge.core.graphics.Path path) {
        return ((AndroidPath) path).path;
    }

    private final Application application;

    /**
     * Reads the default display's metrics through the window service; scaledDensity includes the
     * user's font scale, and setting it on DisplayModel affects every display model created
     * afterwards.
     */
    private CustomGraphicFactory(Application application) {
        this.application = application;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        DisplayModel.setDeviceScaleFactor(displayMetrics.scaledDensity);
    }

  @Override
  public org.mapsforge.core.graphics.Bitmap createBitmap(int width, int height) {
    // The two-argument form always allocates a transparent ARGB_8888 bitmap.
    return new AndroidBitmap(width, height, TRANSPARENT_BITMAP);
  }

    @Override
  public org.mapsforge.core.graphics.Bitmap createBitmap(int width, int height, boolean isTransparent) {
    // Opaque bitmaps use RGB_565 at 2 bytes per pixel instead of 4, so a 256 by 256 bitmap takes
    // 128 KiB instead of 256 KiB.
    if (isTransparent) {
      return new AndroidBitmap(width, height, TRANSPARENT_BITMAP);
    }
    return new AndroidBitmap(width, height, NON_TRANSPARENT_BITMAP);
  }

    @Override
    public PointTextContainer createPointTextContainer(Point xy, Display display, int priority, String text, org.mapsforge.core.graphics.Paint paintFront, org.mapsforge.core.graphics.Paint paintBack, SymbolContainer symbolContainer, Position position, int maxTextWidth) {
        return null;
    }

    @Override
  public org.mapsforge.core.graphics.Canvas createCanvas() {
    return new AndroidCanvas();
  }

    @Override
  public int createColor(org.mapsforge.core.graphics.Color color) {
    // Delegates to getColor, so unsupported colors throw here as well.
    return getColor(color);
  }

    @Override
  public int createColor(int a, int r, int g, int b) {
    // Color.argb packs the four 0 to 255 components into one int with alpha in the top byte.
    return Color.argb(a, r, g, b);
  }

    @Override
  public org.mapsforge.core.graphics.Matrix createMatrix() {
    return new AndroidMatrix();
  }

    @Override
  public org.mapsforge.core.graphics.Paint createPaint() {
    return new AndroidPaint();
  }

    @Override
  public org.mapsforge.core.graphics.Paint createPaint(org.mapsforge.core.graphics.Paint paint) {
    return new AndroidPaint(paint);
  }

    @Override
  public org.mapsforge.core.graphics.Path createPath() {
    return new AndroidPath();
  }

    @Override
  public ResourceBitmap createResourceBitmap(InputStream inputStream, int hash) throws IOException {
    return new AndroidResourceBitmap(inputStream, hash);
  }

    @Override
  public TileBitmap createTileBitmap(InputStream inputStream, int tileSize, boolean isTransparent) {
    // Decoding of the stream and sizing to tileSize happen inside AndroidTileBitmap.
    return new AndroidTileBitmap(inputStream, tileSize, isTransparent);
  }

    @Override
  public TileBitmap createTileBitmap(int tileSize, boolean isTransparent) {
    return new AndroidTileBitmap(tileSize, isTransparent);
  }

    @Override
  public InputStream platformSpecificSources(String relativePathPrefix, String src) throws IOException {

    // Strips the prefix and opens the rest as an asset path, so a source like assets:symbols/a.svg
    // opens symbols/a.svg; AssetManager.open throws an IOException when the asset is missing.
    if (src.startsWith(PREFIX_ASSETS)) {
      final String name = src.substring(PREFIX_ASSETS.length());
      final InputStream is = application.getAssets().open(name);
      if (is == null) {
        throw new FileNotFoundException("resource not found: " + name);
      }
      return is;
    }
    // might be another platform specific source, fall through
    return null;
  }

    @Override
  public ResourceBitmap renderSvg(InputStream inputStream, float scaleFactor, int width, int height, int percent, int rotation)
      throws IOException {
    return null;
  }

  /**
   * Overload outside the GraphicFactory interface that builds an AndroidSvgBitmap from the stream,
   * with scaleWidth passed for several of its size arguments.
   */
  public ResourceBitmap renderSvg(InputStream inputStream, float scaleFactor, int scaleWidth) throws IOException {
    return new AndroidSvgBitmap(inputStream, scaleWidth, scaleFactor, scaleWidth, scaleWidth, scaleWidth);
  }
}
