/*
 * Holds the program's shared constants: page and service URLs, classpath paths of the icon,
 * background and button images, and two executors for background work. The String fields are
 * compile-time constants copied into the classes that read them. So only reading an executor field
 * initializes this class and creates its executors.
 */
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConstantsRes {

    public static final String WEBSITE_URL = "http://game-portal.example";
    public static final String ACCOUNT_URL = "http://user.game-portal.example";
    public static final String CUSTOMER_URL = "http://game-portal.example";
    public static final String DOWNLOAD_URL = "http://game-portal.example/youxixiazai/103.html";
    public static final String REGISTER_URL = "http://www.game-portal.example/jibencaozuo/206.html?admin_id=1";
    /**
     * WebViewComponent compares this value to the page location character by character, so its
     * exact form decides which page stays in the embedded view.
     */
    public static final String ARCHIVES_URL = "http://user.game-portal.example/archives";

    public static final String AREA_API_URL = "http://guan.game-portal.example/search_game_line_list";
    public static final String LINE_API_URL = "http://guan.game-portal.example/search_game_line_lists";
    public static final String UPDATE_CHECK_URL = "http://guan.game-portal.example/search_client_up_file";

    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * One worker thread runs update tasks one at a time in submission order; later tasks wait in
     * an unbounded queue.
     */
    public static final ExecutorService UPDATE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Up to five latency tasks run at once and the rest queue. Threads from both executors are
     * non-daemon, so they keep the JVM alive until shutdown is called.
     */
    public static final ExecutorService LATENCY_EXECUTOR = Executors.newFixedThreadPool(5);

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not from the
     * calling class's package.
     */
    public static final String ICON_PATH = "/resources/game.png";
    public static final String BACKGROUND_IMAGE_PATH = "/resources/loginBGI.png";

    /**
     * Each button has three paths: normal, hover and pressed. ButtonComponent loads all three when
     * it builds the button, so a renamed image file fails only when the matching button is
     * created.
     */
    public interface ButtonImages {
        String MINIMIZE_NORMAL = "/resources/minimize1.png";
        String MINIMIZE_HOVER = "/resources/minimize2.png";
        String MINIMIZE_PRESSED = "/resources/minimize3.png";

        String CLOSE_NORMAL = "/resources/closeBtn1.png";
        String CLOSE_HOVER = "/resources/closeBtn2.png";
        String CLOSE_PRESSED = "/resources/closeBtn3.png";

        String WEBSITE_NORMAL = "/resources/website1.png";
        String WEBSITE_HOVER = "/resources/website2.png";
        String WEBSITE_PRESSED = "/resources/website3.png";

        String ACCOUNT_NORMAL = "/resources/accMag1.png";
        String ACCOUNT_HOVER = "/resources/accMag2.png";
        String ACCOUNT_PRESSED = "/resources/accMag3.png";

        String CUSTOMER_NORMAL = "/resources/kefu1.png";
        String CUSTOMER_HOVER = "/resources/kefu2.png";
        String CUSTOMER_PRESSED = "/resources/kefu3.png";

        String DOWNLOAD_NORMAL = "/resources/downBtn1.png";
        String DOWNLOAD_HOVER = "/resources/downBtn2.png";
        String DOWNLOAD_PRESSED = "/resources/downBtn3.png";

        String FLOOR1_NORMAL = "/resources/floor1_1.png";
        String FLOOR1_HOVER = "/resources/floor1_2.png";
        String FLOOR1_PRESSED = "/resources/floor1_3.png";

        String FLOOR2_NORMAL = "/resources/floor2_1.png";
        String FLOOR2_HOVER = "/resources/floor2_2.png";
        String FLOOR2_PRESSED = "/resources/floor2_3.png";

        String FLOOR3_NORMAL = "/resources/floor3_1.png";
        String FLOOR3_HOVER = "/resources/floor3_2.png";
        String FLOOR3_PRESSED = "/resources/floor3_3.png";

        String REGISTER_NORMAL = "/resources/register1.png";
        String REGISTER_HOVER = "/resources/register2.png";
        String REGISTER_PRESSED = "/resources/register3.png";

        String LOGIN_NORMAL = "/resources/startGame1.png";
        String LOGIN_HOVER = "/resources/startGame2.png";
        String LOGIN_PRESSED = "/resources/startGame3.png";
    }
}
