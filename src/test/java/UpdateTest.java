import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A client folder without the portal's update files: they are downloaded at start. */
class UpdateTest {
    static Process portal;
    static Path update = LauncherRun.STUBS.resolve("update");
    static List<Path> files;

    @BeforeAll
    static void start() throws Exception {
        try (Stream<Path> walk = Files.walk(update)) {
            files = walk.filter(Files::isRegularFile).map(update::relativize).collect(Collectors.toList());
        }
        for (Path file : files) {
            Files.deleteIfExists(LauncherRun.CLIENT.resolve(file.toString()));
        }
        portal = LauncherRun.portal(8899);
        LauncherRun.start(8899);
    }

    @AfterAll
    static void stop() {
        portal.destroy();
    }

    @Test
    void newFilesAreDownloadedAndChecked() throws Exception {
        Pane updateBox = (Pane) LauncherRun.child(14);
        Label updateLabel = (Label) updateBox.getChildren().get(0);
        ProgressBar progress = (ProgressBar) updateBox.getChildren().get(1);
        LauncherRun.waitUntil(() -> updateLabel.getText().equals("更新完成"));
        assertEquals(1.0, LauncherRun.fx(progress::getProgress));
        for (Path file : files) {
            Path copy = LauncherRun.CLIENT.resolve(file.toString());
            assertArrayEquals(Files.readAllBytes(update.resolve(file)), Files.readAllBytes(copy), file.toString());
            assertFalse(Files.exists(Path.of(copy + ".temp")));
        }
        LauncherRun.waitUntil(() -> !updateBox.isVisible());
    }
}
