/*
 * Builds borderless image buttons for a custom window. Each button swaps among three classpath
 * images as the mouse enters, leaves, presses and releases the button. Its action minimizes the
 * stage, closes it, or opens a URL in the system browser. Each factory call builds a fresh Button
 * with newly loaded images, places it at absolute layout coordinates and returns it for the caller
 * to add to a parent. The buttons share no state.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.stage.Stage;

public class ButtonComponent {

    public Button createMinimizeButton(Stage primaryStage) {
        // For a missing path, getResourceAsStream returns null and the Image constructor then
        // throws, so a wrong constant fails as soon as the button is built rather than on first
        // hover.
        Image minimizeButtonNormalImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.MINIMIZE_NORMAL));
        Image minimizeButtonHoverImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.MINIMIZE_HOVER));
        Image minimizeButtonPressedImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.MINIMIZE_PRESSED));

        Button minimizeButton = new Button();
        minimizeButton.setGraphic(new ImageView(minimizeButtonNormalImage));
        // The empty background hides the default button skin so only the graphic shows. Turning
        // off focus traversal keeps Tab from moving keyboard focus onto the button.
        minimizeButton.setBackground(Background.EMPTY);
        minimizeButton.setFocusTraversable(false);

        minimizeButton.setOnMouseEntered(event -> minimizeButton.setGraphic(new ImageView(minimizeButtonHoverImage)));
        minimizeButton.setOnMouseExited(event -> minimizeButton.setGraphic(new ImageView(minimizeButtonNormalImage)));
        minimizeButton.setOnMousePressed(event -> minimizeButton.setGraphic(new ImageView(minimizeButtonPressedImage)));
        // Release goes back to the hover image, not the normal one, because the pointer is
        // normally still over the button when the press ends.
        minimizeButton.setOnMouseReleased(event -> minimizeButton.setGraphic(new ImageView(minimizeButtonHoverImage)));

        // Iconifying only minimizes the window; the Stage stays open and keeps its content.
        minimizeButton.setOnAction(event -> primaryStage.setIconified(true));

        // Fixed pixel coordinates only hold in a parent that does not lay out its children itself,
        // such as a Pane or Group; a layout pane like HBox would overwrite them.
        minimizeButton.setLayoutX(988);
        minimizeButton.setLayoutY(132);

        return minimizeButton;
    }

    public Button createCloseButton(Stage primaryStage) {
        Image closeButtonNormalImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.CLOSE_NORMAL));
        Image closeButtonHoverImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.CLOSE_HOVER));
        Image closeButtonPressedImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.CLOSE_PRESSED));

        Button closeButton = new Button();
        closeButton.setGraphic(new ImageView(closeButtonNormalImage));
        closeButton.setBackground(Background.EMPTY);
        closeButton.setFocusTraversable(false);

        closeButton.setOnMouseEntered(event -> closeButton.setGraphic(new ImageView(closeButtonHoverImage)));
        closeButton.setOnMouseExited(event -> closeButton.setGraphic(new ImageView(closeButtonNormalImage)));
        closeButton.setOnMousePressed(event -> closeButton.setGraphic(new ImageView(closeButtonPressedImage)));
        closeButton.setOnMouseReleased(event -> closeButton.setGraphic(new ImageView(closeButtonHoverImage)));

        // close() hides the primary stage. Under JavaFX's default implicit exit, hiding the last
        // open window ends the FX application.
        closeButton.setOnAction(event -> primaryStage.close());

        closeButton.setLayoutX(1018);
        closeButton.setLayoutY(135);

        return closeButton;
    }

    /**
     * The URL, position and three image paths all come from the caller, so one method serves every
     * link button with the same normal, hover and pressed sequence.
     */
    public Button createWebsiteButton(String url, int x, int y, String normalImagePath, String hoverImagePath, String pressedImagePath) {
        Image normalImage = new Image(getClass().getResourceAsStream(normalImagePath));
        Image hoverImage = new Image(getClass().getResourceAsStream(hoverImagePath));
        Image pressedImage = new Image(getClass().getResourceAsStream(pressedImagePath));

        Button button = new Button();
        button.setGraphic(new ImageView(normalImage));
        button.setBackground(Background.EMPTY);
        button.setFocusTraversable(false);

        button.setOnMouseEntered(event -> button.setGraphic(new ImageView(hoverImage)));
        button.setOnMouseExited(event -> button.setGraphic(new ImageView(normalImage)));
        button.setOnMousePressed(event -> button.setGraphic(new ImageView(pressedImage)));
        button.setOnMouseReleased(event -> button.setGraphic(new ImageView(hoverImage)));

        // Opens the target URL in the system browser
        button.setOnAction(event -> {
            try {
                // Without a desktop browse action the click does nothing. A malformed url or a
                // failed browser launch is printed, and the click is otherwise ignored.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(url));
                }
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        });

        button.setLayoutX(x);
        button.setLayoutY(y);

        return button;
    }
}
