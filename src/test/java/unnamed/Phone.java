package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator in this JVM (one per JVM) and drives it as a user
 * does, by its screens' commands.
 */
public final class Phone {

    private Phone() {
    }

    /** The service's stand-in that the running MIDlet talks to (its HTTP through the JVM's proxy settings). */
    public static stubs.ServiceStandIn server;

    /**
     * Starts the service's stand-in on free ports, then ralbezo.Ralbezo headless with the given JAD lines
     * ("key: value"); returns once the MIDlet has started.
     */
    public static void start(String[] jadLines) throws Exception {
        server = stubs.ServiceStandIn.start(0, 0, new File("src/test/resources/files"), null);
        server.setWaitMillis(3000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.tcpPort()));
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Ralbezo\nMIDlet-Version: 1.0\nMIDlet-Vendor: Ralbezo\nMIDlet-1: Ralbezo,,ralbezo.Ralbezo\n");
        for (int i = 0; i < jadLines.length; ++i) {
            out.write(jadLines[i] + "\n");
        }
        out.close();
        Headless.main(new String[]{"--rms", "memory", "ralbezo.Ralbezo",
                "--propertiesjad", jad.getAbsolutePath()});
    }

    public static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Waits up to ms for the current screen to be of the given class, and returns it. */
    public static Displayable waitFor(Class type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Displayable d = null;
        while (System.currentTimeMillis() < end) {
            d = display().getCurrent();
            if (d != null && type.isInstance(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + type.getName() + ", the screen is " + (d == null ? null : d.getClass().getName() + " \"" + d.getTitle() + "\""));
    }

    /** The commands on a screen (MicroEmulator keeps them package-private). */
    public static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        return (Vector) m.invoke(d, new Object[0]);
    }

    /**
     * A class as the MIDlet sees it: MicroEmulator loads the MIDlet's classes in a class loader of its own,
     * so the test's copy of a class does not share the MIDlet's static state.
     */
    public static Class type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** Calls a method (by name and argument count) on an object, or a static one when target is a class name. */
    public static Object call(Object target, String method, Object[] args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            Method[] all = c.getDeclaredMethods();
            for (int i = 0; i < all.length; ++i) {
                if (all[i].getName().equals(method) && all[i].getParameterTypes().length == args.length) {
                    all[i].setAccessible(true);
                    return all[i].invoke(self, args);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Reads a field of an object, or a static one when target is a class name. */
    public static Object field(Object target, String name) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof String ? null : target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The MIDlet's text for a string id. */
    public static String text(int id) throws Exception {
        return (String) call("unnamed.LangStrings", "getString", new Object[]{new Integer(id)});
    }

    /** Fires the screen's command whose label is the text of the given string id, on the UI thread. */
    public static void fire(Displayable d, int labelId) throws Exception {
        fire(d, text(labelId));
    }

    /** Fires the command with this label on a screen. */
    public static void fire(Displayable d, String label) throws Exception {
        Vector all = commands(d);
        for (int i = 0; i < all.size(); ++i) {
            Command c = (Command) all.elementAt(i);
            if (label.equals(c.getLabel())) {
                fire(d, c);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + d.getClass().getName());
    }

    /** Fires a command on a screen, on the UI thread, and waits until its listener has returned. */
    public static void fire(final Displayable d, final Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        m.setAccessible(true);
        // the app shows a screen before it sets the screen's listener: a user's key comes later
        for (long end = System.currentTimeMillis() + 2000; m.invoke(d, new Object[0]) == null && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        final CommandListener listener = (CommandListener) m.invoke(d, new Object[0]);
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            display().callSerially(new Runnable() {
                public void run() {
                    try {
                        listener.commandAction(c, d);
                    } finally {
                        synchronized (done) {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                }
            });
            while (!ran[0]) {
                done.wait(10000);
            }
        }
    }

    /** Picks a row of a List, as the select key does. */
    public static void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        fire(list, List.SELECT_COMMAND);
    }

    /**
     * A user who logged in on an earlier run: the stored login and error code 105 lead startApp to the
     * main screen, which is then shown as startApp shows it for that code.
     */
    public static void toMain(String user, String pwd) throws Exception {
        Object s = call("unnamed.Settings", "getInstance", new Object[0]);
        call(s, "setUsername", new Object[]{user});
        call(s, "setPassword", new Object[]{pwd});
        call(s, "setErrorCode", new Object[]{new Integer(105)});
        final Object app = call("ralbezo.Ralbezo", "getInstance", new Object[0]);
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    call(app, "showMainScreen", new Object[]{Boolean.FALSE});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        waitFor(type("unnamed.MainMenu2"), 8000);
    }

    /**
     * The main menu, once it is back. The menu warns, with an alert that stays until dismissed, when it is
     * still shown a second after a row was picked, as after a quick round trip: that warning is dismissed.
     */
    public static javax.microedition.lcdui.List menu() throws Exception {
        waitFor(type("unnamed.MainMenu2"), 8000);
        Thread.sleep(1200);
        Displayable d = display().getCurrent();
        if (d instanceof javax.microedition.lcdui.Alert && text(27).equals(d.getTitle())) {
            fire(d, (Command) commands(d).elementAt(0));
        }
        return (javax.microedition.lcdui.List) waitFor(type("unnamed.MainMenu2"), 8000);
    }
}
