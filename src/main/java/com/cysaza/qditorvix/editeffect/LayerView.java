/*
 * A frame layout that paints by handing its canvas to a VixLayerMgr, once one is set and reports
 * itself valid. A mode set through setLVMode affects only the next onDraw: refresh-play composes
 * all layers before drawing, drawing-cache skips the layer drawing, and both then fall back to
 * undefined, where every draw just paints the layers.
 */
package com.cysaza.qditorvix.editeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.media.cysaza.VixLayerMgr;

public class LayerView extends FrameLayout
{
    public static final int LVMODE_UNDEFINED = 0;
    public static final int LVMODE_BUILDDRAWINGCASHE = 1;
    public static final int LVMODE_REFRESHPLAY = 2;


    private int mMode = LVMODE_UNDEFINED;
    protected VixLayerMgr mLayerMgr;

    public LayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Frame layouts skip onDraw by default, so without this the layer manager would never
        // paint.
        setWillNotDraw(false);
    }

    public void setLayerView(VixLayerMgr layers)
    {
        mLayerMgr = layers;
    }

    /**
     * Synchronized like onDraw, so a mode change cannot land between onDraw reading the mode and
     * resetting it; returns the mode it replaced.
     */
    public synchronized int setLVMode(int mode)
    {
        int previous = mMode;
        mMode = mode;
        return previous;
    }

    public Bitmap beginDrawingCache(int width,int height)
    {
        setLVMode(LVMODE_BUILDDRAWINGCASHE);
        layout(0, 0, width, height);
        buildDrawingCache();
        return getDrawingCache();
    }

    public void endDrawingCache()
    {
        destroyDrawingCache();
    }

    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mLayerMgr != null && mLayerMgr.isValid())
        {
            switch (mMode)
            {
                case LVMODE_REFRESHPLAY:
                    mLayerMgr.compAllRefreshPlay();
                    mMode = LVMODE_UNDEFINED;
                    break;
                case LVMODE_BUILDDRAWINGCASHE:
                    mMode = LVMODE_UNDEFINED;
                    return;
            }
            mLayerMgr.draw2screen(canvas);
        }
    }
}
