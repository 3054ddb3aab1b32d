package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    /** Set by start(), cleared by stop(). */
    public boolean active = false;

    /**
     * Subclasses overriding start or stop must call super, since active is only set there.
     */
    public abstract void update();

    public abstract void draw(Graphics g);

    /** Default implementation is a no-op. */
    public void onVisibleChanged(boolean visible) {
    }

    /** Default implementation is a no-op. */
    public void onKey(int key) {
    }

    /** Sets {@code active = true}. */
    public void start() {
        active = true;
    }

    /** Sets {@code active = false}. */
    public void stop() {
        active = false;
    }

    public abstract boolean onEnter();

    /** Default implementation is a no-op. */
    public void onLeave() {
    }
}
