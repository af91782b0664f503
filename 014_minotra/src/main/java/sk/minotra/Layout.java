package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

/**
 * Static layout of the framed panels, drawn as nine-patches from sprite 6 (frames 0, 2, 6, 8 the
 * corners, 1 and 7 top and bottom, 3 and 5 the sides, 4 the fill). setMode, measure and prepare
 * must run before anything is read or drawn. The panel (panelCenterY, panelHeight) holds menus
 * and results, its inner content area (content*, menuCenterY) lists and grids, the small panel
 * (smallPanelHeight) mode info, and the dialog (dialogCenterY, dialogHeight) prompts and pauses.
 */
public final class Layout {
    private static boolean logo;
    private static Sprite frame;
    private static int tile;

    public static int centerX;
    public static int marginX;
    public static int titleY;
    private static int panelWidth;
    public static int panelRight;
    public static int panelCenterY;
    public static int panelHeight;
    public static int panelContentCenterY;
    public static int resultPanelCenterY;
    public static int smallPanelHeight;
    public static int dialogCenterY;
    public static int dialogHeight;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int contentCenterY;
    public static int menuCenterY;

    /**
     * With the logo the panel sits lower, leaving the top for the title.
     */
    public static void setMode(boolean withLogo) {
        logo = withLogo;
    }

    public static void measure() {
        Assets.loadSprite(6);
        frame = Assets.sprites[6];
        tile = frame.getWidth();
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        centerX = w >> 1;
        panelWidth = w - (w >> 2);
        if (w > h) {
            panelWidth = h + (h >> 2);
        }
        marginX = centerX - (panelWidth >> 1);
        panelRight = marginX + panelWidth;
        titleY = h >> 4;
        panelHeight = h - (h >> 2);
        panelCenterY = (h >> 1) - (h >> 5);
        if (logo) {
            panelCenterY += h >> 5;
        }
        smallPanelHeight = panelHeight - (panelHeight >> 2);
        dialogHeight = h >> 1;
        dialogCenterY = h >> 1;
    }

    public static void prepare() {
        contentWidth = panelWidth - (tile << 1);
        contentHeight = panelHeight - (tile << 1);
        contentX = centerX - (contentWidth >> 1);
        contentY = panelCenterY - (contentHeight >> 1);
        contentCenterY = panelCenterY;
        menuCenterY = panelCenterY;
        panelContentCenterY = panelCenterY;
        resultPanelCenterY = panelCenterY;
    }

    public static void drawMenuPanel(Graphics g, int offsetX) {
        paintFrame(g, centerX + offsetX, panelCenterY, panelWidth, panelHeight);
    }

    public static void drawInfoPanel(Graphics g, int offsetX) {
        paintFrame(g, centerX + offsetX, panelCenterY, panelWidth, smallPanelHeight);
    }

    public static void drawDialogPanel(Graphics g, int offsetX) {
        paintFrame(g, centerX + offsetX, dialogCenterY, panelWidth, dialogHeight);
    }

    public static void drawAboutPanel(Graphics g, int offsetX) {
        paintFrame(g, centerX + offsetX, panelCenterY, panelWidth, panelHeight);
    }

    public static void paintPanel(Graphics g, int offsetX) {
        paintFrame(g, centerX + offsetX, panelCenterY, panelWidth, panelHeight);
    }

    public static void paintResultPanel(Graphics g, int offsetX, int offsetY) {
        paintFrame(g, centerX + offsetX, resultPanelCenterY + offsetY, panelWidth, panelHeight);
    }

    /**
     * Sizes are rounded down to whole tiles, at least three each way.
     */
    private static void paintFrame(Graphics g, int cx, int cy, int width, int height) {
        int cols = width / tile < 3 ? 3 : width / tile;
        int rows = height / tile < 3 ? 3 : height / tile;
        Rect r = new Rect(cx - (cols * tile >> 1), cy - (rows * tile >> 1), cols * tile, rows * tile);
        for (int row = 0; row < rows; row++) {
            int fy = row == 0 ? 0 : row == rows - 1 ? 2 : 1;
            for (int col = 0; col < cols; col++) {
                int fx = col == 0 ? 0 : col == cols - 1 ? 2 : 1;
                frame.setFrame(fy * 3 + fx);
                frame.setPosition(r.x + col * tile, r.y + row * tile);
                frame.paint(g);
            }
        }
    }
}
