package sk.minotra.game;

import sk.minotra.MainCanvas;

/**
 * Slides the bonus cards across the screen in about ms at 40 ms a frame: in from the right when a
 * deal starts (bonus state -1), out to the left after the reveal.
 */
public final class Transition {

    public final void start(int ms) {
        GameAssets.slideSpeed = Math.max(1, MainCanvas.width * 40 / ms);
        if (GameAssets.bonus.state == -1) {
            GameAssets.slideOffset = MainCanvas.width;
            GameAssets.slideTarget = 0;
        } else {
            GameAssets.slideTarget = -MainCanvas.width;
        }
    }
}
