package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.util.Rect;

/**
 * Dialog that displays two images, one on left part of the screen, second on right part of the screen.
 * 
 */
public final class SlidingPanel {
    /**
     * Possible state of the dialog.
     */
    public static final int PANEL_HIDDEN = 0;
    public static final int PANEL_APPEARING = 1;
    public static final int PANEL_SHOWN = 2;
    public static final int PANEL_HIDING = 3;
    /**
     * Current state of the dialog.
     */
    private int state;
    /**
     * The sprite used for sliding in animation.
     */
    private Sprite sprite;
    /**
     * Current position of the left and right part of the dialog window.
     */
    private Rect leftBounds, rightBounds;
    /**
     * Current speed of opening/closing of the dialog window.
     */
    private int speed;
    /**
     * Frame of the left part of the dialog.
     */
    private int leftFrame = -1;
    /**
     * Frame of the right part of the dialog.
     */
    private int rightFrame = -1;

    /**
     * Create and initialize SlidingPanel.
     * 
     * @param s sprite associated with the panel
     */
    public SlidingPanel(Sprite s) {
        sprite = s;
        // Both parts are two sprite widths wide and rest on the screen's bottom edge. Their height
        // is the same size table entry RotatingSelector.paintBackground uses for its band.
        leftBounds = new Rect(-sprite.getWidth() << 1, GameScreen.screenHeight - GraphicsResources.sizes_b[5],
                        sprite.getWidth() << 1, GraphicsResources.sizes_b[5]);
        rightBounds =
                        new Rect(GameScreen.screenWidth, GameScreen.screenHeight - GraphicsResources.sizes_b[5],
                                        sprite.getWidth() << 1, GraphicsResources.sizes_b[5]);
        // state starts at PANEL_HIDDEN (0), so this call always starts the slide-in.
        show();
    }

    /**
     * Enable sliding in animation from left/right side of the screen being displayed by this panel.
     */
    public final void show() {
        // A repeated call while appearing or shown is ignored. From hiding, the slide restarts
        // from fully off screen rather than from where the parts are.
        if (state == SlidingPanel.PANEL_HIDDEN || state == SlidingPanel.PANEL_HIDING) {
            // animate in from both sides of the screen
            leftBounds.x = -leftBounds.width;
            rightBounds.x = GameScreen.screenWidth;
            // A speed of width / 8 brings the parts in over eight updates when the width divides
            // by 8, e.g. 40 px at 5 px per update.
            speed = leftBounds.width >> 3;
            state = SlidingPanel.PANEL_APPEARING;
        }
    }

    /**
     * Enable sliding out animation from left/right side of the screen being displayed by this dialog.
     */
    public final void hide() {
        // As in show(), the parts jump to their end positions first, so hiding an appearing panel
        // starts from fully shown.
        if (state == SlidingPanel.PANEL_SHOWN || state == SlidingPanel.PANEL_APPEARING) {
            leftBounds.x = 0;
            rightBounds.x = GameScreen.screenWidth - rightBounds.width;
            speed = -leftBounds.width >> 3;
            state = SlidingPanel.PANEL_HIDING;
        }
    }

    /**
     * Sets the sprite frames for the left part and right part of the dialog.
     * 
     * @param left frame represented on left part of the dialog
     * @param right frame represented on right part of the dialog
     */
    public final void setFrames(int left, int right) {
        leftFrame = left;
        rightFrame = right;
    }

    /**
     * Returns this panel's state.
     * 
     * @return the current state of this panel
     */
    public final int getState() {
        return state;
    }

    /**
     * Update the state of the panel.
     * 
     * @return true if the panel has been updated
     */
    public final boolean update() {
        // The parts move mirror-wise by the same amount. Arrival is tested on the left part going
        // in and the right part going out, and both are then snapped to exact positions.
        if (speed > 0) {
            leftBounds.x += speed;
            rightBounds.x -= speed;
            if (leftBounds.x >= 0) {
                // dialog is fully slided in, now will be displayed until hidden
                leftBounds.x = 0;
                rightBounds.x = GameScreen.screenWidth - rightBounds.width;
                speed = 0;
                state = PANEL_SHOWN;
            }
            return true;
        }
        if (speed < 0) {
            leftBounds.x += speed;
            rightBounds.x -= speed;
            if (rightBounds.x >= GameScreen.screenWidth) {
                // dialog is fully slided out, will not be displayed until shown again
                leftBounds.x = -leftBounds.width;
                rightBounds.x = GameScreen.screenWidth;
                speed = 0;
                state = PANEL_HIDDEN;
            }
            return true;
        }
        return false;
    }

    /**
     * Render the current image representing the panel.
     * 
     * @param g target graphics context to be used for drawing
     */
    public final void paint(Graphics g) {
        // cover entire screen, to avoid clipping panel's animations
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // A frame below 0, the default until setFrames(), leaves that part undrawn.
        if (leftFrame >= 0) {
            sprite.setFrame(leftFrame);
            sprite.setPosition(leftBounds.centerX() - (sprite.getWidth() >> 1), leftBounds.centerY()
                            - (sprite.getHeight() >> 1));
            sprite.paint(g);
        }
        if (rightFrame >= 0) {
            sprite.setFrame(rightFrame);
            sprite.setPosition(rightBounds.centerX() - (sprite.getWidth() >> 1), rightBounds.centerY()
                            - (sprite.getHeight() >> 1));
            sprite.paint(g);
        }
    }
}
