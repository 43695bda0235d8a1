/*
 * Test support that starts a local proxy process from a Node script, once per LATEST_VERSION
 * value, and reuses its URL. It writes a throwaway home folder with a config file, points
 * user.home at it, and builds the app on the Swing event thread in the same steps as the
 * application entry point. Reflection, polling and component-search helpers let tests reach
 * private state and wait on asynchronous work. DialogDriver answers modal dialogs from a
 * background thread so tests can run modal flows; home or proxiedHome has to run before App.start,
 * since the config is read from user.home.
 */
package com.obdevex.machineintuition;

import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.persistence.StorageService;
import com.obdevex.machineintuition.ui.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the proxy stand-in, lays out a home folder, builds the app as main does, and answers its dialogs. */
public final class Harness {
    /**
     * Given to the proxy process as OBDEVEX_KEY and written into the config as OBDEVEX_API_KEY, so
     * the app's requests carry the matching key.
     */
    public static final String KEY = "local-dev-key";
    /**
     * Maps a LATEST_VERSION value to its proxy URL for the life of the JVM; an entry is added only
     * once the proxy answers its health check.
     */
    private static final Map<String, String> PROXIES = new ConcurrentHashMap<>();

    private Harness() {
    }

    /** The URL of a proxy stand-in started with these settings (one per distinct LATEST_VERSION). */
    public static synchronized String proxy(String latestVersion) throws Exception {
        String url = PROXIES.get(latestVersion);
        if (url != null) return url;
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again so the Node
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The script path is relative to the working directory; the process output is appended to
        // a log file under target.
        ProcessBuilder pb = new ProcessBuilder("node", "../stubs/proxy/server.js").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/proxy-stand-in.log")));
        pb.environment().putAll(Map.of("PORT", String.valueOf(port), "OBDEVEX_KEY", KEY, "LATEST_VERSION", latestVersion));
        Process process = pb.start();
        // The process is killed when the JVM exits, not when a test ends.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        url = "http://127.0.0.1:" + port;
        String health = url + "/health";
        // Polls /health until it answers 200, failing the test after 15 s; connection errors while
        // the server starts count as not ready.
        await(() -> {
            try {
                return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(health)).build(),
                        HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        }, 15000);
        PROXIES.put(latestVersion, url);
        return url;
    }

    public static String proxy() throws Exception {
        return proxy("0");
    }

