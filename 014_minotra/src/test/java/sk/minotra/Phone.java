/*
 * Boots the emulator headless with the game's JAD, then swaps MIDletBridge's emulator for a proxy
 * so that tests can count the MIDlet's own exit call. The canvas is found once the display shows a
 * GameCanvas and is kept in a static field that press, waitFor and top all use. get and set read
 * and write private fields by reflection, static or instance, so tests can watch and steer the
 * game's state.
 */
package sk.minotra;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Starts the slicer MIDlet headless once per JVM, on the BlackBerry profile's 320x240 screen, and
 * drives its canvas as a player would. notifyDestroyed is counted instead of ending the MIDlet, so
 * the tests go on after the job that quits.
 */
final class Phone {
    /**
     * UP, DOWN, LEFT, RIGHT and FIRE are the character codes of the digits 2, 8, 4, 6 and 5.
     */
    static final int SELECT = 4098, BACK = 27, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    static GameCanvas canvas;
    static int destroyed;

    /**
     * Static synchronized, so concurrent callers share one start, and later calls just return the
     * saved canvas.
     */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // The memory record store keeps saved records only within this JVM.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "--propertiesjad", "src/main/resources/game.jad",
                    "sk.minotra.App"});
            final MicroEmulator real = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("notifyDestroyed")) {
                                destroyed++;
                                return null;
                            }
                            // Also swallowed, so the MIDlet's context is not torn down when it
                            // exits.
                            if (method.getName().equals("destroyMIDletContext")) {
                                return null;
                            }
                            return method.invoke(real, args);
                        }
                    }));
            // waitFor locks Phone.class while canvas is still null; start already holds that lock,
            // and Java locks are reentrant.
            waitFor("the canvas", new Callable<Boolean>() {
                public Boolean call() {
                    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas;
                }
            });
            canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        return canvas;
    }

    /** A key goes down and up. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** The condition is read under the canvas lock, so it never sees a screen halfway through an update. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 600 polls 25 ms apart, about 15 s plus the time the conditions take.
        for (int i = 0; i < 600; i++) {
            synchronized (canvas != null ? (Object) canvas : Phone.class) {
                if (condition.call()) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    static Object top() throws Exception {
        return get(canvas, "screen");
    }

    static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        // getDeclaredField looks only at the exact class, not its superclasses, so the field must
        // be declared where it is read.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A Class target means a static field, read with a null instance.
        return field.get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception {
        // Number covers any boxed numeric field, byte or int alike.
        return ((Number) get(target, name)).intValue();
    }

    static boolean getBool(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }
}
