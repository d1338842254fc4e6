/*
 * Starts the launcher with every update file removed from the client folder, so it downloads them
 * all while the tests run. The first ordered test acts during the download. It checks that start
 * game is refused with a warning and writes nothing, then that each chosen line reaches addr.tx
 * and YGClient.log once the update box hides. The second checks each downloaded file against
 * stubs/update byte for byte and that no .temp file is left. FailedUpdateTest reuses choose.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A client folder without the portal's update files: they are downloaded at start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateTest {
    static Process portal;
    static Path update = LauncherRun.STUBS.resolve("update");
    static List<Path> files;

    @BeforeAll
    static void start() throws Exception {
        files = LauncherRun.updateFiles();
        for (Path file : files) {
            Files.deleteIfExists(LauncherRun.CLIENT.resolve(file.toString()));
        }
        // Removed so the checks that addr.tx is absent and the client log empty reflect only this
        // run.
        for (String old : List.of("addr.tx", "YGClient.log")) {
            Files.deleteIfExists(LauncherRun.CLIENT.resolve(old));
        }
        // The test expects this program's YGClient.log to echo each addr.tx it is started with.
        LauncherRun.place("YGClient.exe");
        portal = LauncherRun.portal(8899);
        LauncherRun.start(8899);
    }

    @AfterAll
    static void stop() {
        portal.destroy();
    }

    /**
     * Fires floor 1 and waits until box 11 holds at least area + 1 new labels, then clicks that
     * area and waits for its lines. It clicks the chosen line's name label. Example: choose(1, 1)
     * selects the second area and its second line, giving "网通一区,二线".
     */
    static void choose(int area, int line) throws Exception {
        Node areaLabel = LauncherRun.loaded(11, area, () -> {
            LauncherRun.fire(8);
            return null;
        });
        Node lineBox = LauncherRun.loaded(12, line, () -> {
            LauncherRun.click(areaLabel);
            return null;
        });
        LauncherRun.click(((Pane) lineBox).getChildren().get(0));
    }

    static String clientLog() throws Exception {
        Path log = LauncherRun.CLIENT.resolve("YGClient.log");
        // An empty string when the log is absent lets the test assert that the client was not
        // started.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    @Test
    @Order(1)
    void startGameIsRefusedDuringUpdateThenStartsTheChosenLine() throws Exception {
        choose(0, 0);
        Pane updateBox = (Pane) LauncherRun.child(14);
        Button startGame = (Button) LauncherRun.child(13);
        Label warning = (Label) LauncherRun.child(15);
        Label updateLabel = (Label) updateBox.getChildren().get(0);
        // Waits until the update is underway or done, so the refusal below happens during the
        // update.
        LauncherRun.waitUntil(() -> updateLabel.getText().startsWith("下载中") || updateLabel.getText().equals("更新完成"));
        // The download goes on until its box hides, 2 s after the last file.
        assertTrue(LauncherRun.fx(() -> {
            startGame.fire();
            return updateBox.isVisible();
        }));
        LauncherRun.waitUntil(warning::isVisible);
        // addr.tx stays absent both while the warning shows and after it hides.
        assertFalse(Files.exists(LauncherRun.CLIENT.resolve("addr.tx")));
        LauncherRun.waitUntil(() -> !warning.isVisible());
        assertFalse(Files.exists(LauncherRun.CLIENT.resolve("addr.tx")));
        assertEquals("", clientLog());

        // Once the box has hidden, the same button writes addr.tx and starts the client.
        LauncherRun.waitUntil(() -> !updateBox.isVisible());
        LauncherRun.fire(13);
        assertEquals("127.0.0.1,8899,电信一区,一线", Files.readString(LauncherRun.CLIENT.resolve("addr.tx")));
        LauncherRun.waitUntil(() -> clientLog().contains("addr.tx: 127.0.0.1,8899,电信一区,一线"));
        choose(1, 1);
        LauncherRun.fire(13);
        // This line's port is 1, unlike the first line's 8899.
        assertEquals("127.0.0.1,1,网通一区,二线", Files.readString(LauncherRun.CLIENT.resolve("addr.tx")));
        LauncherRun.waitUntil(() -> clientLog().contains("addr.tx: 127.0.0.1,1,网通一区,二线"));
    }

    @Test
    @Order(2)
    void newFilesAreDownloadedAndChecked() throws Exception {
        Pane updateBox = (Pane) LauncherRun.child(14);
        Label updateLabel = (Label) updateBox.getChildren().get(0);
        ProgressBar progress = (ProgressBar) updateBox.getChildren().get(1);
        // Waiting on the finished text covers the case where this test starts before the download
        // completes.
        LauncherRun.waitUntil(() -> updateLabel.getText().equals("更新完成"));
        assertEquals(1.0, LauncherRun.fx(progress::getProgress));
        for (Path file : files) {
            Path copy = LauncherRun.CLIENT.resolve(file.toString());
            assertArrayEquals(Files.readAllBytes(update.resolve(file)), Files.readAllBytes(copy), file.toString());
            // A leftover .temp file would mean a temporary file was not moved into place.
            assertFalse(Files.exists(Path.of(copy + ".temp")));
        }
        LauncherRun.waitUntil(() -> !updateBox.isVisible());
    }
}
