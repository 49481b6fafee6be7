// Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas shown full screen, so
// that the soft keys reach keyPressed as raw key codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
