/*
 * Holds a looping keyframe animation and evaluates it at a given time, either as a transform
 * matrix or as an opacity. MotionDataLoader fills every slot through setKeyframe. applyAt and
 * opacityAt then wrap the elapsed time by the last keyframe's time, find the first keyframe at or
 * after it and linearly interpolate from the one before. Keyframe times must rise from the first
 * slot to the last, since the last time serves as the loop length. The transform is built in two
 * static scratch matrices shared by all tracks and then copied into the caller's matrix.
 */
package com.quavovik.pocketvideo.sticker;

import jp.narr.gpuimage.geom.Matrix4f;
import jp.narr.gpuimage.geom.Vector3f;

public class MotionTrack {
    
    private static Matrix4f offsetMatrix = new Matrix4f();
    private static Matrix4f poseMatrix = new Matrix4f();
    private Keyframe[] keyframes;
    
    public MotionTrack(int keyframeCount){
        keyframes = new Keyframe[keyframeCount];
    }

    /**
     * The loop length is the last keyframe's time; with no keyframes it is 0.
     */
    private float getDuration(){
        if(keyframes.length == 0) return 0;
        return keyframes[keyframes.length - 1].time;
    }
    
    /**
     * t=0 gives a and t=1 gives b, e.g. t=0.25 between 10 and 20 gives 12.5.
     */
    private float lerp(float t, float a, float b){
        return t*b + (1-t)*a;
    }
    
    private Vector3f interpolateVector(float t, Vector3f va, Vector3f vb){
        return new Vector3f(
                lerp(t, va.x, vb.x),
                lerp(t, va.y, vb.y),
                lerp(t, va.z, vb.z)
        );
    }
    
    private void applyBetween(Matrix4f matrix, float elapsed, Keyframe a, Keyframe b){
        // Fraction of the way from a to b, e.g. elapsed 1.3 between times 1.0 and 1.5 gives 0.6.
        float t = (float) (elapsed - a.time) / (float) (b.time - a.time);
        Vector3f pos = interpolateVector(t, a.position, b.position);
        Vector3f scl = interpolateVector(t, a.scale, b.scale);
        float rot = lerp(t, a.rotation, b.rotation);
        
        applyTransform(matrix, pos, scl, rot);
    }
    
    private void applyKeyframe(Matrix4f matrix, Keyframe last){
        applyTransform(matrix, last.position, last.scale, last.rotation);
    }
    
    /**
     * Rebuilds the shared pose matrix as identity, then applies scale, translate and
     * multiplication by a Z rotation. The result is copied into matrix, so callers never hold the
     * shared scratch matrix.
     */
    private void applyTransform(Matrix4f matrix, Vector3f pos, Vector3f scl, float rot){
        offsetMatrix.setRotationZ(rot);
        poseMatrix.setIdentity();
        poseMatrix.scale(scl.x, scl.y, scl.z);
        poseMatrix.translate(pos.x, pos.y, pos.z);
        poseMatrix.multiply(offsetMatrix);

        matrix.set(poseMatrix);
    }
    
    public float opacityAt(double elapsed){
        // Wraps the time into one loop, e.g. elapsed 5.3 with a duration of 2.0 gives 1.3.
        float duration = (float) (elapsed % getDuration());

        if(keyframes.length == 1) return keyframes[0].opacity;
        
        for(int i = 1; i < keyframes.length; i++){
            Keyframe a = keyframes[i - 1];
            Keyframe b = keyframes[i];

            if(b.time >= duration){
                return interpolateOpacity(duration, a, b);
            }
        }

        // Reached only when no keyframe time is at or after the wrapped time; the last opacity is
        // then held.
        return keyframes[keyframes.length - 1].opacity;
    }

    float interpolateOpacity(float elapsed, Keyframe a, Keyframe b){
        float t = (float) (elapsed - a.time) / (float) (b.time - a.time);
        return lerp(t, a.opacity, b.opacity);
    }

    public void applyAt(double elapsed, Matrix4f matrix){
        float duration = (float) (elapsed % getDuration());
        Keyframe last;
        
        // A single keyframe is used as is, so no interpolation divides by a zero time span.
        if(keyframes.length == 1){
            last = keyframes[0];
        }else{
            for(int i = 1; i < keyframes.length; i++){
                Keyframe a = keyframes[i - 1];
                Keyframe b = keyframes[i];

                // The first keyframe at or after the wrapped time closes the segment, and its
                // predecessor opens it.
                if(b.time >= duration){
                    applyBetween(matrix, duration, a, b);
                    return;
                }
            }

            last = keyframes[keyframes.length - 1];
        }
        
        applyKeyframe(matrix, last);
    }

    public void setKeyframe(int i, float time, Vector3f position, Vector3f scale, float rotation, float opacity){
        // Stores the given vectors by reference; Keyframe does not copy them.
        keyframes[i] = new Keyframe(time, position, scale, rotation, opacity);
    }

    public static class Keyframe {
        public float time;
        public Vector3f position;
        public Vector3f scale;
        public float rotation;
        public float opacity;

        public Keyframe(float time, Vector3f position, Vector3f scale, float rotation, float opacity){
            this.time = time;
            this.position = position;
            this.scale = scale;
            this.rotation = rotation;
            this.opacity = opacity;
        }
    }
}
