/*
 * Keeps a rectangular grid of bytes as an array of rows, so every accessor indexes bits[y][x] with
 * the row first even though callers pass the column first. get and set pass raw values through,
 * setBit stores only 1 or 0, and toString draws the grid row by row with two characters per cell.
 */
package app.bitmatrix;

import java.lang.reflect.Array;

/**
 * Grid of byte cells stored as rows, addressed by column x and row y.
 * toString prints 0, 1 or a blank for each cell.
 */
public final class BitMatrix {
    public final int width;
    public final int height;
    public final byte[][] bits;

    public BitMatrix(int width, int height) {
        // Array.newInstance with height and then width gives height rows of width bytes each, all
        // starting at 0.
        this.bits = (byte[][]) Array.newInstance(byte.class, height, width);
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y) {
        return bits[y][x];
    }

    public void set(int x, int y, int val) {
        // The int is narrowed to a byte, so only its low eight bits are kept; for example 257 is
        // stored as 1 and 255 as -1.
        bits[y][x] = (byte) val;
    }

    public void setBit(int x, int y, boolean val) {
        bits[y][x] = (byte) (val ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(2 * height * width + 2);
        for (int y = 0; y < height; y++) {
            byte[] bitsOfY = bits[y];
            for (int x = 0; x < width; x++) {
                byte bit = bitsOfY[x];
                switch (bit) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    // Any value other than 0 or 1, such as 2 or -1, prints as two blanks, which
                    // keeps the columns aligned.
                    default:
                        result.append("  ");
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
