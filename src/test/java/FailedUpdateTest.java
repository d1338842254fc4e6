/*
 * Checks that when both listed downloads fail, the launcher keeps the old file, stays open, and
 * still lets a line be chosen and the game started. Setup writes "old" into notice.txt and puts a
 * directory at each download's ".temp" path. It removes any patched main program, updater.log and
 * addr.tx, then starts a portal that lists patch/main-program.txt as the main file. The test waits
 * for the main file's failure in app.log, then checks the notice, picks the first area and line,
 * and fires start.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An old notice.txt and a new main program are listed, and both downloads fail: a folder stands
 * where each one's temporary file goes.
 */
class FailedUpdateTest {
    static Process portal;
    static Stage stage;
    static Path notice = LauncherRun.CLIENT.resolve("data/notice.txt");
    /**
     * The downloaded main program is expected under patch/, named after the jar file Main was
     * loaded from.
     */
    static Path mainProgram = LauncherRun.CLIENT.resolve("patch").resolve(LauncherRun.MAIN_PROGRAM);

    @BeforeAll
    static void start() throws Exception {
        LauncherRun.place("YGClient.exe");
        LauncherRun.place("jre/bin/javaw.exe");
        Files.createDirectories(Path.of(notice + ".temp"));
        Files.writeString(notice, "old");
        Files.deleteIfExists(mainProgram);
        Files.createDirectories(Path.of(mainProgram + ".temp"));
        // Removed so the final check that updater.log is absent shows no updater ran in this run.
        Files.deleteIfExists(LauncherRun.CLIENT.resolve("updater.log"));
        Files.deleteIfExists(LauncherRun.CLIENT.resolve("addr.tx"));
        portal = LauncherRun.portal(8899, "-Dportal.main=patch/main-program.txt");
        stage = LauncherRun.start(8899);
    }

    @AfterAll
    static void stop() throws Exception {
        portal.destroy();
        // Deleting the empty temp directories keeps them from blocking later downloads into the
        // same client folder.
        Files.deleteIfExists(Path.of(notice + ".temp"));
        Files.deleteIfExists(Path.of(mainProgram + ".temp"));
    }

    @Test
    void failedDownloadsKeepTheOldFileAndTheWindowAndThenLetTheGameStart() throws Exception {
        LauncherRun.waitUntil(() -> LauncherRun.log().contains("文件下载失败: 主文件"));
        assertEquals("old", Files.readString(notice));
        UpdateTest.choose(0, 0);
        LauncherRun.fire(13);
        // The file holds the chosen line's address and port, then the area and line names, joined
        // by commas.
        assertEquals("127.0.0.1,8899,电信一区,一线", Files.readString(LauncherRun.CLIENT.resolve("addr.tx")));
        // Unlike a successful main-program update, the window is still showing here.
        assertTrue(LauncherRun.fx(stage::isShowing));
        assertFalse(Files.exists(LauncherRun.CLIENT.resolve("updater.log")));
    }
}
