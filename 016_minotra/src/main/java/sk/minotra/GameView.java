/*
 * Runs the game on a full-screen canvas. A thread started in the constructor ticks at least 40 ms
 * apart; until the first paint has built the IntroScreen, each tick only requests a repaint. paint
 * draws every screen in screenStack from bottom to top, run updates all of them with the elapsed
 * milliseconds, and key events and pause/resume go to the top screen only. setScreen replaces the
 * top screen and coordinates with paint through the switching and painting flags. When the canvas
 * shape disagrees with the portrait or landscape shape fixed in the static block, a rotate prompt
 * is drawn and input is ignored until the two match.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.sound.SoundPlayer;
import sk.minotra.menu.IntroScreen;
import sk.minotra.menu.Screen;
import sk.minotra.text.KeyState;

/**
 * GameView is the game's full screen canvas. It runs the update loop on its
 * own thread, draws the stack of screens and forwards key events to the
 * topmost screen.
 */
public final class GameView extends GameCanvas implements Runnable {
    
    /**
     * Refreshed from the Graphics clip on each paint, before any screen is drawn.
     */
    public static int screenWidth = 0;
    
    public static int screenHeight = 0;
    
    /**
     * width and height hold the reference size parsed in the static block; only their shape,
     * portrait or landscape, is used, to detect a turned device.
     */
    private static int width = 0;
    
    private static int height = 0;
    
    /**
     * Screens from bottom to top: all of them are painted and updated, but only the last one
     * receives keys, pause and resume.
     */
    private Vector screenStack = new Vector();

    /**
     * Static, so an earlier instance's run loop ends once a newer GameView starts its own thread,
     * because the loop runs only while its thread is the registered one.
     */
    private static Thread gameThread;
    
    /**
     * Time of the last update tick in ms. run measures elapsed time against it, and setScreen
     * resets it so that a new screen's first update does not include the time the switch took.
     */
    private long lastFrameTime;
    
    private boolean paused;
    
    /**
     * True while the rotate prompt shows; key and pointer handlers then return early and run keeps
     * requesting repaints.
     */
    private boolean rotating = false;
    
    private boolean painting;
    
    /**
     * setScreen raises this flag so that paint returns at once, then waits for painting to clear
     * before it changes the stack.
     */
    private boolean switching;
    
    /**
     * Set by the first correctly oriented paint, which also pushes the IntroScreen.
     */
    private boolean initialized;
    
    public static SoundPlayer audio;
    
    static{ 
        try {
            
            width = screenWidth;
            height = screenHeight;
            // Parsing 176x205 gives width 176 and height 205, a portrait shape; screenWidth and
            // screenHeight hold the same values until the first paint.
            String ratio = "176x205";
            String w = ratio.substring(0, ratio.indexOf("x"));
            String h = ratio.substring(ratio.indexOf("x") + 1);
            width = screenWidth = Integer.valueOf(w);
            height = screenHeight = Integer.valueOf(h);
        } catch (Exception ex) {

        }
    }
    
    public GameView() {
        super(false);
        
        super.setFullScreenMode(true);       
        
        // The thread starts at once; until paint sets initialized, run only asks for a repaint
        // every 40 ms.
        gameThread = new Thread(this);        
        gameThread.start(); 
        
        paused = false;
        painting = false;
        switching = false;
        initialized = false;
        
        lastFrameTime = 0;
        
        KeyState.canvas = this;
        
        rotating = false;
        
        // The shared player loads the two music entries whose files, modes and levels come from
        // GameConfig's parallel arrays.
        audio = new SoundPlayer(2);
        audio.load(GameConfig.musicFiles, GameConfig.musicModes, GameConfig.musicLevels);
    }
    
    public final void setScreen(Screen screen){
        // Only the top screen is replaced, so the stack must already hold a screen, which paint's
        // first pass provides; a null screen or an empty stack makes this call do nothing.
        if (screen == null || screenStack.size() == 0) { // sanity check
            return;
        }
        KeyState.resetKeys();
       
        switching = true;
        // switching was raised first, so no new paint starts drawing; this loop spins until a
        // paint that is already drawing the stack finishes.
        while(painting) {
            System.out.println("wait");
        }
        ((Screen)screenStack.lastElement()).hide();
        // The old screen is hidden and removed, and a collection is requested, before the new
        // screen starts.
        screenStack.removeElement(screenStack.lastElement());
        System.gc();
        screen.start();
        screenStack.addElement(screen);
        lastFrameTime = System.currentTimeMillis();
        switching = false;
    }
    
    /**
     * Idempotent through paused. Pauses the top screen only when the stack is non-empty, because
     * Vector.lastElement throws on an empty one.
     */
    public final void hideNotify() {
		if(paused){
                    return;
                }
		paused = true;
                audio.stopAll();
		if(screenStack.size() > 0){
			((Screen)screenStack.lastElement()).pause();
		}
	}
    
