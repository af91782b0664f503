package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.input.KeyInput;
import sk.minotra.util.Rect;

/**
 * A menu of item slots that slide up from a base line, with one item selected.
 * 
 */
public final class RotatingSelector {
    /**
     * Possible states of the panel.
     * <p>
     * State is defined as an integer value. The state can be one of the following values:
     * <ul>
     * <li>IDLE - the slots are hidden</li>
     * <li>SELECTING - the slots are sliding up</li>
     * <li>SHOWN - the slots are displayed on the screen</li>
     * <li>UNSELECTING - the slots are sliding down</li>
     * </ul>
     * </p>
     */
    public static final int IDLE = 0;
    public static final int SELECTING = 1;
    public static final int SHOWN = 2;
    public static final int UNSELECTING = 3;
    /**
     * Draw background graphics for a rotating menu.
     * 
     * @param g the target graphics context
     */
    public static void paintBackground(Graphics g) {
        // Image 13 is tiled leftwards from the right edge until the left screen edge is covered,
        // bottom-aligned.
        if (GraphicsResources.images[13] != null) {
            int dx = GraphicsResources.images[13].getWidth();
            for (int x = GameScreen.screenWidth - dx; x + dx >= 0; x -= dx)
                g.drawImage(GraphicsResources.images[13], x, GameScreen.screenHeight
                                - GraphicsResources.images[13].getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            // Without that image, a 1 px white line tops a band coloured from monthColors by
            // seasonIndex.
            int panelHeight = GraphicsResources.sizes_b[5];
            int y = GameScreen.screenHeight - panelHeight;
            g.setColor(0xffffff);
            g.fillRect(0, y, GameScreen.screenWidth, 1);
            g.setColor(GraphicsResources.color_sheme[4 + GraphicsResources.season_id]);
            g.fillRect(0, y + 1, GameScreen.screenWidth, panelHeight - 1);
        }
        // Image 14, when present, is drawn last, anchored to the bottom-right corner.
        if (GraphicsResources.images[14] != null) {
            g.drawImage(GraphicsResources.images[14], GameScreen.screenWidth, GameScreen.screenHeight,
                            Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    /**
     * Current state of the menu.
     */
    private int state;
    /**
     * Regions of rotating item slots.
     */
    private Rect[] slots;
    /**
     * Index of currently selected item.
     */
    private int cursor;
    /**
     * Order in which is the rotating panel displaying items.
     */
    private int[] order;
    /**
     * Y position of the bottom of the panel.
     */
    private int baseY;
    /**
     * Height of a single slot of the panel.
     */
    private int slotHeight;
    /**
     * Sprite used for drawing selected and non-selected item.
     */
    private Sprite itemSprite;
    /**
     * Sprite used for drawing item contents.
     */
    private Sprite iconSprite;

    public RotatingSelector() {}

    /**
     * Create and initialize RotatingSelector.
     * 
     * @param s sprite used for rotating items
     * @param i sprite that will draw the item contained in every slot
     * @param x X position of the panel
     * @param y Y position of the bottom of the panel
     */
    public RotatingSelector(Sprite s, Sprite i, int x, int y) {
        order = null;
        itemSprite = s;
        iconSprite = i;
        state = IDLE;
        cursor = 0;
        // The slot pitch is the sprite height plus a 1 px gap.
        slotHeight = itemSprite.getHeight() + 1;
        baseY = y;
        // All slots start on the base line, where paint() skips them. Entries of order index this
        // array, so they must lie in 0..3; each is also used as the icon frame.
        int slotCount = 4;
        slots = new Rect[slotCount];
        slots[0] = new Rect(x, y, s.getWidth(), s.getHeight());
        slots[1] = new Rect(x, y, s.getWidth(), s.getHeight());
        slots[3] = new Rect(x, y, s.getWidth(), s.getHeight());
        slots[2] = new Rect(x, y, s.getWidth(), s.getHeight());
    }

    /**
     * Initialize the item order of the rotating menu.
     * 
     * @param newOrder order array
     */
    public final void setOrder(int[] newOrder) {
        order = newOrder;
    }

    /**
     * Enable rotating panel selection animation.
     */
    public final void start() {
        state = SELECTING;
    }

    /**
     * Enable rotating panel unselection animation.
     */
    public final void stop() {
        state = UNSELECTING;
    }

    /**
     * Returns menu panel state.
     * 
     * @return menu's state
     */
    public final int getState() {
        return state;
    }

    /**
     * Get the currently selected item.
     * 
     * @return currently selected item from the order array
     */
    public final int getCurrent() {
        // The cursor position is mapped through order, so order must be set first.
        return order[cursor];
    }

    /**
     * Update the menu panel.
     * 
     * @return true if the panel has been updated
     */
    public final boolean animate() {
        if (order != null) {
            int change = 0;
            // Starting from the base line, item i moves (i + 1) * (slotHeight / 4) per call toward
            // a stop i + 1 slots above the base. All items therefore arrive in the same call; a 20
            // px pitch takes four calls.
            if (state == SELECTING) {
                for (int i = 0; i < order.length; i++) {
                    change -= slotHeight >> 2;
                    slots[order[i]].y += change;
                    // The state changes as soon as any item is clamped. Since the items arrive
                    // together, that is the call in which all have stopped.
                    if (slots[order[i]].y <= baseY - slotHeight * (i + 1)) {
                        slots[order[i]].y = baseY - slotHeight * (i + 1);
                        state = SHOWN;
                    }
                }
                return true;
            } else if (state == UNSELECTING) {
                // Items slide back down with the same per-position speeds until they reach the
                // base line, and the state becomes IDLE.
                for (int i = 0; i < order.length; i++) {
                    change += slotHeight >> 2;
                    slots[order[i]].y += change;
                    if (slots[order[i]].y >= baseY) {
                        slots[order[i]].y = baseY;
                        state = IDLE;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Render the rotating items.
     * 
     * @param g the graphics context to be used for drawing
     */
    public final void paint(Graphics g) {
        if (order != null && state != IDLE) {
            for (int i = 0; i < order.length; i++) {
                // Slots at or below the base line are hidden.
                if (slots[order[i]].y < baseY) {
                    itemSprite.setPosition(slots[order[i]].x, slots[order[i]].y);
                    // cursor counts positions in order, not item ids; frame 1 marks the selected
                    // position.
                    if (cursor == i) {
                        itemSprite.setFrame(1);
                    } else {
                        itemSprite.setFrame(0);
                    }
                    itemSprite.paint(g);
                    iconSprite.setPosition(slots[order[i]].centerX() - (iconSprite.getWidth() >> 1), slots[order[i]].centerY()
                                    - (iconSprite.getHeight() >> 1));
                    iconSprite.setFrame(order[i]);
                    iconSprite.paint(g);
                }
            }
        }
    }

    /**
     * Handle a key event.
     * 
     * @param code key code of the button
     * @return if the key has been handled
     */
    public final boolean handleKey(int code) {
        // Action 1 moves the cursor to the next position and action 2 to the previous one, both
        // wrapping around. order must be set before keys arrive.
        if (KeyInput.matchesAction(1, code)) {
            cursor++;
            if (cursor > order.length - 1)
                cursor = 0;
            return true;
        } else if (KeyInput.matchesAction(2, code)) {
            cursor--;
            if (cursor < 0)
                cursor = order.length - 1;
            return true;
        }
        return false;
    }
}
