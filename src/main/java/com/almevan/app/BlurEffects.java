/*
 * Builds Gaussian blur RenderEffects that differ only in how pixels past the source edges are
 * filled, and removes any effect from an ImageView; RenderEffect exists only on API 31 and later.
 */
package com.almevan.app;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.widget.ImageView;

public abstract class BlurEffects {
    public static RenderEffect createDecalBlurEffect(float f, float f2) {
        // DECAL treats pixels outside the source as transparent, so blurred edges fade out.
        Shader.TileMode tileMode = Shader.TileMode.DECAL;
        return RenderEffect.createBlurEffect(f, f2, tileMode);
    }

    public static void clearRenderEffect(ImageView imageView) {
        imageView.setRenderEffect(null);
    }

    public static RenderEffect createClampBlurEffect(float f, float f2) {
        // CLAMP repeats the edge pixels outward, so edges stay opaque.
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        return RenderEffect.createBlurEffect(f, f2, tileMode);
    }
}
