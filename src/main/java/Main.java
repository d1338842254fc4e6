/*
 * Runs a launcher window that updates local files from a server, lets the user pick a floor, an
 * area and a line, and starts a client for that line. start() builds the window and queues the
 * update check on one worker thread. Changed files are found by MD5 and downloaded through temp
 * files, and a changed program file is saved last, after which the window closes so stop() can run
 * an updater. Floor and area clicks call signed HTTP APIs on new threads, and their results,
 * download progress and latency probes reach the widgets through Platform.runLater.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaFX application whose instance fields are shared by the FX thread, the update executor, the
 * latency pool and ad hoc request threads; widgets are only touched on the FX thread, either
 * directly in handlers or through Platform.runLater.
 */
public class Main extends Application {//主类，继承自Application
	/**
	 * Static because main() sets it before launch() creates the instance; it holds the bare file
	 * name of the running program and is used to locate and save the main file during updates.
	 */
	private static String mainProgramName;
	/**
	 * Scene coordinates of the last mouse press, subtracted from the screen position while
	 * dragging so the undecorated window moves with the cursor without jumping.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * One worker thread: it runs checkForUpdates first, then the queued non-main downloads one
	 * after another in submission order.
	 */
	private static final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
	/**
	 * The selected floor button keeps its hover image; the hover and exit handlers skip it, so the
	 * highlight sticks until another floor is chosen.
	 */
	private Button selectedFloorButton = null; // 跟踪当前选中的楼层按钮
	private HBox areaNameBox; // 用于显示区名的容器
	private Label selectedAreaLabel = null; // 用于跟踪当前选中的区名
	private Label selectedLineLabel = null; // 用于跟踪当前选中的连线名称
	private HBox lineNameBox; // 用于显示连线名称的容器
	private Button loginButton; // 登录按钮
	/**
	 * The four selected-line fields are set together when a line label is clicked, and the login
	 * button writes them to the address file.
	 */
	private String selectedLineIp; // 选中区域的 IP 地址
	private int selectedLinePort; // 选中区域的端口号
	private String selectedLineNameTop; // 选中区域的顶部名称
	private String selectedLineName; // 选中区域的名称
	/**
	 * Set by the main-file download thread only after the saved file's MD5 matches; stop() reads
	 * it to decide whether to start the updater.
	 */
	private boolean needsMainUpdate = false;
	private String mainFilePath = null;
	private Stage primaryStage;
	/**
	 * Up to five latency probes run at once; further probes wait in the pool's queue.
	 */
	private static final ExecutorService latencyExecutor = Executors.newFixedThreadPool(5); // 线程池用于并发计算延迟
	private VBox updateBox;
	private Label updateLabel;
	private ProgressBar progressBar;
	/**
	 * Reset in handleUpdateFiles before any download is queued, then changed only inside
	 * updateDownloadProgress on the FX thread, so the increments never interleave.
	 */
	private int totalUpdates = 0;
	private int completedUpdates = 0;
	private int failedUpdates = 0;
	/**
	 * True from the moment downloads are queued until the files are counted as finished or failed;
	 * while it is true, the login button refuses to launch the client.
	 */
	private boolean isUpdating = false;
	private Label updateWarningLabel;
	/**
	 * A relative path, so the log lands in the process working directory.
	 */
	private static final String LOG_FILE = "app.log";
	private static final int HTTP_TIMEOUT = 5000; // 门户请求与下载的连接和读取超时（毫秒）

	/**
	 * Builds the fixed-size window and starts the update check; runs on the JavaFX thread.
	 */
	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		// A transparent stage has no title bar, which is why the minimize and close buttons and
		// the drag handlers below are needed.
		primaryStage.initStyle(StageStyle.TRANSPARENT);
		Image icon = new Image(getClass().getResourceAsStream(ConstantsRes.ICON_PATH));
		primaryStage.getIcons().add(icon);
		Pane root = new Pane();
		Image backgroundImage = new Image(getClass().getResourceAsStream(ConstantsRes.BACKGROUND_IMAGE_PATH));
		// Auto width and height with contain set to true scale the image to fit inside the pane
		// while keeping its aspect ratio.
		BackgroundSize backgroundSize = new BackgroundSize(BackgroundSize.AUTO, BackgroundSize.AUTO, false, false, true, false);
		BackgroundImage background = new BackgroundImage(backgroundImage, BackgroundRepeat.NO_REPEAT,
				BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, backgroundSize);
		root.setBackground(new Background(background));

