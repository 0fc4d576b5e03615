/*
 * Fluent builder that tints a drawable resource with a colour resource. withDrawable and
 * withColor, in either order, must come before applyTint, and applyTint must come before
 * getTintedDrawable. Each check throws if a step was missed.
 */
package com.branelor.modules.scnotes.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class DrawableTinter {
    
    private Drawable drawable;
    private Drawable tintedDrawable;
    private int color;
    
    private Context context;
    
    private DrawableTinter(Context context) {
        this.context = context;
    }
    
    public static DrawableTinter create(Context context) {
        return new DrawableTinter(context);
    }
    
    public DrawableTinter applyTint() {
        if (drawable == null) {
            throw new NullPointerException("You must set the drawable resource using the withDrawable() method");
        }
        // 0 counts as "colour not set", so a colour resource that resolves to 0 (fully transparent
        // black) is rejected too.
        if (color == 0) {
            throw new IllegalStateException("You must set the color to be defined by the withColor() method");
        }
        
        // mutate keeps the tint from spreading to other drawables loaded from the same resource,
        // which share constant state.
        tintedDrawable = drawable.mutate();
        tintedDrawable = DrawableCompat.wrap(tintedDrawable);
        DrawableCompat.setTint(tintedDrawable, color);
        // SRC_IN fills the drawable's opaque area with the tint colour and keeps the source alpha.
        DrawableCompat.setTintMode(tintedDrawable, PorterDuff.Mode.SRC_IN);
        
        return this;
    }
    
    public DrawableTinter withDrawable(int drawableRes) {
        this.drawable = ContextCompat.getDrawable(context, drawableRes);
        return this;
    }
    
    public Drawable getTintedDrawable() {
        if (tintedDrawable == null) {
            throw new NullPointerException("You must call the applyTint() method");
        }
        return tintedDrawable;
    }
    
    public DrawableTinter withColor(int colorRes) {
        this.color = ContextCompat.getColor(context, colorRes);
        return this;
    }
}