    /** A new home folder holding ~/.obdevex/config.properties with these lines; user.home points at it. */
    public static Path home(String... configLines) throws Exception {
        // Each call makes a new temp folder, so tests never share files.
        Path home = Files.createTempDirectory("obdevex-home");
        Files.createDirectories(home.resolve(".obdevex"));
        Files.writeString(home.resolve(".obdevex/config.properties"), String.join("\n", configLines) + "\n");
        // user.home is a JVM-wide property, so the most recent call decides where the app reads
        // and writes.
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** A home folder whose config points at the proxy stand-in with the right key. */
    public static Path proxiedHome(String... moreLines) throws Exception {
        // FIRST_RUN=false skips the first-run dialog. moreLines come after the defaults, and
        // Properties.load keeps the last value for a repeated key, so a caller can override any
        // default.
        List<String> lines = new ArrayList<>(List.of("OBDEVEX_API_KEY=" + KEY, "PROXY_BASE_URL=" + proxy(), "FIRST_RUN=false"));
        lines.addAll(List.of(moreLines));
        return home(lines.toArray(new String[0]));
    }

    /** The running app, built the way ObdevexApplication.main builds it. */
    public record App(AppConfig config, StorageService storage, MainFrame frame, AppController controller) {
        /**
         * Everything is built inside invokeAndWait so Swing components are created on the event
         * thread; the one-element array carries the result out of the lambda. DISPOSE_ON_CLOSE
         * keeps a closed window from ending the test JVM.
         */
        public static App start() throws Exception {
            App[] app = new App[1];
            SwingUtilities.invokeAndWait(() -> {
                AppConfig config = AppConfig.load();
                StorageService storage = new StorageService(config);
                MainFrame frame = new MainFrame();
                AppController controller = new AppController(config, storage, frame);
                frame.bindController(controller);
                frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
                frame.setVisible(true);
                app[0] = new App(config, storage, frame, controller);
            });
            return app[0];
        }

        public com.obdevex.machineintuition.model.ConversationState state() {
            return controller.getState();
        }

        /**
         * The exit hook runs before shutdown and disposal, in the order the tests rely on for
         * saving the session.
         */
        public void close() throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                controller.onAppExit();
                controller.shutdown();
                frame.dispose();
            });
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return (T) m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The condition is checked first, so one already true returns at once; otherwise it is
     * rechecked every 50 ms on the caller's thread, not the event thread, and a timeout fails the
     * test.
     */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in " + timeoutMs + " ms");
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first through nested containers; the root itself is never included.
     */
    public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container child) found.addAll(findAll(child, type));
        }
        return found;
    }

    /**
     * The first match in depth-first order with exactly this text; none found throws
     * AssertionError.
     */
    public static AbstractButton button(Container root, String text) {
        return findAll(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /**
     * Answers every modal dialog the app opens: it types the queued input whose key the dialog's text holds,
     * picks the queued file in a file chooser, then presses the first of its buttons that it finds there.
     */
    public static final class DialogDriver implements AutoCloseable {
        /**
         * One entry per answered dialog: its title, then the text of its labels and text
         * components, one per line. A copy-on-write list because the event thread writes it while
         * the test thread reads it.
         */
        public final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Key to text: when a dialog's collected text contains the key, the value is typed into
         * the dialog.
         */
        public final Map<String, String> inputs = new ConcurrentHashMap<>();
        public volatile File file;
        private final List<String> buttons;
        /**
         * A weak set so disposed dialogs can be collected; it keeps a dialog that is still closing
         * from being answered twice.
         */
        private final Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<>());
        private volatile boolean running = true;

        public DialogDriver(String... buttons) {
            this.buttons = List.of(buttons);
            // Every 100 ms it runs answer on the event thread and waits for it; any exception, an
            // interrupt included, ends the thread. It is a daemon so it never holds the JVM open.
            Thread thread = new Thread(() -> {
                while (running) {
                    try {
                        SwingUtilities.invokeAndWait(this::answer);
                        Thread.sleep(100);
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "dialog-driver");
            thread.setDaemon(true);
            thread.start();
        }

        public boolean saw(String part) {
            return seen.stream().anyMatch(s -> s.contains(part));
        }

        private void answer() {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog dialog) || !dialog.isShowing() || handled.contains(dialog)) continue;
                JFileChooser chooser = findAll(dialog, JFileChooser.class).stream().findFirst().orElse(null);
                // A file chooser dialog gets the queued file and is approved without using the
                // button list; approval is queued on the event thread rather than run inside this
                // pass.
                if (chooser != null) {
                    handled.add(dialog);
                    chooser.setSelectedFile(file);
                    SwingUtilities.invokeLater(chooser::approveSelection);
                    continue;
                }
                // The order of the constructor's labels decides, not the order on screen: with
                // DialogDriver("OK", "Cancel") a dialog holding both gets OK.
                AbstractButton press = buttons.stream()
                        .flatMap(label -> findAll(dialog, AbstractButton.class).stream().filter(b -> label.equals(b.getText())))
                        .findFirst().orElse(null);
                // A dialog with no listed button is neither answered nor marked handled, so later
                // passes look at it again.
                if (press == null) continue;
                handled.add(dialog);
                StringBuilder text = new StringBuilder(dialog.getTitle()).append('\n');
                findAll(dialog, JLabel.class).forEach(l -> text.append(l.getText()).append('\n'));
                findAll(dialog, JTextComponent.class).forEach(t -> text.append(t.getText()).append('\n'));
                seen.add(text.toString());
                inputs.forEach((key, value) -> {
                    if (!text.toString().contains(key)) return;
                    // The value goes into the first editable text component that is not inside a
                    // combo box, so combo box editors are skipped.
                    findAll(dialog, JTextComponent.class).stream()
                            .filter(t -> t.isEditable() && !(t.getParent() instanceof JComboBox))
                            .findFirst().ifPresent(t -> t.setText(value));
                });
                // Queued after the typing above, so the dialog's text is set before the button
                // fires.
                SwingUtilities.invokeLater(press::doClick);
            }
        }

        @Override
        public void close() {
            // The loop ends after its current pass; the thread is not joined.
            running = false;
        }
    }
}
