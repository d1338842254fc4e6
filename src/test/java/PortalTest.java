/*
 * Exercises server selection and the news view with every update file already copied into the
 * client folder, so the update check has nothing to fetch. Tests reach the window's parts by root
 * child index: news view 7, floor buttons 8 to 10, area box 11, line box 12, start game 13 and
 * update box 14. Highlighting is checked by comparing the top-left pixel of a button's image with
 * that of a bundled resource.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server selection and the news view against the portal stand-in, with a client that is current. */
class PortalTest {
    static Process portal;

    @BeforeAll
    static void start() throws Exception {
        // Copying each file to the same relative path as in stubs/update makes the client match
        // the portal's list, which the update-check test relies on.
        for (Path file : LauncherRun.updateFiles()) {
            Path copy = LauncherRun.CLIENT.resolve(file.toString());
            Files.createDirectories(copy.getParent());
            Files.copy(LauncherRun.STUBS.resolve("update").resolve(file), copy, StandardCopyOption.REPLACE_EXISTING);
        }
        portal = LauncherRun.portal(8899);
        LauncherRun.start(8899);
    }

    @AfterAll
    static void stop() {
        portal.destroy();
    }

    /**
     * Areas are Labels and lines are Panes whose first child is the name Label, so each child
     * yields either its own text or its first child's text.
     */
    static List<String> texts(int box) throws Exception {
        return LauncherRun.fx(() -> ((Pane) LauncherRun.root().getChildren().get(box)).getChildren().stream()
                .map(n -> n instanceof Label ? ((Label) n).getText() : ((Label) ((Pane) n).getChildren().get(0)).getText())
                .collect(Collectors.toList()));
    }

    /**
     * Equality of images rests on the single pixel at (0, 0).
     */
    static int shown(int child) throws Exception {
        return LauncherRun.fx(() -> ((ImageView) ((Button) LauncherRun.root().getChildren().get(child)).getGraphic())
                .getImage().getPixelReader().getArgb(0, 0));
    }

    static int image(String path) {
        return new Image(Main.class.getResourceAsStream(path)).getPixelReader().getArgb(0, 0);
    }

    @Test
    void updateCheckFindsTheClientCurrent() throws Exception {
        Pane updateBox = (Pane) LauncherRun.child(14);
        Label updateLabel = (Label) updateBox.getChildren().get(0);
        // The label first reports the client as current, then the whole box hides.
        LauncherRun.waitUntil(() -> updateLabel.getText().equals("当前为最新版本"));
        LauncherRun.waitUntil(() -> !updateBox.isVisible());
    }

    @Test
    void floorShowsItsAreasAndStaysHighlighted() throws Exception {
        // loaded waits until the first node of box 11 is replaced, so the assertions read this
        // floor's areas rather than an earlier list.
        LauncherRun.loaded(11, 0, () -> {
            LauncherRun.fire(8);
            return null;
        });
        assertEquals(List.of("电信一区", "网通一区"), texts(11));
        // The fired floor shows its "_2" image. After floor 2 is fired, floor 1 returns to its
        // "_1" image, as the last assertion checks.
        assertEquals(image("/resources/floor1_2.png"), shown(8));
        LauncherRun.loaded(11, 0, () -> {
            LauncherRun.fire(9);
            return null;
        });
        assertEquals(List.of("电信二区", "双线二区"), texts(11));
        assertEquals(image("/resources/floor2_2.png"), shown(9));
        assertEquals(image("/resources/floor1_1.png"), shown(8));
    }

    @Test
    void areaShowsLinesWithLatencyAndLineShowsStartButton() throws Exception {
        Node area = LauncherRun.loaded(11, 0, () -> {
            LauncherRun.fire(10);
            return null;
        });
        // Clicking the area's label is what loads its lines into box 12.
        LauncherRun.loaded(12, 0, () -> {
            LauncherRun.click(area);
            return null;
        });
        assertEquals(List.of("一线", "二线"), texts(12));
        Pane lines = (Pane) LauncherRun.child(12);
        Label listening = (Label) ((Pane) lines.getChildren().get(0)).getChildren().get(1);
        Label closed = (Label) ((Pane) lines.getChildren().get(1)).getChildren().get(1);
        // Latencies arrive later, so the test waits until one line shows a time in ms and the
        // other the timeout text. It then checks green and red text.
        LauncherRun.waitUntil(() -> listening.getText().matches("\\d+ms") && closed.getText().equals("超时"));
        assertEquals(Color.GREEN, LauncherRun.fx(listening::getTextFill));
        assertEquals(Color.RED, LauncherRun.fx(closed::getTextFill));

        Node startGame = LauncherRun.child(13);
        // Start game stays hidden until a line's name label is clicked.
        assertFalse(LauncherRun.fx(startGame::isVisible));
        LauncherRun.click(((Pane) lines.getChildren().get(0)).getChildren().get(0));
        assertTrue(LauncherRun.fx(startGame::isVisible));
    }

    @Test
    void floorLeavesTheWindowRespondingWhileThePortalIsSilent() throws Exception {
        // ServerSocket(0) takes a free port and accepts connections but never answers, so the
        // floor request hangs. fire waits on the JavaFX thread, so it would block if the request
        // ran there. Returning within 2 s shows the request runs elsewhere.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            long start = System.nanoTime();
            LauncherRun.fire(8);
            assertTrue(System.nanoTime() - start < 2_000_000_000L, "the click returned at once");
            // Accepting and closing frees the launcher's pending connection. The finally block
            // restores port 8899 for the other tests.
            silent.accept().close();
        } finally {
            System.setProperty("http.proxyPort", "8899");
        }
    }

    @Test
    void newsViewStaysOnArchivesAndReturnsAfterALink() throws Exception {
        WebEngine engine = LauncherRun.fx(() -> ((WebView) LauncherRun.child(7)).getEngine());
        // The wait also requires at least one link, since the click below needs document.links[0].
        LauncherRun.waitUntil(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED
                && engine.getDocument().getElementsByTagName("a").getLength() > 0);
        List<String> locations = new CopyOnWriteArrayList<>();
        LauncherRun.fx(() -> {
            // The listener records each location change in order, from the click on.
            engine.locationProperty().addListener((observable, old, location) -> locations.add(location));
            return engine.executeScript("document.links[0].click()");
        });
        LauncherRun.waitUntil(() -> locations.size() > 1 && engine.getLoadWorker().getState() == Worker.State.SUCCEEDED);
        // The link's location is seen first, then the view is back on the archives page.
        assertEquals(List.of("http://game-portal.example/news/1.html", ConstantsRes.ARCHIVES_URL), locations);
        // The other page never loaded in the view.
        assertEquals(List.of(ConstantsRes.ARCHIVES_URL), LauncherRun.fx(() -> engine.getHistory().getEntries().stream()
                .map(WebHistory.Entry::getUrl).collect(Collectors.toList())));
    }
}
