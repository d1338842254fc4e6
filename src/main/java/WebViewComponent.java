import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class WebViewComponent {
    private WebView webView;

    public WebView getWebView(String url, double x, double y, double width, double height) {
        // Each call replaces the stored view, so only the latest one is kept.
        webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        webEngine.load(url);

        webView.setLayoutX(x);
        webView.setLayoutY(y);
        webView.setPrefWidth(width);
        webView.setPrefHeight(height);

        setupLinkHandling(webEngine);

        return webView;
    }

    // Any http or https page other than the archives page is opened in the system browser,
    // and the embedded view goes back to the archives page.
    private void setupLinkHandling(WebEngine webEngine) {
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            // Fires as a page starts to load, before the other page loads in the view.
            if (newState == Worker.State.SCHEDULED) {
                String currentUrl = webEngine.getLocation();
                // A location that differs by any character counts as another page.
                if (!currentUrl.equals(ConstantsRes.ARCHIVES_URL)) {
                    handleLinkNavigation(currentUrl);
                    webEngine.load(ConstantsRes.ARCHIVES_URL);
                }
            }
        });
    }

    private void handleLinkNavigation(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // Other schemes are not opened, but the view still returns to the archives page.
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return;
            }
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            }
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
    }
}
