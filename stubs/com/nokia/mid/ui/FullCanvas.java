package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI full-screen canvas, which no package registry serves. It is a plain
 * MIDP 2.0 Canvas switched to full-screen mode, nothing more.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this stub defines no soft-key constants.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
