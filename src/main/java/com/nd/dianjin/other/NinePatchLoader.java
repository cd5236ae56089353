/*
 * Turns a PNG whose one-pixel nine-patch border is still raw pixels into a stretchable bitmap.
 * decodeNinePatch decodes the stream and calls buildNinePatchChunk, which scans the top and left
 * borders for stretch divisions and the bottom and right borders for padding, and packs them into
 * a chunk. The border is then cropped off and the chunk is stored into Bitmap's private
 * mNinePatchChunk field by reflection. loadDrawable reads the padding back out of that chunk to
 * build a NinePatchDrawable.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Loads 9patch PNG images whose one-pixel border has not been compiled into a
 * nine-patch chunk, and builds that chunk from the border pixels.
 */
public class NinePatchLoader {
  /**
   * Loads an image file from the assets directory and renders it as a stretchable
   * {@link NinePatchDrawable} object. If the image carries no nine-patch chunk, a
   * {@link BitmapDrawable} is returned instead.
   * 
   * @param ctx The context whose assets and resources are used.
   * @param asset The relative path to the asset of a 9patch image, with extension.
   * @return The loaded drawable.
   */
  public static Drawable loadDrawable(Context ctx, String asset) throws Exception {
    // A null chunk means NinePatch.isNinePatchChunk rejected the built chunk and decodeNinePatch
    // returned the uncropped source.
    Bitmap bmp = loadBitmap(ctx, asset);
    if (bmp.getNinePatchChunk() == null) {
    	return new BitmapDrawable(bmp);
    }

    Rect padding = new Rect();
    readPadding(bmp.getNinePatchChunk(), padding);
    return new NinePatchDrawable(ctx.getResources(), bmp, bmp.getNinePatchChunk(), padding, null);
  }

  /**
   * The image must be at least 3x3, because the border scans read the first and last interior
   * pixel. A stream that does not decode gives a null bitmap and a NullPointerException here.
   */
  public static Bitmap decodeNinePatch(InputStream is) throws Exception {
    Bitmap source = BitmapFactory.decodeStream(is);
    byte[] chunk = buildNinePatchChunk(source);
    if (!NinePatch.isNinePatchChunk(chunk)) {
      return source;
    }

    // Drops the one-pixel border on every side: a 10x8 source becomes an 8x6 bitmap whose stretch
    // and padding values match the chunk's coordinates.
    Bitmap ret = Bitmap.createBitmap(source,    // Source bitmap
                                     1,       // x init
                                     1,       // y init
                                     source.getWidth()  - 2, // width
                                     source.getHeight() - 2); // height
    source.recycle();

    // Depends on the platform Bitmap having a private field with this name; a missing field throws
    // NoSuchFieldException to the caller.
    Field f = Bitmap.class.getDeclaredField("mNinePatchChunk");
    f.setAccessible(true);
    f.set(ret, chunk);

    return ret;
  }


  /**
   * Loads an image file from the assets directory and decodes it as a Bitmap object.
   * 
   * @param ctx The context whose assets are used.
   * @param asset The relative path to the asset of a 9patch image, with extension.
   * @return The loaded {@link Bitmap} asset.
   */
  public static Bitmap loadBitmap(Context ctx, String asset) throws Exception {
    // The finally block closes the asset stream even when decoding throws.
    InputStream is = ctx.getAssets().open(asset);
		try {
			return decodeNinePatch(is);
		} finally {
			is.close();
		}
  }

  /**
   * Reads back the four little-endian ints that setPaddingFromPixels wrote at bytes 12 to 27.
   */
  public static void readPadding(byte[] chunk, Rect padding) {
    padding.left   = readIntAt(chunk, 12);
    padding.right  = readIntAt(chunk, 16);
    padding.top    = readIntAt(chunk, 20);
    padding.bottom = readIntAt(chunk, 24);
  }