    /**
     * Acts only after hideNotify has paused the canvas; it resumes the top screen and repaints.
     */
    public final void showNotify() {
        if(! paused){
                return;
        }
        paused = false;
        if(screenStack.size() > 0){
            ((Screen)screenStack.lastElement()).resume();
        }
        repaint();
    }
	
    public final boolean isPaused() {
        return paused;
    }
    
    public final void run() {        
        lastFrameTime = System.currentTimeMillis();
                    
        while (Thread.currentThread() == gameThread) {
            Thread.yield();
            
            long ct = System.currentTimeMillis();
            
            // Ticks at least 40 ms apart; e.g. with ct at 1040 and the last tick at 1000, the
            // screens are updated with an elapsed time of 40.
            if(ct - lastFrameTime >= 40){ // 25 fps
                
                // Before initialization, lastFrameTime moves forward with each repaint, so no
                // large gap builds up.
                if(! initialized){
                    repaint();
                    lastFrameTime = ct;   
                    continue;
                }
                
                // if we're rotating, we call repaint from here, else repaints
                // will be lost as canvas is not drawn again.
                if(rotating){
                    // lastFrameTime is not advanced here, so after a long rotate prompt the gap
                    // usually exceeds 2000 ms and the check below runs once the prompt ends.
                    repaint();
                    continue;
                }
                
                // A gap over 2000 ms outside a switch or a pause is handled like a suspend:
                // hideNotify then showNotify stop the audio and pause, then resume, the top
                // screen.
                if(! switching && ! paused && ct - lastFrameTime > 2000){
                    hideNotify();
                    showNotify();
                }  

                // Every stacked screen is updated, not only the top one, bottom to top, from a copy
                // taken under the stack's lock, as a key's setScreen may change the stack meanwhile.
                Object[] screens;
                synchronized(screenStack){
                    screens = new Object[screenStack.size()];
                    screenStack.copyInto(screens);
                }
                for(int i = 0; i < screens.length; i++){
                    ((Screen)screens[i]).update(ct - lastFrameTime);
                }

                // Guarded so that a clock stepping backwards never moves lastFrameTime back.
                if(ct > lastFrameTime){
                    lastFrameTime = ct;
                }   
            }
        }
    }

    public final void paint(Graphics g) {  
        if(switching){
            return;
        }
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();
        // if screen ratio does not match the phone's screen ratio (portrait/landscape flip),
        // we tell the user they need to flip their screen and stop.
        if(((width < height && screenWidth > screenHeight) || (width > height && screenWidth < screenHeight))){
            // With the 176x205 portrait reference, a 220x176 clip shows the prompt, and after the
            // swap below screenWidth is 176 and screenHeight 220.
            rotating = true; 
            
            g.setClip(0, 0, screenWidth, screenHeight);
            
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            // The prompt image is loaded during the first such paint and drawn from the next one
            // on, since run keeps repainting while rotating.
            if(AssetCache.images[AssetCache.IMG_ROT] == null){
                AssetCache.loadImageById(AssetCache.IMG_ROT);
            } else {
                g.drawImage(AssetCache.images[AssetCache.IMG_ROT], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }   
            
            int t = screenHeight;
            screenHeight = screenWidth;
            screenWidth = t;
            
            return;
        } else {
            rotating = false;  
        }        
        if(! initialized){
            // The flag is set from this clip height before any screen starts, so menu fonts loaded
            // afterwards use the matching images.
            AssetCache.setSmallScreen(screenHeight);
            initialized = true;
            
            Screen s = new IntroScreen(this);
            KeyState.resetKeys();
            s.start();
            screenStack.addElement(s);
        }

        if(screenStack.size() > 0){
            painting = true;

            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            int size = screenStack.size();
            // The bottom screen is drawn first, so upper screens draw over lower ones.
            for(int i = 0; i < size; i++){
                ((Screen)screenStack.elementAt(i)).paint(g);
            }
            
            painting = false;
        }
    }
       
    public final void keyPressed(int keyCode){
        if(rotating){
            return;
        }
        KeyState.pressKey(keyCode);
        if(screenStack.size() > 0){
            ((Screen)screenStack.lastElement()).handleKey(keyCode);
        }      
    }
    
    public final void keyReleased(int keyCode){
        if(rotating){
            return;
        }
        // The top screen's show is called on every key release, before KeyState records the key as
        // released.
        if(screenStack.size() > 0){
            ((Screen)screenStack.lastElement()).show();
        }
        KeyState.releaseKey(keyCode);
    }
    
    public final void pointerPressed(int x, int y) {
        if(rotating){
            return;
        }
        if(screenStack.size() > 0){
            screenStack.lastElement();
        }
    }
    public final void pointerDragged(int x, int y) {
        if(rotating){
            return;
        }
        if(screenStack.size() > 0){
            screenStack.lastElement();
        }
    }
    public final void pointerReleased(int x, int y) {
        if(rotating){
            return;
        }
        if(screenStack.size() > 0){
            screenStack.lastElement();
        }
    }
}
