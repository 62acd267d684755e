package sabores;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main.SaboresMidlet in MicroEmulator without a window, through the emulator's own MIDlet
 * class loader as the phone starts it, and presses keys on it by their key codes. The MIDlet's
 * classes belong to that loader, so its fields are read by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    private final ClassLoader loader;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet; record stores are kept in files under user.home, so a later start sees them. */
    static Phone start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "Main.SaboresMidlet" });
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("Main.SaboresMidlet")) {
                Phone phone = new Phone(m);
                phone.waitFor("the canvas", () -> phone.get("Main.SaboresMidlet", "game_Canvas") != null);
                return phone;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Forgets every saved record store, as on a phone where the MIDlet was never run. */
    static void wipeRecordStores() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        if (children != null) {
            for (java.io.File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Presses and releases a key, a frame or two apart, as a thumb does. */
    void press(int keyCode) throws InterruptedException {
        key(keyCode, 150, 250);
    }

    /** Holds a key down for the given time. */
    void hold(int keyCode, long millis) throws InterruptedException {
        key(keyCode, millis, 250);
    }

    /** Presses and releases a key quickly, as when typing a number. */
    void tap(int keyCode) throws InterruptedException {
        key(keyCode, 100, 100);
    }

    private void key(int keyCode, long down, long after) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(down);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(after);
    }

    /** A static field of one of the MIDlet's classes, private ones too. */
    Object get(String className, String field) {
        try {
            Field f = loader.loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of unnamed.SaboresCanvas. */
    Object canvas(String field) {
        return get("unnamed.SaboresCanvas", field);
    }

    /** A field of the MIDlet's canvas object. */
    Object canvasObject(String field) {
        return field(get("Main.SaboresMidlet", "game_Canvas"), field);
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static or instance method of the MIDlet's classes, private ones too. */
    Object invoke(String className, Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.loadClass(className).getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The settings record as the MIDlet saved it, or null when there is none. */
    static byte[] savedSettings() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("sabores_config", true);
        try {
            javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, false);
            return records.hasNextElement() ? records.nextRecord() : null;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Starts the MIDlet with an empty store, picks English and goes on to the main menu. */
    static Phone toMainMenu() throws Exception {
        wipeRecordStores();
        Phone phone = start();
        phone.waitForScreen(2, 0);
        phone.press(FIRE);
        phone.waitForScreen(3, 0);
        phone.press(FIRE);
        phone.waitForScreen(4, 0);
        return phone;
    }

    /** Moves the main menu's cursor to the item with this id and presses fire on it. */
    void openMenuItem(int item) throws Exception {
        while (selectedItem() != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, opens the first recipe of All recipes. */
    void openFirstRecipe() throws Exception {
        openMenuItem(10);
        waitForScreen(4, 3);
        press(FIRE);
        waitForScreen(5, 0);
    }

    /** True once MicroEmulator has taken the MIDlet's notifyDestroyed and shown its launcher instead. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    int state() {
        return (Integer) canvas("state");
    }

    int subState() {
        return (Integer) canvas("subState");
    }

    /** The labels the menu shows now. */
    String[] labels() {
        return (String[]) field(canvas("menuCursor"), "itemLabels");
    }

    int selectedItem() {
        return (Integer) call(canvas("menuCursor"), "getSelectedItem");
    }

    String text(int id) throws Exception {
        return (String) invoke("unnamed.SaboresCanvas", null, "getText", new Class<?>[] { int.class }, id);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the loader has finished and the given state and sub state are showing. */
    void waitForScreen(int state, int subState) throws Exception {
        waitFor("state " + state + "/" + subState, () -> state() == state && (state != 4 || subState() == subState));
        Thread.sleep(200);
    }
}
