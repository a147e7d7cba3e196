package jp.co.obnodex.libjeid.util;

import jj2000.j2k.image.DataBlkInt;

/**
 * An image as ARGB ints, one a pixel, row by row, alpha always 0xFF.
 */
public class BitmapARGB {
    private int[] data;
    private int width;
    private int height;

    /**
     * One block is a grey image, three are its red, green and blue in that order. Samples are 0 to
     * 255, as JJ2000Decoder gives them.
     */
    public BitmapARGB(DataBlkInt[] blks) {
	this.width = blks[0].w;
	this.height = blks[0].h;
	this.data = new int[this.width * this.height];
	DataBlkInt r = blks[0];
	// A grey image uses its one block for all three colours.
	DataBlkInt g = (blks.length == 3) ? blks[1] : r;
	DataBlkInt b = (blks.length == 3) ? blks[2] : r;
	for (int y = 0; y < this.height; y++) {
	    for (int x = 0; x < this.width; x++) {
		this.data[y * this.width + x] = 0xff000000
		    | (r.data[r.offset + y * r.scanw + x] << 16)
		    | (g.data[g.offset + y * g.scanw + x] << 8)
		    | b.data[b.offset + y * b.scanw + x];
	    }
	}
    }

    public int[] getData() {
	return this.data;
    }

    public int getWidth() {
	return this.width;
    }

    public int getHeight() {
	return this.height;
    }
}
