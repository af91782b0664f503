package sk.minotra;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Starts the solitaire MIDlet headless once per JVM and drives its canvas as a player would. The
 * emulator is wrapped so that notifyDestroyed and platformRequest are counted instead of ending
 * the MIDlet, which lets the tests go on after a job that quits.
 */
final class Phone {
    static final int SELECT = 4098, BACK = 27, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    static GameScreen canvas;
    static int destroyed;
    static String requestedUrl;
    private static org.microemu.MIDletContext context;

    static synchronized GameScreen start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "--propertiesjad", "src/main/resources/game.jad",
                    "sk.minotra.MainMidlet"});
            context = MIDletBridge.getMIDletContext();
            final MicroEmulator real = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("notifyDestroyed")) {
                                destroyed++;
                                return null;
                            }
                            if (method.getName().equals("destroyMIDletContext")) {
                                return null;
                            }
                            if (method.getName().equals("platformRequest")) {
                                requestedUrl = (String) args[0];
                                return Boolean.FALSE;
                            }
                            return method.invoke(real, args);
                        }
                    }));
            waitFor("the canvas", new Callable<Boolean>() {
                public Boolean call() {
                    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameScreen;
                }
            });
            canvas = (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        return canvas;
    }

    /** After notifyDestroyed the emulator forgets the MIDlet; this lets it carry on. */
    static void revive() {
        MIDletBridge.registerMIDletContext(context);
    }

    /** A key goes down and up; the screens act on the release. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    static Object top() throws Exception {
        Vector stack = (Vector) get(canvas, "sceneStack");
        return stack.isEmpty() ? null : stack.lastElement();
    }

    /** Waits for the given screen class on top, in the given state when state >= 0 and at rest. */
    static Object waitScreen(final Class type, final int state) throws Exception {
        waitFor(type.getSimpleName() + " in state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object top = top();
                if (!type.isInstance(top)) {
                    return false;
                }
                if (type == sk.minotra.screens.GameMenu.class) {
                    return get(top, "state").equals(state) && get(top, "scrollSpeed").equals(0);
                }
                return state < 0 || get(top, "state").equals(state);
            }
        });
        return top();
    }

    /** Presses key and waits for the menu to settle in state. */
    static sk.minotra.screens.GameMenu menu(int key, int state) throws Exception {
        press(key);
        return (sk.minotra.screens.GameMenu) waitScreen(sk.minotra.screens.GameMenu.class, state);
    }

    /** A pile of the current game, by the SolitaireGame field that holds its first index. */
    static ItemStack pile(String indexField, int offset) throws Exception {
        return ((ItemStack[]) get(SolitaireGame.class, "cards"))[getInt(SolitaireGame.class, indexField) + offset];
    }

    static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