		ButtonComponent buttonComponent = new ButtonComponent();
		root.getChildren().add(buttonComponent.createMinimizeButton(primaryStage));
		root.getChildren().add(buttonComponent.createCloseButton(primaryStage));
		root.getChildren().add(buttonComponent.createWebsiteButton(ConstantsRes.WEBSITE_URL, 324, 167, ConstantsRes.ButtonImages.WEBSITE_NORMAL,ConstantsRes.ButtonImages.WEBSITE_HOVER, ConstantsRes.ButtonImages.WEBSITE_PRESSED));
		root.getChildren().add(buttonComponent.createWebsiteButton(ConstantsRes.ACCOUNT_URL, 441, 167, ConstantsRes.ButtonImages.ACCOUNT_NORMAL,ConstantsRes.ButtonImages.ACCOUNT_HOVER, ConstantsRes.ButtonImages.ACCOUNT_PRESSED));
		root.getChildren().add(buttonComponent.createWebsiteButton(ConstantsRes.CUSTOMER_URL, 807, 167, ConstantsRes.ButtonImages.CUSTOMER_NORMAL,ConstantsRes.ButtonImages.CUSTOMER_HOVER, ConstantsRes.ButtonImages.CUSTOMER_PRESSED));
		root.getChildren().add(buttonComponent.createWebsiteButton(ConstantsRes.DOWNLOAD_URL,924, 167, ConstantsRes.ButtonImages.DOWNLOAD_NORMAL, ConstantsRes.ButtonImages.DOWNLOAD_HOVER,ConstantsRes.ButtonImages.DOWNLOAD_PRESSED));
		root.getChildren().add(buttonComponent.createWebsiteButton(ConstantsRes.REGISTER_URL, 982, 536, ConstantsRes.ButtonImages.REGISTER_NORMAL, ConstantsRes.ButtonImages.REGISTER_HOVER,ConstantsRes.ButtonImages.REGISTER_PRESSED));

		WebViewComponent webViewComponent = new WebViewComponent();
		WebView webView = webViewComponent.getWebView(ConstantsRes.ARCHIVES_URL, 396, 237, 580, 190);
		root.getChildren().add(webView);

		// The last argument is the server_id sent to the area API when that floor is clicked.
		Button floor1Button = createFloorButton(ConstantsRes.ButtonImages.FLOOR1_NORMAL, ConstantsRes.ButtonImages.FLOOR1_HOVER, ConstantsRes.ButtonImages.FLOOR1_PRESSED, 420, 480, 1);
		Button floor2Button = createFloorButton(ConstantsRes.ButtonImages.FLOOR2_NORMAL, ConstantsRes.ButtonImages.FLOOR2_HOVER,ConstantsRes.ButtonImages.FLOOR2_PRESSED, 610, 480, 2);
		Button floor3Button = createFloorButton(ConstantsRes.ButtonImages.FLOOR3_NORMAL, ConstantsRes.ButtonImages.FLOOR3_HOVER,ConstantsRes.ButtonImages.FLOOR3_PRESSED, 800, 480, 3);

		root.getChildren().add(floor1Button);
		root.getChildren().add(floor2Button);
		root.getChildren().add(floor3Button);

		areaNameBox = new HBox(37); // 区名之间的间距
		areaNameBox.setLayoutX(435);
		areaNameBox.setLayoutY(550); // 放在按钮区域下方
		root.getChildren().add(areaNameBox);

		lineNameBox = new HBox(56);
		lineNameBox.setLayoutX(435);
		lineNameBox.setLayoutY(605); // 在 areaNameBox 下方
		root.getChildren().add(lineNameBox);
		// Press records where in the scene the pointer grabbed the window, and drag places the
		// stage so that point stays under the pointer; for example, a press at (100, 20) followed
		// by a drag to screen (600, 400) puts the stage at (500, 380).
		root.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});

		root.setOnMouseDragged(event -> {
			primaryStage.setX(event.getScreenX() - xOffset);
			primaryStage.setY(event.getScreenY() - yOffset);
		});
		// Made visible only once a line label is clicked, so the login action has a selected line
		// to write.
		loginButton = createLoginButton();
		loginButton.setVisible(false); // 初始时不显示登录按钮
		root.getChildren().add(loginButton);

		// The transparent scene fill lets the stage's transparency show outside the background
		// image.
		Scene scene = new Scene(root, 1228, 758, Color.TRANSPARENT);
		primaryStage.setScene(scene);
		primaryStage.show();

		// Submitted before the update widgets below exist. This works because checkForUpdates
		// touches them only through Platform.runLater, whose tasks run on the FX thread after
		// start() returns.
		updateExecutor.submit(this::checkForUpdates);
		updateBox = new VBox(7);
		updateBox.setLayoutX(400);
		updateBox.setLayoutY(665);
		updateLabel = new Label("检查更新中...");
		updateLabel.setTextFill(Color.WHITE);
		updateLabel.setFont(Font.font(16));
		progressBar = new ProgressBar(0);
		progressBar.setPrefWidth(150);
		progressBar.setStyle("-fx-accent: #4CAF50;");
		updateBox.getChildren().addAll(updateLabel, progressBar);
		root.getChildren().add(updateBox);
		// Hidden until the update check shows it; the progress bar stays hidden unless there is
		// something to download.
		updateBox.setVisible(false);
		progressBar.setVisible(false);
