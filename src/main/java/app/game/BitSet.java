/*
 * Keeps a resizable set of bits in an int array, where bit pos lives in word pos >> 5 at bit pos &
 * 31. setSize allocates ceil(size / 32) words and keeps the leading old words, so most other
 * methods need a positive size, because bits is null at size 0. writeTo writes the size and then
 * every word, and readFrom reads them back in the same order. andWith and xorWith combine word by
 * word and expect the other set to have at least as many words.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Resizable set of bits stored in 32-bit words.
 */
public final class BitSet {
    public int   size  = 0;
    public int[] bits  = null;

    public BitSet(int size) { setSize(size); }

    /**
     * Words print highest index first, each as 32 binary digits followed by a space, so bit 0 is
     * near the end.
     */
    public final String toString() {
        String s = new String();
        if (bits != null) {
            for (int i = bits.length - 1; i >= 0; --i)
                s = s.concat(FixedMath2.toBinaryString(bits[i], 32)).concat(" ");
        }
        return s;
    }

    public final void setSize(int newSizeInBits) {
        if (this.size != newSizeInBits) {
            this.size = newSizeInBits;
            // Rounds up to whole words: size 32 gives 1 word, size 33 gives (32 / 32) + 1 = 2.
            int newlen = this.size >  0 ? ((this.size - 1) / 32) + 1 : 0;
            if (this.size <= 0) bits = null;
            if (newlen > 0) {
                int[] tmp  = new int[newlen];
                // Only the smaller of the old and new word counts is copied. Growing leaves the
                // new words at zero, and shrinking drops the high words, but stale bits above size
                // in the last kept word stay.
                int copylen = newlen < (bits != null ? bits.length : 0) ? newlen : (bits != null ? bits.length : 0);
                for (int ii = 0; ii < copylen; ii++) tmp[ii] = bits[ii];
                this.bits = tmp;
            }
        }
    }

    public final void clear() {
        for (int i = 0; i < bits.length; ++i) bits[i] = 0;
    }

    public final void setBit(int pos)     { bits[(pos >> 5)] |= (1 << (pos & 0x1F)); }

    public final boolean testBit(int pos) { return (bits[(pos >> 5)] & (1 << (pos & 0x1F))) != 0; }

    public final void clearBit(int pos)   { bits[(pos >> 5)] &= ~(1 << (pos & 0x1F)); }

    /**
     * Copies wb.length words, so wb must not be longer than bits.
     */
    public final void setWords(int[] wb)  {
        for (int wi = 0; wi < wb.length; ++wi) bits[wi] = wb[wi];
    }

    public final boolean any() { 
        for (int i = 0; i < bits.length; ++i) { if (bits[i] != 0) return true; }
        return false; 
    }

    /**
     * Scans every bit from 0 up to size and returns the lowest set index, or -1 if none is set.
     */
    public final int firstSetBit(int i) {
        for (int bi = 0; bi < size; ++bi) {
            if (testBit(bi)) return bi;
        }
        return -1;
    }

    public final void andWith(BitSet set) {
        int[] wb = set.bits;
        for (int i = 0; i < this.bits.length; ++i) this.bits[i] &= wb[i];
    }

    public final void xorWith(BitSet set) {
        int[] wb = set.bits;
        for (int i = 0; i < this.bits.length; ++i) this.bits[i] ^= wb[i];
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // A size of 0 or less leaves bits null, so the loop below would throw.
        setSize(in.readInt());
        for (int i = 0; i < bits.length; ++i) bits[i] = in.readInt();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(size);
        for (int i = 0; i < bits.length; ++i) out.writeInt(bits[i]);
    }
}
