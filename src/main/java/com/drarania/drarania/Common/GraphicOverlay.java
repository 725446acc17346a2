/*
 * Keeps a list of graphics and paints each one, in the order added, whenever the view draws, so
 * later graphics cover earlier ones. Callers clear and add graphics, and each graphic keeps a
 * reference to its overlay.
 */
package com.drarania.drarania.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view on top of the camera preview that draws the graphics added to it.
 */
public class GraphicOverlay extends View {
    /**
     * Every access in add, clear and onDraw holds this list's lock, so a change from another
     * thread cannot happen while onDraw iterates.
     */
    private final List<Graphic> graphics = new ArrayList<Graphic>();

    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (graphics) {
            graphics.clear();
        }
    }

    /**
     * Nothing here requests a redraw, so the graphic appears on the next draw pass.
     */
    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
