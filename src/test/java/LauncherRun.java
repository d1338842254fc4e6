import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs Main as its users start it, once per test JVM, from the client folder that is the test's
 * working directory, with the portal stand-in in stubs/ as its HTTP proxy where a test wants one.
 */
final class LauncherRun {
    static final Path CLIENT = Paths.get("").toAbsolutePath();
    static final Path STUBS = Paths.get(System.getProperty("basedir", "../.."), "stubs").toAbsolutePath();
    /** What Main.main takes as mainProgramName: the file name of where Main was loaded from. */
    static final String MAIN_PROGRAM = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
    static Thread main;

    /** Places a stand-in from stubs/ at the same path in the client folder, as start.sh does. */
    static void place(String stub) throws IOException {
        Path copy = CLIENT.resolve(stub);
        Files.createDirectories(copy.getParent());
        Files.copy(STUBS.resolve(stub), copy, StandardCopyOption.REPLACE_EXISTING);
        copy.toFile().setExecutable(true);
    }

    /** The portal's update files, as paths relative to stubs/update/ and to the client folder. */
    static List<Path> updateFiles() throws IOException {
        Path update = STUBS.resolve("update");
        try (Stream<Path> walk = Files.walk(update)) {
            return walk.filter(Files::isRegularFile).map(update::relativize).collect(Collectors.toList());
        }
    }

    /** Starts the portal stand-in with the given -D settings, on a port of its own. */
    static Process portal(int port, String... settings) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dportal.port=" + port, "-Dportal.dir=" + STUBS));
        cmd.addAll(List.of(settings));
        cmd.add(STUBS.resolve("Portal.java").toString());
        Process portal = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Its first line says it listens.
        new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
        return portal;
    }

    /** Starts Main.main with its HTTP requests sent to a proxy on this machine at the given port. */
    static Stage start(int proxyPort) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        Files.deleteIfExists(CLIENT.resolve("app.log"));
        main = new Thread(() -> Main.main(new String[0]), "launcher-main");
        main.start();
        waitUntil(() -> !Window.getWindows().isEmpty() && Window.getWindows().get(0).isShowing());
        return fx(() -> (Stage) Window.getWindows().get(0));
    }

    static Pane root() throws Exception {
        return fx(() -> (Pane) Window.getWindows().get(0).getScene().getRoot());
    }

    static Node child(int index) throws Exception {
        return fx(() -> root().getChildren().get(index));
    }

    /** Runs the action, then returns the child at this index of the box once the box holds new nodes. */
    static Node loaded(int box, int index, Callable<?> action) throws Exception {
        Pane pane = (Pane) child(box);
        Node old = fx(() -> pane.getChildren().isEmpty() ? null : pane.getChildren().get(0));
        action.call();
        waitUntil(() -> pane.getChildren().size() > index && pane.getChildren().get(0) != old);
        return fx(() -> pane.getChildren().get(index));
    }

    static MouseEvent mouse(EventType<MouseEvent> type, double sceneX, double sceneY, double screenX, double screenY) {
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /** Clicks the node as the mouse would, on the JavaFX thread. */
    static void click(Node node) throws Exception {
        fx(() -> {
            Event.fireEvent(node, mouse(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1));
            return null;
        });
    }

    /** Fires the button that is the root's child at this index, as a click does. */
    static void fire(int child) throws Exception {
        fx(() -> {
            ((Button) root().getChildren().get(child)).fire();
            return null;
        });
    }

    /** Runs the call on the JavaFX thread and returns its result. */
    static <T> T fx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                if (fx(condition)) {
                    return;
                }
            } catch (IllegalStateException e) {
                // The toolkit has not started yet.
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    static String log() throws IOException {
        return Files.readString(CLIENT.resolve("app.log"), StandardCharsets.UTF_8);
    }
}
