/*
 * Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * It is only a MIDP 2.0 Canvas that takes the whole screen, so the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this stub defines no soft-key constants and keeps addCommand
     * working rather than throwing IllegalStateException.
     */
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
