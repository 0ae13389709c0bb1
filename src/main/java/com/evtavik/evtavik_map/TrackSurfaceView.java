/*
 * Draws up to three lines of red text on a transparent surface layered above other views. Callers
 * fill the text array, using clearText to blank it, and then call refresh. refresh locks the
 * surface canvas, runs draw, which calls onDraw, and posts the frame. It needs the holder that
 * surfaceCreated saves.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TrackSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
    SurfaceHolder _holder;
    String[] text;
    /**
     * Fixed number of text lines; it sizes the array and bounds both loops.
     */
    final int countString = 3;

    public TrackSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public TrackSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public TrackSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears to fully transparent so text from the previous frame does not remain.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Paint p = new Paint();
        p.setStrokeWidth(2);
        p.setColor(Color.RED);
        // Text height is a fifteenth of the width. A width of 720 gives 48 px, so the baselines
        // fall at 53, 106 and 159; empty lines are skipped but keep their slot.
        int txtSize = canvas.getWidth() / 15;
        p.setTextSize(txtSize);
        for (int i = 0; i < countString; i++) {
            // координаты x, y (...точки начала текста)
            if (text[i].length() > 0) canvas.drawText(text[i], 0, (i + 1) * (txtSize + 5), p);
        }
    }

    void clearText() {
        for (int i = 0; i < countString; i++) {
            text[i] = "";
        }
    }

    private void init(Context context) {
        text = new String[countString];
        clearText();
        getHolder().addCallback(this);
        // On-top z-order together with the transparent pixel format lets the views below show
        // through everywhere except the text.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    void refresh() {
        Canvas c = _holder.lockCanvas(null);
        draw(c);
        _holder.unlockCanvasAndPost(c);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _holder = holder;
        refresh();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
