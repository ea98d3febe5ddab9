/*
 * Decodes a GIF stream into a list of full-canvas bitmaps, each paired with its delay.
 * decodeStream resets state, readHeader reads the screen size and global colour table, and
 * readContents walks the blocks: extensions set disposal, transparency, delay and loop count, and
 * each image descriptor goes to readFrame. readFrame picks a colour table, decodeLzw fills
 * pixelIndices, and renderFrame draws them over the previous canvas. resetFrameState then copies
 * the frame's geometry and disposal into the last* fields that the next renderFrame reads, and any
 * nonzero status ends the block loop.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder implements ImageDecoder {

    private static class Frame {
        public Bitmap bitmap;
        public int delay;

        public Frame(Bitmap bitmap, int delay) {
            this.bitmap = bitmap;
            this.delay = delay;
        }
    }

    protected InputStream input;
    /**
     * Zero while decoding succeeds; 1 is set for read or format problems and 2 for a null stream,
     * and any nonzero value stops readContents.
     */
    protected int status;
    protected int width;
    protected int height;
    protected boolean hasGlobalTable;
    protected int globalTableSize;
    protected int[] globalColorTable;
    protected int[] localColorTable;
    /**
     * Points at the local table when the frame has one, otherwise at the global table; renderFrame
     * maps indices through it.
     */
    protected int[] activeColorTable;
    protected int backgroundIndex;
    protected int backgroundColor;
    protected int lastBackgroundColor;
    protected int pixelAspect;
    protected boolean hasLocalTable;
    protected boolean interlaced;
    protected int localTableSize;
    protected int transparentIndex;
    protected Bitmap previousFrame;
    protected int loopCount = 1;

    protected int frameX;
    protected int frameY;
    protected int frameWidth;
    protected int frameHeight;

    /**
     * Rectangle of the frame drawn before the current one, used by renderFrame to clear that area
     * when its disposal was 2.
     */
    protected int lastX;
    protected int lastY;
    protected int lastWidth;
    protected int lastHeight;

    protected Bitmap currentFrame;
    protected int frameCount;
    protected Vector<Frame> frames;
    /**
     * Holds one data sub-block; its length byte is at most 255, so 256 bytes fit any block.
     */
    protected byte[] block = new byte[256];
    protected int blockSize = 0;
    protected int disposalMethod = 0;
    protected int lastDisposal = 0;
    protected boolean hasTransparency = false;
    protected int delay = 0;
    /**
     * LZW work buffers, created on first use and reused across frames; pixelIndices is reallocated
     * only when a frame needs more pixels.
     */
    protected byte[] pixelIndices;
    protected short[] prefixTable;
    protected byte[] suffixTable;
    protected byte[] pixelStack;


    @Override
    public int frameCount() {
        return frameCount;
    }

    @Override
    public Bitmap getFrame(int n) {
        if (frameCount <= 0) {
            return null;
        }
        // The index wraps, so with 4 frames a request for 6 returns frame 2.
        n = n % frameCount;
        return ((Frame) frames.elementAt(n)).bitmap;
    }

    @Override
    public boolean decodeStream(InputStream inputStream) {
        reset();
        if (inputStream != null) {
            this.input = inputStream;
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = 1;
                }
            }
        } else {
            status = 2;
        }
        try {
            inputStream.close();
        } catch (Exception e) {

        }
        return status == 0;
    }

    protected void renderFrame() {
        int x, y, colour, fillValue;

        // The canvas covers the whole logical screen and starts as all zero, which stays
        // transparent where nothing is drawn.
        int pixelCount = width * height;
        int[] frameData = new int[pixelCount];

        // A last disposal of 0 leaves the canvas blank; any other value starts from a copy of a
        // previous canvas.
        if (lastDisposal > 0) {

            if (lastDisposal == 3) {
                // frameCount already counts the current frame, so with frameCount 4 this picks
                // stored frame 1, and with 2 or fewer the canvas starts blank.
                int n = frameCount - 2;
                if (n > 0) {
                    previousFrame = getFrame(n - 1);
                } else {
                    previousFrame = null;
                }
            }

            if (previousFrame != null) {
                previousFrame.getPixels(frameData, 0, width, 0, 0, width,
                        height);

                if (lastDisposal == 2) {

                    // The cleared rectangle becomes the saved background colour, or fully
                    // transparent 0 when the current frame has a transparent index.
                    if (!hasTransparency) {
                        fillValue = lastBackgroundColor;
                    } else {
                        fillValue = 0;
                    }

                    for (y = 0; y < lastHeight; y++) {

                        int row = lastY + y;
                        // Rows and columns of the old rectangle are clipped to the canvas, e.g.
                        // lastX -5 with width 20 clears columns 0 to 14.
                        if (row < 0 || row >= height) {
                            continue;
                        }
                        int n1 = row * width + Math.max(lastX, 0);
                        int n2 = row * width + Math.min(lastX + lastWidth, width);

                        for (; n1 < n2; n1++) {
                            frameData[n1] = fillValue;
                        }
                    }
                }
            }
        }

        // Interlaced rows come in four passes, every 8th from 0, every 8th from 4, every 4th from
        // 2, every 2nd from 1; a 10-row frame maps to rows 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int iline = 0; int iPass = 1; int inc = 8;

        for (int i = 0; i < frameHeight; i++) {

            if (interlaced) {
                if (iline >= frameHeight) {
                    iPass++;
                    switch (iPass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                        default:
                            break;
                    }
                }
                y = iline;
                iline += inc;
            } else {
                y = i;
            }
            y += frameY;

            // Rows outside the canvas are skipped, but i still advances so later rows read the
            // right source indices.
            if (y >= 0 && y < height) {
                int line = y * width;
                x = line + frameX;
                int end = x + frameWidth;
                // end is clipped to the canvas row's right edge so a wide or offset frame cannot
                // write into the next row.
                if (line + width < end) {
                    end = line + width;
                }

                int j = i * frameWidth;
                if (x < line) {
                    j += line - x;
                    x = line;
                }
                for (; x < end; x++) {
                    int index = pixelIndices[j++] & 0xff;
                    colour = activeColorTable[index];

                    // Colour 0 is skipped, so the transparent entry that readFrame zeroed, and
                    // table entries past the real colours, keep the canvas pixel below.
                    if (colour != 0) {
                        frameData[x] = colour;
                    }
                }
            }
        }

        currentFrame = Bitmap.createBitmap(frameData, width, height,
                Bitmap.Config.ARGB_4444);
    }

    protected int[] readColorTable(int ncolors) {

        int count = ncolors * 3;

        byte[] c = new byte[count];
        int n = 0;
        try {
            // A stream may hand over fewer bytes a call, so it is read until the table or its end.
            while (n < count) {
                int read = input.read(c, n, count - n);
                if (read < 0) {
                    break;
                }
                n += read;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A short table sets status 1 and returns null, which readFrame then treats as a missing
        // table.
        if (n < count) {
            status = 1;
            return null;
        } else {
            int[] colorTable = new int[256]; // max size to avoid bounds checks
            int i = 0;
            int j = 0;
            while (i < ncolors) {
                int r = c[j++] & 0xff;
                int g = c[j++] & 0xff;
                int b = c[j++] & 0xff;
                // Opaque ARGB packing, e.g. bytes 255, 128, 0 become 0xFFFF8000.
                colorTable[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
            return colorTable;
        }
    }

    protected void decodeLzw() {

        // The long product rejects sizes whose pixel count would overflow an int before anything
        // is allocated.
        if (frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = 1;
            return;
        }
        int npix = frameWidth * frameHeight;

        if ((pixelIndices == null) || (pixelIndices.length < npix)) {
            pixelIndices = new byte[npix];
        }

        if (prefixTable == null)
            prefixTable = new short[4096];
        if (suffixTable == null)
            suffixTable = new byte[4096];
        if (pixelStack == null)
            pixelStack = new byte[4097];

        int datum, first, top, pi, bits, codeSize, clear, code;

        int inCode, old, codeMask, end;

        int leftoverBits = 0;
        int blockPosition = 0;

        int dataSize = readByte();

        // e.g. dataSize 8 gives clear 256, end 257, first free code 258, and 9-bit codes with mask
        // 511.
        clear = 1 << dataSize;
        end = clear + 1;
        int available = clear + 2;
        old = -1;
        codeSize = dataSize + 1;
        codeMask = (1 << codeSize) - 1;
        for (code = 0; code < clear; code++) {
            prefixTable[code] = 0;
            suffixTable[code] = (byte) code;
        }

        // Decode GIF pixel stream.
        datum = bits = 0;
        pi = 0; int i = 0;
        for (first = 0, top = 0; i < npix;) {
            if (top == 0) {
                // Bytes are added above the bits already held, so codes are taken least
                // significant bit first across sub-block boundaries.
                if (bits < codeSize) {

                    if (leftoverBits == 0) {
                        leftoverBits = readBlock();
                        // A zero-length or failed block ends the data; pixels not yet produced are
                        // zeroed below.
                        if (leftoverBits <= 0) {

                            break;
                        }
                        blockPosition = 0; // Next position in subblock.
                    }

                    int val = block[blockPosition] & 0xff;
                    datum += val << bits;
                    bits += 8;
                    blockPosition++;
                    leftoverBits--;
                    continue;
                }

                code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // A code beyond the next free slot is invalid and the end code finishes the image;
                // both stop decoding.
                if ((code > available) || (code == end)) {

                    break;
                }

                // Clear resets the code width and dictionary, and the next code is taken as a
                // fresh first code.
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }

                if (old == -1) {
                    pixelStack[top++] = suffixTable[code];
                    old = code;
                    first = code;
                    continue;
                }
                inCode = code;
                // A code equal to the next free slot means the previous string plus its own first
                // pixel, so that pixel is pushed first.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old;
                }
                // Strings expand back to front onto pixelStack and are popped one per loop, so
                // pixels come out in order.
                while (code > clear) {
                    pixelStack[top++] = suffixTable[code];
                    code = prefixTable[code];
                }
                first = suffixTable[code] & 0xff;

                // Once all 4096 slots are used, decoding stops rather than growing the table.
                if (available >= 4096) {
                    break;
                }

                byte d = (byte) first;
                pixelStack[top++] = d;
                prefixTable[available] = (short) old;
                suffixTable[available] = (byte) first;
                available++;
                // The width grows when the next free code needs another bit, e.g. available 512
                // with mask 511 gives 10-bit codes and mask 1023.
                if (((available & codeMask) == 0) && (available < 4096)) {
                    codeSize++;
                    codeMask += available;
                }
                old = inCode;
            }

            // Each pass outputs one pixel from the stack; new codes are read only when it is
            // empty.
            top--;

            pixelIndices[pi++] = pixelStack[top];
            i++;
        }

        for (i = pi; i < npix; i++) {
            pixelIndices[i] = 0; // clear missing pixels
        }
    }

    protected boolean hasError() {
        return status != 0;
    }

    protected void reset() {
        status = 0;
        frameCount = 0;
        frames = new Vector<>();
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * At end of stream this returns -1 as an ordinary value; only an exception sets status.
     */
    protected int readByte() {
        int curByte = 0;
        try {
            curByte = input.read();
        } catch (Exception e) {
            status = 1;
        }
        return curByte;
    }

    /**
     * Reads a length byte, then loops until that many bytes arrive; returns the count read, 0 for
     * a terminator.
     */
    protected int readBlock() {
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {
            try {
                int count = 0;
                while (n < blockSize) {
                    count = input.read(block, n, blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (n < blockSize) {
                status = 1;
            }
        }
        return n;
    }

    protected void readContents() {
        boolean done = false;
        // Runs until the trailer or an error; end of stream reads as -1, hits the default case and
        // sets status 1.
        while (!(done || hasError())) {
            int code = readByte();
            switch (code) {

                case 0x2C: // image separator
                    readFrame();
                    break;

                case 0x21: // extension
                    code = readByte();
                    switch (code) {
                        case 0xf9: // graphics control extension
                            readGraphicControl();
                            break;

                        case 0xff: // application extension
                            readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                readLoopCount();
                            } else {
                                skipSubBlocks();
                            }
                            break;

                        case 0xfe:// comment extension
                            skipSubBlocks();
                            break;

                        case 0x01:// plain text extension
                            skipSubBlocks();
                            break;

                        default: // uninteresting extension
                            skipSubBlocks();
                    }
                    break;

                case 0x3b: // terminator
                    done = true;
                    break;

                default:
                    status = 1;
            }
        }
    }

    protected void readGraphicControl() {

        readByte(); // block size

        int packed = readByte(); // packed fields
        // Disposal is bits 2-4 of the packed byte; 0 is treated as 1, so the next frame starts
        // from this canvas.
        disposalMethod = (packed & 0x1c) >> 2;

        if (disposalMethod == 0) {
            disposalMethod = 1;
        }

        hasTransparency = (packed & 1) != 0;
        // The field counts hundredths of a second, e.g. 5 becomes 50 ms.
        delay = readShort() * 10; // delay in milliseconds
        transparentIndex = readByte();

        readByte(); // block terminator
    }

    protected void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = 1;
            return;
        }

        readLogicalScreen();

        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            status = 1;
            return;
        }

        if (hasGlobalTable && !hasError()) {
            globalColorTable = readColorTable(globalTableSize);
            if (globalColorTable != null) {
                backgroundColor = globalColorTable[backgroundIndex];
            }
        }
    }

    protected void readFrame() {

        frameX = readShort(); // image position x,y
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();

        // The packed byte holds the local table flag, interlace flag and table size, e.g. low bits
        // 7 give 2^8 = 256 colours.
        int packed = readByte();
        hasLocalTable = (packed & 0x80) != 0; // does this frame have a local
        // color table?

        localTableSize = (int) Math.pow(2, (packed & 0x07) + 1);

        interlaced = (packed & 0x40) != 0; // isInterlaced?

        if (hasLocalTable) { // read table
            localColorTable = readColorTable(localTableSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;
            // With the global table, a background index equal to the transparent index makes the
            // background fully transparent.
            if (backgroundIndex == transparentIndex) {
                backgroundColor = 0;
            }
        }

        int save = 0;
        // The transparent entry is zeroed so renderFrame skips it, and restored afterwards because
        // the table may be shared with later frames.
        if (hasTransparency && activeColorTable != null) {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
        }

        if (activeColorTable == null) {
            status = 1;
        }

        if (hasError()) {
            return;
        }

        decodeLzw();

        skipSubBlocks();

        if (hasError()) {
            return;
        }

        // Counting before renderFrame matters: its disposal-3 lookup expects the current frame
        // already included.
        frameCount++;

        currentFrame = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_4444);
        renderFrame();

        frames.addElement(new Frame(currentFrame, delay));

        if (hasTransparency) {
            activeColorTable[transparentIndex] = save;
        }
        // Must follow adding the frame, since it records this frame as previous for the next one
        // and clears per-frame extension values.
        resetFrameState();
    }

    protected void readLogicalScreen() {
        width = readShort();
        height = readShort();
        int packed = readByte();

        hasGlobalTable = (packed & 0x80) != 0;

        // 2 << n equals 2^(n+1), e.g. low bits 3 give 16 colours.
        globalTableSize = 2 << (packed & 7);
        backgroundIndex = readByte();
        pixelAspect = readByte();
    }

    protected void readLoopCount() {
        do {
            readBlock();
            // A sub-block starting with 1 carries a little-endian loop count, e.g. bytes 1, 5, 0
            // give 5; reading continues to the terminator.
            if (block[0] == 1) {
                int b1 = block[1] & 0xff;
                int b2 = block[2] & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while ((blockSize > 0) && !hasError());
    }

    protected int readShort() {
        // Little-endian, e.g. bytes 0x40, 0x01 give 320.
        return readByte() | (readByte() << 8);
    }

    protected void resetFrameState() {
        lastDisposal = disposalMethod;
        lastX = frameX;
        lastY = frameY;
        lastWidth = frameWidth;
        lastHeight = frameHeight;
        previousFrame = currentFrame;
        lastBackgroundColor = backgroundColor;
        disposalMethod = 0;
        hasTransparency = false;
        delay = 0;
        localColorTable = null;
    }

    protected void skipSubBlocks() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }
}