// 初始化更新警告标签
		updateWarningLabel = new Label("请等待更新完成...");
		updateWarningLabel.setStyle("-fx-background-color: rgba(0,0,0,0.7);"); // 半透明背景
		updateWarningLabel.setTextFill(Color.RED);
		updateWarningLabel.setFont(Font.font(16));
		updateWarningLabel.setLayoutX(1000);
		updateWarningLabel.setLayoutY(665);
		updateWarningLabel.setVisible(false);
		root.getChildren().add(updateWarningLabel);
		Label versionLabel = new Label("v4.0");
		versionLabel.setTextFill(Color.WHITE);
		versionLabel.setFont(Font.font(14));
		versionLabel.setLayoutX(350);
		versionLabel.setLayoutY(710);
		root.getChildren().add(versionLabel);
		logToFile("Program started");
	}

	/**
	 * Runs on updateExecutor. It asks the update endpoint for the file list and passes a code-0
	 * response to handleUpdateFiles. On any exception, such as a network error, a five-second
	 * timeout or bad JSON, it logs the error and shows the failure text with a full bar.
	 */
	private void checkForUpdates() {
		Platform.runLater(() -> {
			updateLabel.setText("检查更新中...");
			progressBar.setProgress(0);
			updateBox.setVisible(true);
		});

		try {
			// There are no request parameters, so the sign is the MD5 of the secret key and
			// today's date alone, and it is the only query pair.
			Map<String, String> params = new HashMap<>();
			String sign = calculateSign(params);
			params.put("sign", sign);
			StringBuilder queryParams = new StringBuilder();
			// Pairs are joined with '&' in HashMap order with URL-encoded values; calculateSign
			// sorts the keys itself, so this order does not affect the signature.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (queryParams.length() != 0) {
					queryParams.append('&');
				}
				queryParams.append(param.getKey())
						.append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			String finalUrl = ConstantsRes.UPDATE_CHECK_URL + "?" + queryParams;
			URL url = new URL(finalUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			String response;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				// Lines are joined without separators, which the JSON parser accepts since line
				// breaks outside strings are only whitespace.
				response = in.lines().collect(Collectors.joining());
			}
			JSONObject json = new JSONObject(response);
			// Only code 0 leads on to comparing and downloading files.
			if (json.getInt("code") == 0) {
				JSONArray files = json.getJSONArray("data");
				handleUpdateFiles(files);
			}
		} catch (Exception e) {
			logToFile("更新检查失败: " + e.getMessage());
			e.printStackTrace();
			Platform.runLater(() -> {
				updateLabel.setText("更新检查失败");
				progressBar.setProgress(1);
			});
		}finally {
			// shutdown() lets the download tasks already queued by handleUpdateFiles finish but
			// accepts no new ones, so the worker thread ends once the queue drains.
			updateExecutor.shutdown(); // 在操作完成后关闭线程池
		}
	}

	/**
	 * Compares each listed file with its local copy and queues a download for each mismatch. If
	 * the running program itself changed, it is replaced last on its own thread: non-main files go
	 * to updateExecutor, and the main file waits for them on a latch.
	 */
	private void handleUpdateFiles(JSONArray files) throws UnsupportedEncodingException {
		boolean hasUpdates = false;
		completedUpdates = 0;
		failedUpdates = 0;
		List<FileInfo> updateFiles = new ArrayList<>();
		FileInfo mainFile = null;
		totalUpdates = 0;

		// Used both to find the running program and as the boundary that save paths must stay
		// inside.
		String rootDir = System.getProperty("user.dir"); // 当前根目录

		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			// ismainfile == 1 marks the entry for the running program; any other value means a
			// regular file.
			boolean isMainFile = file.getInt("ismainfile") == 1;
			String encodedFilename = file.getString("filename");
			String encodedDir = file.getString("filedir");
			// Names and directories arrive URL-encoded; for example, "my%20dir" decodes to "my
			// dir".
			String decodedFilename = URLDecoder.decode(encodedFilename, "UTF-8");
			String decodedDir = URLDecoder.decode(encodedDir, "UTF-8");
			String fileMd5 = file.getString("filemd5");
			String fileurl = file.getString("fileurl");

			// checkPath 用于MD5检测，savePath 用于保存下载的文件
			String checkPath = isMainFile ? new File(rootDir, mainProgramName).getAbsolutePath()
					: new File(decodedDir, decodedFilename).getAbsolutePath();
			// For the main file, the digest is taken of rootDir/mainProgramName, the program
			// actually running, but the download is saved under the server's directory with the
			// running program's name. Other files use the server's directory and name for both
			// paths. A relative directory resolves against the working directory.
			String saveFilename = isMainFile ? mainProgramName : decodedFilename;
			String savePath = new File(decodedDir, saveFilename).getAbsolutePath();
			// Normalizing removes "." and ".." segments before the prefix test, so an entry such
			// as "../other" that resolves above the working directory is logged, skipped and never
			// downloaded. Path.startsWith compares whole name elements, not characters.
			if (!new File(savePath).toPath().normalize().startsWith(rootDir)) {
				logToFile("跳过根目录外的文件: " + savePath);
				continue;
			}

			// A missing file gives null, which counts as changed below, so files absent locally
			// are always downloaded.
			String localMd5 = getFileMD5(checkPath);
			logToFile(String.format("检测路径: %s, 存储路径: %s, 本地MD5: %s, 服务器MD5: %s",
					checkPath,
					savePath,
					localMd5 != null ? localMd5 : "null",
					fileMd5));

			// Each mismatch adds one to totalUpdates, the main file included, so the progress bar
			// reaches 100% only after the program file is done as well.
			if (localMd5 == null || !localMd5.equals(fileMd5)) {
				FileInfo info = new FileInfo(encodedFilename, decodedFilename, encodedDir, decodedDir, fileMd5, isMainFile, fileurl, checkPath, savePath);
				if (isMainFile) {
					mainFile = info;
				} else {
					updateFiles.add(info);
				}
				hasUpdates = true;
				totalUpdates++;
			}
		}

		if (hasUpdates) {
			// Setting the flag here blocks the login button until updateDownloadProgress clears
			// it.
			isUpdating = true;
			Platform.runLater(() -> {
				updateLabel.setText("下载中...");
				progressBar.setVisible(true);
				progressBar.setProgress(0);
				updateBox.setVisible(true);
			});
			logToFile("开始下载更新文件（共" + totalUpdates + "个）");
			updateFiles.forEach(f -> logToFile("- 非主文件: 检测路径=" + f.checkPath + ", 存储路径=" + f.savePath));
			if (mainFile != null) {
				logToFile("- 主文件: 检测路径=" + mainFile.checkPath + ", 存储路径=" + mainFile.savePath);
			}

			int nonMainCount = updateFiles.size();
			// Counts only non-main files; each download task counts down in finally, so a failed
			// download still releases the main-file thread.
			CountDownLatch latch = new CountDownLatch(nonMainCount);

			for (FileInfo file : updateFiles) {
				// Every task goes to the single-thread executor, so the tasks run one at a time in
				// list order after checkForUpdates returns.
				updateExecutor.submit(() -> {
					try {
						downloadFile(file);
					} finally {
						latch.countDown();
					}
				});
			}

			if (mainFile != null) {
				FileInfo finalMainFile = mainFile;
				// Runs on its own thread and blocks on the latch, so the main file is written only
				// after every other download has ended.
				new Thread(() -> {
					try {
						// With no other files the latch starts at zero and await would return at
						// once anyway; the check just skips the call.
						if (nonMainCount > 0) {
							latch.await();
						}
						downloadFile(finalMainFile);
						// downloadFile reports failures through updateDownloadProgress instead of
						// throwing, so the saved file is hashed again here; a mismatch or a
						// missing file stops the restart.
						if (!finalMainFile.fileMd5.equalsIgnoreCase(getFileMD5(finalMainFile.savePath))) {
							return; // 主文件下载失败，不关闭程序也不启动更新程序
						}
						needsMainUpdate = true;
						mainFilePath = finalMainFile.savePath;
						// Closing the only window ends the JavaFX application under the default
						// implicit-exit setting. That calls stop(), which starts the updater with
						// mainFilePath.
						Platform.runLater(primaryStage::close);
					} catch (InterruptedException e) {
						logToFile("主文件下载等待被中断: " + e.getMessage());
						e.printStackTrace();
					}
				}).start();
			}
		} else {
			logToFile("当前为最新版本，无需更新");
			Platform.runLater(() -> {
				updateLabel.setText("当前为最新版本");
				progressBar.setProgress(1);
				// The status box stays for two seconds before hiding.
				new Timeline(new KeyFrame(Duration.seconds(2), event -> updateBox.setVisible(false))).play();
			});
		}
	}

	/**
	 * Streams the file through MD5 in 8 KB chunks and returns lowercase hex. It returns null when
	 * the file does not exist or cannot be read, so callers treat unreadable and missing files
	 * alike.
	 */
	private String getFileMD5(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream fis = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				md.update(buffer, 0, length);
			}
			byte[] digest = md.digest();
			return bytesToHex(digest);
		} catch (Exception e) {
			logToFile("获取文件MD5失败: " + filePath + ", 错误: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Two lowercase hex digits per byte. For a Byte argument %x formats the unsigned value, so the
	 * bytes 0x0a and -1 give "0aff", and a 16-byte MD5 gives 32 characters.
	 */
	private String bytesToHex(byte[] bytes) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			hexString.append(String.format("%02x", b));
		}
		return hexString.toString();
	}

	/**
	 * Downloads to savePath + ".temp", checks the temp file's MD5 against the server value, then
	 * swaps it in for the target. Each outcome, success or failure, ends in an
	 * updateDownloadProgress call, which keeps the counters matched against totalUpdates.
	 */
	private void downloadFile(FileInfo file) {
		try {
			String downloadUrl = file.fileurl; // 使用完整下载URL
			String savePath = file.savePath; // 使用savePath保存文件

			File saveFile = new File(savePath);
			// The parent is non-null because savePath is always an absolute path built in
			// handleUpdateFiles.
			File saveDir = saveFile.getParentFile();

			// 检查并创建目录
			if (!saveDir.exists()) {
				// mkdirs creates every missing parent; false means the tree could not be made,
				// which is reported as an IOException.
				if (!saveDir.mkdirs()) {
					throw new IOException("无法创建目录: " + saveDir.getAbsolutePath());
				}
				logToFile("创建目录: " + saveDir.getAbsolutePath());
			}

			// 检查目录写入权限
			if (!saveDir.canWrite()) {
				// Checked up front so a read-only directory fails before any network traffic.
				throw new IOException("目录没有写入权限: " + saveDir.getAbsolutePath());
			}

			// 创建临时文件
			File tempFile = new File(savePath + ".temp");
			// For example, bin/a.dll is written first as bin/a.dll.temp, so the old file stays
			// intact until the download is verified.
			if (!tempFile.getParentFile().exists() && !tempFile.getParentFile().mkdirs()) {
				throw new IOException("无法创建临时文件目录: " + tempFile.getParent());
			}

			// 下载到临时文件
			URLConnection download = new URL(downloadUrl).openConnection();
			// Five-second connect and read timeouts; a stalled read throws SocketTimeoutException,
			// an IOException handled below.
			download.setConnectTimeout(HTTP_TIMEOUT);
			download.setReadTimeout(HTTP_TIMEOUT);
			try (InputStream is = download.getInputStream();
				 FileOutputStream fos = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
			}

			// 校验下载文件的MD5
			String downloadedMd5 = getFileMD5(tempFile.getAbsolutePath());
			// A bad or unreadable download is deleted and never replaces the existing file; the
			// comparison ignores case, so uppercase server digests also match.
			if (downloadedMd5 == null || !downloadedMd5.equalsIgnoreCase(file.fileMd5)) {
				if (!tempFile.delete()) {
					logToFile("无法删除临时文件: " + tempFile.getAbsolutePath());
				}
				throw new IOException("文件MD5校验失败: " + savePath);
			}

			// 检查文件是否存在
			if (saveFile.exists()) {
				// A directory at the target path is never deleted; it is reported as a failure.
				if (saveFile.isDirectory()) {
					throw new IOException("目标路径是一个目录: " + savePath);
				}

				// 删除失败时检查文件是否被锁定
				if (!saveFile.delete()) {
					// When delete fails, a failed tryLock tells a file held by another process
					// apart from other causes; it only picks the error text.
					if (isFileLocked(saveFile)) {
						throw new IOException("文件被其他程序占用: " + savePath);
					}
					throw new IOException("无法删除已存在的文件: " + savePath);
				}
				logToFile("删除已存在的文件: " + savePath);
			}

			// 重命名临时文件
			if (!tempFile.renameTo(saveFile)) {
				// renameTo can return false, for example when moving across file systems, so
				// Files.move with REPLACE_EXISTING is the fallback.
				try {
					Files.move(tempFile.toPath(), saveFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new IOException("无法重命名临时文件: " + tempFile.getAbsolutePath(), e);
				}
			}

			updateDownloadProgress(file, true, null);

		} catch (MalformedURLException e) {
			// These subclasses are caught before IOException so each gets its own message;
			// SecurityException and any other exception are caught too, so nothing escapes to the
			// executor.
			updateDownloadProgress(file, false, "无效的下载URL: " + e.getMessage());
		} catch (FileNotFoundException e) {
			updateDownloadProgress(file, false, "文件不存在或无法访问: " + e.getMessage());
		} catch (IOException e) {
			updateDownloadProgress(file, false, "IO错误: " + e.getMessage());
		} catch (SecurityException e) {
			updateDownloadProgress(file, false, "安全限制: " + e.getMessage());
		} catch (Exception e) {
			updateDownloadProgress(file, false, "未知错误: " + e.getMessage());
		}
	}

	// 辅助方法：检查文件是否被锁定
	private boolean isFileLocked(File file) {
		// Opens the file read-write and tries a non-blocking exclusive lock. A null lock, or any
		// IOException such as an open refused by another process, is read as locked; a granted
		// lock is released at once.
		try (FileChannel channel = new RandomAccessFile(file, "rw").getChannel()) {
			FileLock lock = channel.tryLock();
			if (lock != null) {
				lock.release();
				return false;
			}
			return true;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Posts the counter and label changes to the FX thread. With totalUpdates = 4, a third success
	 * gives progress 0.75 and the label "下载中... 75%"; the fourth shows the completion text and
	 * clears isUpdating two seconds later.
	 */
	private void updateDownloadProgress(FileInfo file, boolean success, String errorMsg) {
		Platform.runLater(() -> {
			if (success) {
				completedUpdates++;
				double progress = (double) completedUpdates / totalUpdates;
				progressBar.setProgress(progress);
				logToFile("文件下载完成: " + file.savePath);
				if (completedUpdates == totalUpdates) {
					updateLabel.setText("更新完成");
					new Timeline(new KeyFrame(Duration.seconds(2), event -> {
						updateBox.setVisible(false);
						isUpdating = false; // 更新完成，重置标志
					})).play();
				} else {
					updateLabel.setText("下载中... " + (int)(progress * 100) + "%");
				}
			} else {
				// A failure keeps its error text in the label until a later success overwrites it.
				failedUpdates++;
				logToFile("文件下载失败: " + (file.isMainFile ? "主文件" : "非主文件") + ", 错误: " + errorMsg);
				updateLabel.setText("下载失败: " + errorMsg);
			}
			// Once every file has been counted and at least one failed, login is unblocked at
			// once; when all succeed, the timeline above clears the flag instead.
			if (failedUpdates > 0 && completedUpdates + failedUpdates == totalUpdates) {
				isUpdating = false; // 所有文件下载结束（有失败），不再阻止登录
			}
		});
	}

	/**
	 * Builds a three-image floor button; its normal image path is stored as user data so a later
	 * selection can restore it.
	 */
	private Button createFloorButton(String normalImagePath, String hoverImagePath, String pressedImagePath, int x, int y, int serverId) {
		Image normalImage = new Image(getClass().getResourceAsStream(normalImagePath));
		Image hoverImage = new Image(getClass().getResourceAsStream(hoverImagePath));
		Image pressedImage = new Image(getClass().getResourceAsStream(pressedImagePath));

		Button button = new Button();
		button.setGraphic(new ImageView(normalImage));
		button.setBackground(Background.EMPTY);
		button.setFocusTraversable(false);
		button.setOnMouseEntered(event -> {
			// The selected button keeps its hover image on exit and release; only a press changes
			// it, and the action handler puts the hover image back.
			if (button != selectedFloorButton) {
				button.setGraphic(new ImageView(hoverImage));
			}
		});
		button.setOnMouseExited(event -> {
			if (button != selectedFloorButton) {
				button.setGraphic(new ImageView(normalImage));
			}
		});
		button.setOnMousePressed(event -> {
			button.setGraphic(new ImageView(pressedImage));
		});
		button.setOnMouseReleased(event -> {
			if (button != selectedFloorButton) {
				button.setGraphic(new ImageView(hoverImage));
			}
		});

		button.setOnAction(event -> {
			if (selectedFloorButton != null) {
				// Reloads the previous button's normal image from the path saved in its user data,
				// because the handler only holds the Button.
				selectedFloorButton.setGraphic(new ImageView(new Image(getClass().getResourceAsStream(selectedFloorButton.getUserData().toString()))));
			}
			selectedFloorButton = button;
			button.setGraphic(new ImageView(hoverImage));
			// The HTTP request runs off the FX thread so the window stays responsive; its result
			// comes back through Platform.runLater.
			new Thread(() -> sendAreaApiRequest(serverId)).start();
		});

		button.setLayoutX(x);
		button.setLayoutY(y);
		button.setUserData(normalImagePath);
		return button;
	}

	/**
	 * Signs {server_id} with calculateSign, sends the GET and passes the raw body to showAreaNames
	 * on the FX thread. Only IOException is caught; on such a failure the current area row is left
	 * as it was.
	 */
	private void sendAreaApiRequest(int serverId) {
		try {
			Map<String, String> params = new HashMap<>();
			// server_id is the number bound to the clicked floor button, 1 to 3.
			params.put("server_id", String.valueOf(serverId));
			String sign = calculateSign(params);
			params.put("sign", sign);

			StringBuilder queryParams = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (queryParams.length() != 0) {
					queryParams.append('&');
				}
				queryParams.append(param.getKey())
						.append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			String finalUrl = ConstantsRes.AREA_API_URL + "?" + queryParams;
			logToFile("Area API 请求: " + finalUrl);

			URL url = new URL(finalUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			StringBuilder response = new StringBuilder();
			String inputLine;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			logToFile("Area API 响应: " + response);
			Platform.runLater(() -> showAreaNames(response.toString()));
		} catch (IOException e) {
			logToFile("Area API 请求失败: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a string from the secret key, then today's date, then every non-sign value in key
	 * order, and returns its MD5 as 32 lowercase hex characters. For {server_id=2} the input is
	 * the key, then the date, then "2". The date comes from the local clock and time zone, so the
	 * sign changes at local midnight. Returns null only if MD5 is unavailable.
	 */
	private String calculateSign(Map<String, String> params) {
		TreeMap<String, String> sortedParams = new TreeMap<>(params);
		StringBuilder signString = new StringBuilder();
		for (Map.Entry<String, String> param : sortedParams.entrySet()) {
			// Any existing sign entry is left out, so a map that already holds one hashes the
			// same.
			if (!"sign".equals(param.getKey())) {
				signString.append(param.getValue());
			}
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = dateFormat.format(new Date());
		signString.insert(0, ConstantsRes.SECRET_KEY + date);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, which matters only for non-ASCII
			// values.
			byte[] digest = md.digest(signString.toString().getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff gives the unsigned value, and a single digit is padded; for
				// example, 0x05 becomes "05".
				String hex = Integer.toHexString(0xff & b);
				if (hex.length() == 1) hexString.append('0');
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			logToFile("签名计算失败: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds the area row from an area API response on the FX thread; clicking a label stores it
	 * as the selection and fetches its lines. A non-zero code or a parse error leaves the row
	 * empty after the clear.
	 */
	private void showAreaNames(String response) {
		try {
			// Clearing first also drops the old selection, so the selected-label reference never
			// points at a removed label.
			areaNameBox.getChildren().clear();
			selectedAreaLabel = null;
			JSONObject jsonResponse = new JSONObject(response);
			if (jsonResponse.getInt("code") == 0) {
				JSONArray dataArray = jsonResponse.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject area = dataArray.getJSONObject(i);
					String areaName = area.getString("name");
					int areaId = area.getInt("id");
					Label areaLabel = new Label(areaName);
					areaLabel.setTextFill(Color.WHITE);
					areaLabel.setFont(Font.font(16));
					areaLabel.setOnMouseEntered(event -> {
						// Hover turns a label red only when it is not the selected one, which
						// stays red.
						if (areaLabel != selectedAreaLabel) {
							areaLabel.setTextFill(Color.RED);
						}
					});
					areaLabel.setOnMouseExited(event -> {
						if (areaLabel != selectedAreaLabel) {
							areaLabel.setTextFill(Color.WHITE);
						}
					});
					areaLabel.setOnMouseClicked(event -> {
						if (selectedAreaLabel != null) {
							selectedAreaLabel.setTextFill(Color.WHITE);
						}
						selectedAreaLabel = areaLabel;
						areaLabel.setTextFill(Color.RED);
						// The area id becomes line_server_id in the line request.
						new Thread(() -> sendLineApiRequest(areaId)).start();
					});
					areaNameBox.getChildren().add(areaLabel);
				}
			}
		} catch (Exception e) {
			logToFile("显示区名失败: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same request pattern as sendAreaApiRequest, with line_server_id in place of server_id; the
	 * result goes to showLineNames.
	 */
	private void sendLineApiRequest(int areaId) {
		try {
			Map<String, String> params = new HashMap<>();
			params.put("line_server_id", String.valueOf(areaId));
			String sign = calculateSign(params);
			params.put("sign", sign);

			StringBuilder queryParams = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (queryParams.length() != 0) {
					queryParams.append('&');
				}
				queryParams.append(param.getKey())
						.append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			String finalUrl = ConstantsRes.LINE_API_URL + "?" + queryParams;
			logToFile("Line API 请求: " + finalUrl);

			URL url = new URL(finalUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			StringBuilder response = new StringBuilder();
			String inputLine;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			logToFile("Line API 响应: " + response);
			Platform.runLater(() -> showLineNames(response.toString()));
		} catch (IOException e) {
			logToFile("Line API 请求失败: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the line row. Each entry gets a name label with a latency label under it, and its
	 * ip and port are captured by both the click handler and the latency probe.
	 */
	private void showLineNames(String response) {
		try {
			lineNameBox.getChildren().clear();
			selectedLineLabel = null;
			JSONObject jsonResponse = new JSONObject(response);
			if (jsonResponse.getInt("code") == 0) {
				JSONArray dataArray = jsonResponse.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject line = dataArray.getJSONObject(i);
					String lineNameTop = line.getString("line_name_top");
					String lineName = line.getString("line_name");
					String lineIp = line.getString("line_ip");
					int linePort = line.getInt("line_port");

					VBox lineVBox = new VBox(5); // 间距
					Label lineLabel = new Label(lineName);
					lineLabel.setTextFill(Color.WHITE);
					lineLabel.setFont(Font.font(14));
					lineLabel.setOnMouseEntered(event -> {
						if (lineLabel != selectedLineLabel) {
							lineLabel.setTextFill(Color.RED);
						}
					});
					lineLabel.setOnMouseExited(event -> {
						if (lineLabel != selectedLineLabel) {
							lineLabel.setTextFill(Color.WHITE);
						}
					});
					// Clicking records all four values of this line for the login button and
					// reveals that button.
					lineLabel.setOnMouseClicked(event -> {
						if (selectedLineLabel != null) {
							selectedLineLabel.setTextFill(Color.WHITE);
						}
						selectedLineLabel = lineLabel;
						lineLabel.setTextFill(Color.RED);
						loginButton.setVisible(true); // 显示登录按钮
						selectedLineIp = lineIp;
						selectedLinePort = linePort;
						selectedLineNameTop = lineNameTop;
						selectedLineName = lineName;
					});

					Label latencyLabel = new Label("...");
					latencyLabel.setFont(Font.font(12));
					lineVBox.getChildren().addAll(lineLabel, latencyLabel);
					// Each line's probe is queued on the five-thread pool; its label reads "..."
					// until the probe reports.
					lineNameBox.getChildren().add(lineVBox);

					// 提交到线程池进行延迟计算
					latencyExecutor.submit(() -> calculateAndUpdateLatency(lineIp, linePort, latencyLabel));
				}
			}
		} catch (Exception e) {
			logToFile("显示连线名失败: " + e.getMessage());
			e.printStackTrace();
		}
	}

	// 计算并更新延迟
	private void calculateAndUpdateLatency(String ip, int port, Label latencyLabel) {
		// -1 marks a failed connect; any measured value replaces it.
		long latency = -1;
		try (Socket socket = new Socket()) {
			long startTime = System.currentTimeMillis();
			// Measures one TCP connect, not a ping. A refused or unreachable address, or no answer
			// within 1000 ms, throws and is shown as a timeout.
			socket.connect(new InetSocketAddress(ip, port), 1000); // 超时时间1秒
			long endTime = System.currentTimeMillis();
			latency = endTime - startTime;
		} catch (IOException e) {
			// 连接失败，视为超时
		}
		long finalLatency = latency;
		Platform.runLater(() -> {
			if (finalLatency == -1) {
				latencyLabel.setText("超时");
				latencyLabel.setTextFill(Color.RED);
			} else {
				latencyLabel.setText(finalLatency + "ms");
				// Under 50 ms shows green, 50 to 149 ms yellow, and 150 ms or more red; for
				// example, 120 ms shows "120ms" in yellow.
				if (finalLatency < 50) {
					latencyLabel.setTextFill(Color.GREEN);
				} else if (finalLatency < 150) {
					latencyLabel.setTextFill(Color.YELLOW);
				} else {
					latencyLabel.setTextFill(Color.RED);
				}
			}
		});
	}

	/**
	 * Builds the login button. Its action either shows a warning while an update is running or
	 * writes the selected line to a file and starts the client executable.
	 */
	private Button createLoginButton() {
		Image loginButtonNormalImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.LOGIN_NORMAL));
		Image loginButtonHoverImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.LOGIN_HOVER));
		Image loginButtonPressedImage = new Image(getClass().getResourceAsStream(ConstantsRes.ButtonImages.LOGIN_PRESSED));

		Button loginButton = new Button();
		loginButton.setGraphic(new ImageView(loginButtonNormalImage));
		loginButton.setBackground(Background.EMPTY);
		loginButton.setFocusTraversable(false);
		loginButton.setOnMouseEntered(event -> loginButton.setGraphic(new ImageView(loginButtonHoverImage)));
		loginButton.setOnMouseExited(event -> loginButton.setGraphic(new ImageView(loginButtonNormalImage)));
		loginButton.setOnMousePressed(event -> loginButton.setGraphic(new ImageView(loginButtonPressedImage)));
		loginButton.setOnMouseReleased(event -> loginButton.setGraphic(new ImageView(loginButtonHoverImage)));
		loginButton.setOnAction(event -> {
			logToFile("登录按钮点击，isUpdating: " + isUpdating);
			if (isUpdating) {
				logToFile("阻止登录，正在更新");
				Platform.runLater(() -> {
					updateWarningLabel.setVisible(true);
					// The warning hides itself after three seconds.
					new Timeline(new KeyFrame(Duration.seconds(3), e -> updateWarningLabel.setVisible(false))).play();
				});
				return;
			}
			try {
				// A relative path, so the file lands in the working directory, where the client
				// executable is looked up below.
				File file = new File("addr.tx");
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				// One comma-separated line of ip, port, top name and name, with no escaping and no
				// line break; it is written even when the executable below is missing.
				writer.write(selectedLineIp + "," + selectedLinePort + "," + selectedLineNameTop + "," + selectedLineName);
				writer.close();
				logToFile("地址文件创建: " + file.getAbsolutePath());
			} catch (IOException e) {
				logToFile("地址文件创建失败: " + e.getMessage());
				e.printStackTrace();
			}

			try {
				File currentDir = new File(System.getProperty("user.dir"));
				File exeFile = new File(currentDir, "YGClient.exe");
				if (exeFile.exists()) {
					// Started without waiting, so the launcher keeps running alongside the client.
					Runtime.getRuntime().exec(new String[]{exeFile.getAbsolutePath()});
					logToFile("启动 YGClient.exe");
				} else {
					logToFile("YGClient.exe 未找到");
				}
			} catch (IOException e) {
				logToFile("启动 YGClient.exe 失败: " + e.getMessage());
				e.printStackTrace();
			}
		});
		loginButton.setLayoutX(982);
		loginButton.setLayoutY(601);
		return loginButton;
	}

	/**
	 * Called once the application exits. After a verified main-file download, it starts update.jar
	 * with the bundled runtime and passes the new program's path.
	 */
	@Override
	public void stop() {
		latencyExecutor.shutdown(); // 程序退出时关闭线程池
		if (needsMainUpdate && mainFilePath != null) {
			String currentDir = System.getProperty("user.dir");
			String jarPath = currentDir + File.separator + "update.jar";
			// The runtime path is relative, while update.jar is given as an absolute path under
			// the working directory.
			String[] cmd = {"./jre/bin/javaw.exe", "-jar", jarPath, mainFilePath};

			try {
				ProcessBuilder processBuilder = new ProcessBuilder(cmd);
				// start() returns without waiting, so the launcher can exit while the updater
				// runs.
				processBuilder.start(); // 使用start()方法来异步执行
				logToFile("启动更新程序");
			} catch (IOException e) {
				logToFile("启动更新程序失败: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Records the running program's file name before launch() starts JavaFX.
	 */
	public static void main(String[] args) {
		try {
			// 获取当前可执行文件名
			String encodedPath = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			String decodedPath = URLDecoder.decode(encodedPath, "UTF-8");
			mainProgramName = new File(decodedPath).getName();
			logToFile("mainProgramName: " + mainProgramName); // 调试输出
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Reached only if UTF-8 decoding is unsupported; the fallback name is then used for
			// the main-file paths.
			mainProgramName = "unknown.exe"; // 默认值
		}
		launch(args);
	}
	/**
	 * Appends one timestamped line per call to app.log, opening and closing the file each time so
	 * each entry is written right away. It is static so main() can log before the instance exists;
	 * write errors are printed, not thrown.
	 */
	private static void logToFile(String message) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date());
		String logEntry = String.format("[%s] %s%n", timestamp, message);
		// FileWriter with append set to true keeps the entries of earlier runs.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(LOG_FILE, true))) {
			writer.write(logEntry);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Plain holder for one file to update; handleUpdateFiles fills it in and the download tasks
	 * read it.
	 */
	private static class FileInfo {
		String encodedFilename;
		String decodedFilename;
		String encodedDir;
		String decodedDir;
		String fileMd5;
		boolean isMainFile;
		String fileurl;
		/**
		 * checkPath is where the local digest was taken and savePath is where the download goes;
		 * the two can differ only for the main file.
		 */
		String checkPath;
		String savePath;

		public FileInfo(String encodedFilename, String decodedFilename, String encodedDir, String decodedDir, String fileMd5, boolean isMainFile, String fileurl, String checkPath, String savePath) {
			this.encodedFilename = encodedFilename;
			this.decodedFilename = decodedFilename;
			this.encodedDir = encodedDir;
			this.decodedDir = decodedDir;
			this.fileMd5 = fileMd5;
			this.isMainFile = isMainFile;
			this.fileurl = fileurl;
			this.checkPath = checkPath;
			this.savePath = savePath;
		}
	}
}
