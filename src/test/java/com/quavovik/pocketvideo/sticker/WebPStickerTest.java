/*
 * Checks that DPSticker decodes still and animated WebP stickers into frames with the expected
 * count, aspect ratio, size and colours, and that a truncated GIF or a malformed WebP yields zero
 * frames instead of an exception. Stickers are built from a file path wrapped in GifSettings, with
 * a fresh project's sticker folder as the place files go. The decoded bitmaps are read through
 * DPSticker's private frames field by reflection.
 */
package com.quavovik.pocketvideo.sticker;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quavovik.pocketvideo.AppTestCase;
import com.quavovik.pocketvideo.TestMedia;
import com.quavovik.pocketvideo.model.GifSettings;
import com.quavovik.pocketvideo.model.ProjectManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class WebPStickerTest extends AppTestCase {

    /** A sticker imported from a file on the device, as the scene editor loads it. */
    private static DPSticker importSticker(String name) throws Exception {
        // Each call creates a new project, so every imported sticker has a folder of its own.
        File file = TestMedia.copy(name, ProjectManager.getInstance().createProject().getStickerDir());
        return new DPSticker(new GifSettings(file.getPath()), null, null);
    }

    @SuppressWarnings("unchecked")
    private static List<Bitmap> frames(DPSticker sticker) throws Exception {
        // The field is looked up by name, so renaming it in DPSticker breaks this helper at run
        // time rather than at compile time.
        Field frames = DPSticker.class.getDeclaredField("frames");
        frames.setAccessible(true);
        return (List<Bitmap>) frames.get(sticker);
    }

    @Test
    public void stillWebPDecodesIntoOneFrame() throws Exception {
        DPSticker sticker = importSticker(TestMedia.STILL_WEBP);
        assertEquals(1, sticker.getFrameCount());
        assertEquals(2f, sticker.getAspectRatio(), 0.001f);
        // Pixel (20, 10) is the point sampled in every test's frames.
        assertEquals(Color.RED, frames(sticker).get(0).getPixel(20, 10));
    }

    @Test
    public void animatedWebPDecodesEveryFrame() throws Exception {
        DPSticker sticker = importSticker(TestMedia.ANIMATED_WEBP);
        List<Bitmap> frames = frames(sticker);
        // Frames keep file order (red, green, blue at the same pixel), and the last one still has
        // the full width of 40.
        assertEquals(3, frames.size());
        assertEquals(Color.RED, frames.get(0).getPixel(20, 10));
        assertEquals(Color.GREEN, frames.get(1).getPixel(20, 10));
        assertEquals(Color.BLUE, frames.get(2).getPixel(20, 10));
        assertEquals(40, frames.get(2).getWidth());
    }

    @Test
    public void aGifCutShortAndABrokenWebPGiveNoFrames() throws Exception {
        File dir = ProjectManager.getInstance().createProject().getStickerDir();
        // Created here because these files are written directly rather than through
        // TestMedia.copy.
        dir.mkdirs();
        // a 2x2 GIF whose global table of four colours ends after the first
        File gif = new File(dir, "cut.gif");
        java.nio.file.Files.write(gif.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x81, 0, 0, (byte) 255, 0, 0});
        // A cut GIF must give a frame count of 0 rather than an exception escaping the
        // constructor.
        assertEquals(0, new DPSticker(new GifSettings(gif.getPath()), null, null).getFrameCount());

        File webp = new File(dir, "broken.webp");
        // Has the RIFF and WEBP markers but no valid image data after them.
        java.nio.file.Files.write(webp.toPath(), "RIFF\0\0\0\0WEBPVP8 broken".getBytes("US-ASCII"));
        assertEquals(0, new DPSticker(new GifSettings(webp.getPath()), null, null).getFrameCount());
    }
}
