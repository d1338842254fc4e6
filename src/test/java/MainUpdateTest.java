/*
 * Checks what happens when the portal lists patch/main-program.txt as the main file. The launcher
 * downloads it into patch/ under the running jar's file name, ends its own program, and leaves
 * updater.log holding the arguments given to the updater. The test waits for Main's thread to end
 * before reading any file.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The portal lists a main program that differs from the running one. */
class MainUpdateTest {
    static Process portal;

    @BeforeAll
    static void start() throws Exception {
        LauncherRun.place("jre/bin/javaw.exe");
        Files.deleteIfExists(LauncherRun.CLIENT.resolve("updater.log"));
        Files.deleteIfExists(LauncherRun.CLIENT.resolve("patch").resolve(LauncherRun.MAIN_PROGRAM));
        portal = LauncherRun.portal(8899, "-Dportal.main=patch/main-program.txt");
        LauncherRun.start(8899);
    }

    @AfterAll
    static void stop() {
        portal.destroy();
    }

    @Test
    void newMainProgramIsDownloadedAndHandedToTheUpdater() throws Exception {
        // The join is bounded at 30 s, so the isAlive check is what tells a timeout from a real
        // end.
        LauncherRun.main.join(30_000);
        assertFalse(LauncherRun.main.isAlive(), "the window closed and the program ended");
        Path downloaded = LauncherRun.CLIENT.resolve("patch").resolve(LauncherRun.MAIN_PROGRAM);
        assertArrayEquals(Files.readAllBytes(LauncherRun.STUBS.resolve("update/patch/main-program.txt")), Files.readAllBytes(downloaded));
        Path log = LauncherRun.CLIENT.resolve("updater.log");
        // updater.log may be written after Main's thread has ended, so it is polled for up to 10
        // s. If it never appears, readString throws.
        long end = System.currentTimeMillis() + 10_000;
        while (!Files.exists(log) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Expected: "-jar", the client folder's update.jar, and the downloaded file's path, on one
        // line.
        assertEquals("-jar " + LauncherRun.CLIENT.resolve("update.jar") + " " + downloaded + "\n", Files.readString(log));
    }
}