  /**
   * Chunk layout: a 32-byte header, then one int per x division, one per y division, and one int
   * per region. Byte 0 is set to 1, bytes 1 to 3 hold the counts, and padding goes at bytes 12 to
   * 27. Ints are little-endian.
   */
  public static byte[] buildNinePatchChunk(Bitmap bmp) throws IOException {
    int w = bmp.getWidth(),
        h = bmp.getHeight(),
        xDivCount = 0,
        yDivCount = 0;

    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    for (int j = 0; j < 32; j++) // chunk header, filled in below
      ba.write(0);

    // Top border: horizontal stretch divisions
    int last = 0;
    int pixels[] = new int[w - 2];
    bmp.getPixels(pixels, 0, w, 1, 0, w - 2, 1);
    // An opaque black first or last pixel marks a stretch area touching that edge, and this
    // changes both the divisions and the region count.
    final boolean hasStartCap = pixels[0] == 0xFF000000,
                  hasEndCap   = pixels[pixels.length - 1] == 0xFF000000;
    // Every colour change writes its index, starting from 0 (transparent). Example: interior
    // [0,0,B,B,B,0] changes at 2 and at 5, giving divisions 2 and 5. For [0,B,B], the change at 1
    // plus the end cap adds 3.
    for (int i = 0; i < pixels.length; i++) {
      if (last != pixels[i]) {
        // Color change
        xDivCount++;
        writeInt(ba, i);
        last = pixels[i];
      }
    }
    if (hasEndCap) {
      xDivCount++;
      writeInt(ba, pixels.length);
    }

    // Regions are divisions plus one, minus one for each cap. Example: divisions 2 and 5 with no
    // caps give 3 columns. [B,B,0,0] gives divisions 0 and 2, and the start cap leaves 2 columns.
    int colSize = xDivCount + 1;
    if (hasStartCap)
      colSize--;
    if (hasEndCap)
      colSize--;

    // Left border: vertical stretch divisions
    last = 0;
    pixels = new int[h - 2];
    // A stride and width of 1 read the left column (x 0) from y 1 downward, one pixel per row.
    bmp.getPixels(pixels, 0, 1, 0, 1, 1, h - 2);
    final boolean hasTopCap    = pixels[0] == 0xFF000000,
                  hasBottomCap = pixels[pixels.length - 1] == 0xFF000000;
    for (int i = 0; i < pixels.length; i++) {
      if (last != pixels[i]) {
        // Color change
        yDivCount++;
        writeInt(ba, i);
        last = pixels[i];
      }
    }
    if (hasBottomCap) {
      yDivCount++;
      writeInt(ba, pixels.length);
    }

    int rowSize = yDivCount + 1;
    if (hasTopCap)
      rowSize--;
    if (hasBottomCap)
      rowSize--;

    // Writes one int per region in the colsSize by rowSize grid, each set to 1.
    for (int j = 0; j < colSize * rowSize; j++)
      // one color entry per region
      writeInt(ba, 1);

    byte chunk[] = ba.toByteArray();
    chunk[0] = 1;
    // Counts are stored in single bytes, so only the low 8 bits of each are kept.
    chunk[1] = (byte) xDivCount;
    chunk[2] = (byte) yDivCount;
    chunk[3] = (byte) (colSize * rowSize);

    setPaddingFromPixels(bmp, chunk);
    return chunk;
  }

  /**
   * Scans the bottom row for the first black pixel from each end. Example: an interior length of
   * 10 with black at 2 to 6 gives left 2 and right 10-6-1 = 3. With no black pixel, the padding
   * stays 0 from the zeroed header.
   */
  private static void setPaddingFromPixels(Bitmap bmp, byte[] chunk) {
    int canvas[] = new int[bmp.getWidth() - 2];
    bmp.getPixels(canvas, 0, canvas.length, 1, bmp.getHeight() - 1, canvas.length, 1);

    for (int x = 0; x < canvas.length; x++) {
      if (Color.BLACK == canvas[x]) {
        writeIntAt(chunk, 12, x);
        break;
      }
    }

    for (int x = canvas.length - 1; x >= 0; x--) {
      if (Color.BLACK == canvas[x]) {
        writeIntAt(chunk, 16, canvas.length - x - 1);
        break;
      }
    }

    canvas = new int[bmp.getHeight() - 2];
    // Reads the right column (x width-1) from y 1 downward; the first and last black pixels give
    // the top and bottom padding in the same way.
    bmp.getPixels(canvas, 0, 1, bmp.getWidth() - 1, 1, 1, canvas.length);

    for (int y = 0; y < canvas.length; y++) {
      if (Color.BLACK == canvas[y]) {
        writeIntAt(chunk, 20, y);
        break;
      }
    }

    for (int y = canvas.length - 1; y >= 0; y--) {
      if (Color.BLACK == canvas[y]) {
        writeIntAt(chunk, 24, canvas.length - y - 1);
        break;
      }
    }
  }

  /**
   * Writes val as four bytes, least significant first, so the chunk can be read back by readIntAt.
   */
  private static void writeInt(OutputStream out, final int val) throws IOException {
    out.write(0xff & (val >> 0));
    out.write(0xff & (val >> 8));
    out.write(0xff & (val >> 16));
    out.write(0xff & (val >> 24));
  }

  private static void writeIntAt(byte[] out, final int offset, final int val) {
    out[offset + 0] = (byte) (val >> 0);
    out[offset + 1] = (byte) (val >> 8);
    out[offset + 2] = (byte) (val >> 16);
    out[offset + 3] = (byte) (val >> 24);
  }

  /**
   * Masks each byte with 0xff before shifting, so sign extension of Java bytes cannot corrupt the
   * higher bytes.
   */
  private static int readIntAt(byte[] chunk, final int offset) {
    return  ((chunk[offset + 0] & 0xff) <<  0) |
            ((chunk[offset + 1] & 0xff) <<  8) |
            ((chunk[offset + 2] & 0xff) << 16) |
            ((chunk[offset + 3] & 0xff) << 24);
  }

}
