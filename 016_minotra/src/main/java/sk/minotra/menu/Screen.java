/*
 * Lifecycle each game screen implements; IntroScreen, for example, loads assets in start, counts
 * down in update and releases them in hide.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Graphics;

/**
 * Common interface for all game screens/states.
 */
public interface Screen
{
  public void update(long delta);
  
  public void paint(Graphics g);
  
  public void handleKey(int keyCode);

  public void show();
  
  public void hide();

  public void start();

  public void pause();

  public void resume();
}
