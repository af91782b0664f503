package sk.minotra.render;

import javax.microedition.lcdui.Graphics;

/**
 *
 * This interface defines the methods that need to be implemented by
 * all renderable objects.
 *
 */
public interface Renderable {

    /**
     *
     * This method has to perform all update actions.
     *
     * @param deltaMillisec amount of time elapsed since the last call of this method
     */
    public void update(long deltaMillisec);

    /**
     * This method should paint the content of the renderable object.
     *
     * @param g Graphics object
     */
    public void paint(Graphics g);

    /**
     * Method that sets a particular mode of the renderable object.
     * 
     * @param mode 
     */
    public void setMode(int mode);

    /**
     * Set initial values of the parameters of the renderable object.
     */
    public void reset();

    /**
     * This method is used to set a position on the screen.
     *
     * @param x position
     * @param y position
     */
    public void setPosition(int x, int y);

    /**
     * This method is used to update renderable object position.
     *
     * @param dx position shift
     * @param dy position shift
     */
    public void moveBy(int dx, int dy);

    /**
     * Change renderable object visibility status.
     */
    public void show();

    /**
     * Change renderable object visibility status.
     */
    public void hide();

    /**
     * Start the object update.
     */
    public void start();

    /**
     * Stop the object update routine.
     */
    public void stop();

}
