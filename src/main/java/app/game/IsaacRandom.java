/*
 * Keeps a 256-word internal state and produces batches of 256 pseudo-random ints in results, using
 * indirect table lookups and a shifting accumulator. The constructor builds the state from fixed
 * constants alone, so an unseeded instance always yields the same sequence; seed rebuilds the
 * state from an int. mix builds the state and then calls generate once, after which remaining is
 * 256. Each later call to generate overwrites all 256 results, and the class itself never reads or
 * lowers remaining.
 */
package app.game;

public final class IsaacRandom {
    public int remaining;
    /**
     * Output batch; seed also writes its seed words here for mix to read, and generate then
     * overwrites them.
     */
    public int[] results;
    /**
     * State words, updated by generate and also used by it as lookup tables.
     */
    private int[] memory = new int[256];
    /**
     * accumulator, last and counter carry over from batch to batch and are not reset by seed.
     */
    private int accumulator;
    private int last;
    private int counter;

    public IsaacRandom() {
        this.results = new int[256];
        // results are all zero here, and mix(false) skips the seed words anyway, so the state
        // depends only on the fixed constants.
        this.mix(false);
    }

    public final void seed(int seed) {
        for(int i = 0; i < 256; ++i) {
            // Seed word i is seed * i XOR seed; with seed 3, results[0..2] become 3, 0 and 5.
            this.results[i] = seed * i ^ seed;
        }

        // mix(true) folds these words into the state and then replaces results with the first
        // generated batch.
        this.mix(true);
    }

    public final void generate() {
        // counter goes up by one per batch and is added into last before the batch starts.
        this.last += ++this.counter;
        int i = 0;
        // The first loop updates words 0..127 and takes accumulator input from words 128..255; the
        // second loop swaps the halves.
        int j = 128;

        // Each pass handles four words, applying << 13, >>> 6, << 2 and >>> 16 to the accumulator
        // in turn.
        while(i < 128) {
            int x = this.memory[i];
            this.accumulator ^= this.accumulator << 13;
            this.accumulator += this.memory[j++];
            int y;
            // (x & 0x3fc) >> 2 takes bits 2..9 of x, an index from 0 to 255, so the new word is a
            // table lookup plus accumulator plus last.
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            // The output uses bits 10..17 of the new word as a second index, adds the old word,
            // and becomes the next last.
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
            x = this.memory[i];
            this.accumulator ^= this.accumulator >>> 6;
            this.accumulator += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
            x = this.memory[i];
            this.accumulator ^= this.accumulator << 2;
            this.accumulator += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
            x = this.memory[i];
            this.accumulator ^= this.accumulator >>> 16;
            this.accumulator += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
        }

        // i is 128 here and keeps counting to 256, while j restarts at 0.
        j = 0;

        while(j < 128) {
            int x = this.memory[i];
            this.accumulator ^= this.accumulator << 13;
            this.accumulator += this.memory[j++];
            int y;
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
            x = this.memory[i];
            this.accumulator ^= this.accumulator >>> 6;
            this.accumulator += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
            x = this.memory[i];
            this.accumulator ^= this.accumulator << 2;
            this.accumulator += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
            x = this.memory[i];
            this.accumulator ^= this.accumulator >>> 16;
            this.accumulator += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3fc) >> 2] + this.accumulator + this.last;
            this.results[i++] = this.last = this.memory[(y >> 8 & 0x3fc) >> 2] + x;
        }

    }

    /**
     * Eight words start at one constant and are scrambled four times. Each block of eight state
     * words is then made by adding the next eight seed words (when useSeed is set), scrambling
     * again and storing the result.
     */
    private void mix(boolean useSeed) {
        int a = -1640531527;
        int b = -1640531527;
        int c = -1640531527;
        int d = -1640531527;
        int e = -1640531527;
        int f = -1640531527;
        int g = -1640531527;
        int h = -1640531527;

        // Four rounds of scrambling before any state word is written.
        for(int round = 0; round < 4; ++round) {
            a ^= b << 11; d += a; b += c;
            b ^= c >>> 2; e += b; c += d;
            c ^= d << 8; f += c; d += e;
            d ^= e >>> 16; g += d; e += f;
            e ^= f << 10; h += e; f += g;
            f ^= g >>> 4; a += f; g += h;
            g ^= h << 8; b += g; h += a;
            h ^= a >>> 9; c += h; a += b;
        }

        for(int i = 0; i < 256; i += 8) {
            // Without a seed the results array is not read at all.
            if(useSeed) {
                a += this.results[i];
                b += this.results[i + 1];
                c += this.results[i + 2];
                d += this.results[i + 3];
                e += this.results[i + 4];
                f += this.results[i + 5];
                g += this.results[i + 6];
                h += this.results[i + 7];
            }

            a ^= b << 11; d += a; b += c;
            b ^= c >>> 2; e += b; c += d;
            c ^= d << 8; f += c; d += e;
            d ^= e >>> 16; g += d; e += f;
            e ^= f << 10; h += e; f += g;
            f ^= g >>> 4; a += f; g += h;
            g ^= h << 8; b += g; h += a;
            h ^= a >>> 9; c += h; a += b;
            this.memory[i] = a;
            this.memory[i + 1] = b;
            this.memory[i + 2] = c;
            this.memory[i + 3] = d;
            this.memory[i + 4] = e;
            this.memory[i + 5] = f;
            this.memory[i + 6] = g;
            this.memory[i + 7] = h;
        }

        // second pass spreads the seed through the whole state
        if(useSeed) {
            for(int i = 0; i < 256; i += 8) {
                a += this.memory[i];
                b += this.memory[i + 1];
                c += this.memory[i + 2];
                d += this.memory[i + 3];
                e += this.memory[i + 4];
                f += this.memory[i + 5];
                g += this.memory[i + 6];
                h += this.memory[i + 7];
                a ^= b << 11; d += a; b += c;
                b ^= c >>> 2; e += b; c += d;
                c ^= d << 8; f += c; d += e;
                d ^= e >>> 16; g += d; e += f;
                e ^= f << 10; h += e; f += g;
                f ^= g >>> 4; a += f; g += h;
                g ^= h << 8; b += g; h += a;
                h ^= a >>> 9; c += h; a += b;
                this.memory[i] = a;
                this.memory[i + 1] = b;
                this.memory[i + 2] = c;
                this.memory[i + 3] = d;
                this.memory[i + 4] = e;
                this.memory[i + 5] = f;
                this.memory[i + 6] = g;
                this.memory[i + 7] = h;
            }
        }

        // The first batch is produced at once, so results holds fresh output when mix returns, and
        // remaining is set to the full 256.
        this.generate();
        this.remaining = 256;
    }
}
