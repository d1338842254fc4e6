/*
 * Opens the launcher with port 1 as its HTTP proxy, where nothing is expected to listen, so portal
 * requests fail. The five ordered tests share one window. They check its parts and app.log, the
 * failed update check, dragging and minimising. Closing comes last because it ends Main's thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The window with no portal to reach: a proxy port where nothing listens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {
    static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        stage = LauncherRun.start(1);
    }

    @Test
    @Order(1)
    void windowOpensWithItsParts() throws Exception {
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertEquals(1, stage.getIcons().size());
        Pane root = LauncherRun.root();
        assertEquals(1228, stage.getScene().getWidth());
        assertFalse(root.getBackground().getImages().isEmpty());
        // Of the root's children, exactly 11 are Buttons, including the minimise, close, floor and
        // start game buttons.
        assertEquals(11, root.getChildren().stream().filter(n -> n instanceof Button).count());
        assertTrue(LauncherRun.child(7) instanceof WebView);
        // The version label is root child 16.
        assertEquals("v4.0", ((Label) LauncherRun.child(16)).getText());
        String log = LauncherRun.log();
        // Main logs the jar file name it was started from, as computed in
        // LauncherRun.MAIN_PROGRAM.
        assertTrue(log.contains("mainProgramName: " + LauncherRun.MAIN_PROGRAM), log);
        LauncherRun.waitUntil(() -> LauncherRun.log().contains("Program started"));
    }

    @Test
    @Order(2)
    void updateCheckFailsWithoutPortal() throws Exception {
        Label updateLabel = (Label) ((Pane) LauncherRun.child(14)).getChildren().get(0);
        LauncherRun.waitUntil(() -> updateLabel.getText().equals("更新检查失败"));
    }

    @Test
    @Order(3)
    void draggingTheBackgroundMovesTheWindow() throws Exception {
        Pane root = LauncherRun.root();
        double x = LauncherRun.fx(stage::getX);
        double y = LauncherRun.fx(stage::getY);
        LauncherRun.fx(() -> {
            Event.fireEvent(root, LauncherRun.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, x + 100, y + 100));
            // The press and drag share scene coordinates but differ on screen by (60, 40), so the
            // window should move by that screen delta.
            Event.fireEvent(root, LauncherRun.mouse(MouseEvent.MOUSE_DRAGGED, 100, 100, x + 160, y + 140));
            return null;
        });
        // The move may land on a later pulse, so it is awaited rather than asserted at once.
        LauncherRun.waitUntil(() -> stage.getX() == x + 60 && stage.getY() == y + 40);
    }

    @Test
    @Order(4)
    void minimizeIconifies() throws Exception {
        LauncherRun.fire(0);
        assertTrue(LauncherRun.fx(stage::isIconified));
    }

    @Test
    @Order(5)
    void closeEndsTheProgram() throws Exception {
        // Root child 1 is the close button.
        LauncherRun.fire(1);
        LauncherRun.main.join(20_000);
        assertFalse(LauncherRun.main.isAlive(), "launch() returned");
        // latencyExecutor is a private static field, read by reflection. Its shutdown is taken as
        // proof that stop() ran.
        Field pool = Main.class.getDeclaredField("latencyExecutor");
        pool.setAccessible(true);
        assertTrue(((ExecutorService) pool.get(null)).isShutdown(), "stop() ran");
    }
}
