/*
 * Loads a keyframe motion from a text asset under motions/ and turns it into a MotionTrack.
 * loadMotion maps a name to an entry of a fixed name table and reads a frame-count line. It then
 * reads five prefixed lines per keyframe, converts their units and calls setKeyframe.
 * getMotionName maps a table index back to a name. The parse helpers skip as many characters as
 * the prefix has, without checking them, and parse the rest.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;

import com.quavovik.pocketvideo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.StringTokenizer;

import jp.narr.gpuimage.geom.Vector3f;

public class MotionDataLoader {
    
    /**
     * Index 0 is the fallback for unmatched names and is never returned by getMotionName; indices
     * 1 to 4 are the selectable motions.
     */
    private static final String[] motionNames = {
            "",
            "motion1",
            "motion2",
            "motion3",
            "motion4"
    };

    private static int parseIntAfterPrefix(String line, String prefix){
        return Integer.parseInt(line.substring(prefix.length()).trim());
    }
    
    private static float parseFloatAfterPrefix(String line, String prefix){
        return Float.parseFloat(line.substring(prefix.length()).trim());
    }
    
    /**
     * Expects three comma-separated floats, e.g. "pos: 1.5,2,3" gives (1.5, 2, 3); fewer tokens
     * make nextToken throw NoSuchElementException.
     */
    private static Vector3f parseVectorAfterPrefix(String line, String prefix){
        String suffix = line.substring(prefix.length()).trim();
        StringTokenizer st = new StringTokenizer(suffix, ",");
        float x = Float.parseFloat(st.nextToken());
        float y = Float.parseFloat(st.nextToken());
        float z = Float.parseFloat(st.nextToken());

        return new Vector3f(x, y, z);
    }

    private static Random random = new Random();

    public static MotionTrack loadMotion(Context context, String name){
        if(name == null) return null;
        
        // A later match overwrites an earlier one, and a name not in the table keeps index 0.
        int motionNumber = 0;
        for(int i = 0; i < motionNames.length; i++){
            if(motionNames[i].equals(name))
                motionNumber = i;
        }

        String motionFileName = motionNames[motionNumber] + ".txt";

        // Only IOException is caught, so a missing asset returns null, while a malformed number or
        // missing line reaches the caller as an unchecked exception.
        try {
            InputStream file = context.getAssets().open("motions/" + motionFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(file));
            
            String line = reader.readLine();
            
            int keyframeCount = parseIntAfterPrefix( line, "frames:");
            Vector3f absPos = new Vector3f();
            
            // The track has exactly keyframeCount slots, and the loop below fills them in order.
            MotionTrack track = new MotionTrack(keyframeCount);
            
            for(int i = 0; i < keyframeCount; i++){
                String time     = reader.readLine();
                String position = reader.readLine();
                String scale    = reader.readLine();
                String rotation = reader.readLine();
                String opacity  = reader.readLine();
                
                float t = parseFloatAfterPrefix(time, "time:");
                Vector3f p = parseVectorAfterPrefix(position, "pos:");

                // The first keyframe's position becomes the origin and is stored as zero; later
                // positions are made relative to it and scaled by -0.5/32, e.g. an offset of 64
                // along x becomes -1.0.
                if(i == 0){
                    absPos.set(p);
                    p.set(0f, 0f, 0f);
                }else{
                    p.subtract(absPos);
                    p.scale(-0.5f / 32f);
                }

                Vector3f s = parseVectorAfterPrefix(scale, "scale:");
                // Scale is read as a percentage: 150 becomes 1.5.
                s.scale(1f/100f);

                float a = parseFloatAfterPrefix(rotation, "rot:");
                // Converts degrees to radians with the sign flipped, so 90 becomes about -1.571.
                a = a * -(float) Math.PI / 180f;

                float o = parseFloatAfterPrefix(opacity, "opacity:");
                // Converts the opacity percentage to a fraction: 80 becomes 0.8.
                o *= 0.01f;

                track.setKeyframe(i, t, p, s, a, o);
            }
            
            // skip the trailing line
            reader.readLine();
            
            reader.close();

            return track;
        }catch(IOException ex){
            Logger.errorWithThrowable("MotionDataLoader", "open motion file error", ex);
            return null;
        }
    }

    /**
     * Reverse lookup: 0 and any index at or beyond the table length give null.
     */
    public static String getMotionName(int num){
        if (num == 0)
            return null;

        if (num < motionNames.length)
            return motionNames[num];

        return null;
    }
}
