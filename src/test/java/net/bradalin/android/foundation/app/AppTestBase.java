package net.bradalin.android.foundation.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the stand-in server on a free port for each test, on a data folder of its own, then the
 * application (created lazily, TestBradalinApp) with its baseUrl setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {

    /** The seed of every test unless a test class gives its own. */
    protected static final String SEED = "{\"version\": 3,"
            + " \"oauth\": {\"clientId\": \"android-app\", \"clientSecret\": \"q7Rm2xKp9VdT4wLs8NcY3bHf\"},"
            + " \"users\": [{\"id\": \"u1\", \"email\": \"ana@example.com\", \"name\": \"Ana\"},"
            + "   {\"id\": \"u2\", \"email\": \"bo@example.com\", \"name\": \"Bo\"},"
            + "   {\"id\": \"u3\", \"email\": \"cy@example.com\", \"name\": \"Cy\"}],"
            + " \"groups\": [{\"id\": \"g1\", \"name\": \"Team\", \"members\": [\"u1\", \"u2\"]}],"
            + " \"mounts\": {\"home\": {\"name\": \"My files\", \"origin\": \"hosted\", \"primary\": true,"
            + "     \"quota\": 1000},"
            + "   \"laptop\": {\"name\": \"Laptop\", \"origin\": \"desktop\", \"online\": true},"
            + "   \"team\": {\"name\": \"Team files\", \"origin\": \"hosted\", \"owner\": \"u2\", \"quota\": 1000,"
            + "     \"users\": {\"u1\": {\"READ\": true}}}},"
            + " \"security\": {\"u1\": {\"uploadLinkAutoPassword\": true}},"
            + " \"appConfig\": {\"external\": {\"dropbox\": {\"enabled\": true},"
            + "   \"googleDrive\": {\"enabled\": false}}}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected StandInServer server;

    protected BradalinApp app;

    protected File data;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("data");
        file("home/notes.txt", "Shopping list");
        file("home/Documents/report.txt", "Quarterly report");
        file("home/Documents/zeta.txt", "Zeta zeta zeta zeta");
        file("laptop/todo.txt", "Call Bo");
        file("team/readme.txt", "Team rules");
        File seed = tmp.newFile("seed.json");
        Files.write(seed.toPath(), seed().getBytes(StandardCharsets.UTF_8));
        useServer(StandInServer.start(data, seed));
    }

    /** Starts the application with its baseUrl setting pointing at the server. */
    protected void useServer(StandInServer server) throws Exception {
        this.server = server;
        TestBradalinApp.baseUrl = server.baseUrl();
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        // The app's own start-up login (no token stored yet) ends before the test signs in.
        await(() -> ShadowLog.getLogsForTag(ABradalinApp.class.getName()).stream()
                .anyMatch(l -> l.msg.startsWith("Initial login")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String seed() {
        return SEED;
    }

    /** Writes a file of the server's data folder. */
    protected File file(String path, String content) throws IOException {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Writes a small PNG into the server's data folder. */
    protected File image(String path, int color) throws IOException {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, color);
            }
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            javax.imageio.ImageIO.write(img, "png", out);
        }
        return f;
    }

    /** What the login page answers for an auth URL: the out-of-band redirect. */
    protected String redirectOf(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    /** Signs the default user in with a code from the server's auth page, as LoginActivity does. */
    protected void signIn() throws Exception {
        String location = redirectOf(server.baseUrl() + "/oauth2/auth?redirect_uri="
                + Constants.OAUTH_REDIRECT_URI + "&response_type=code&client_id=" + app.getClientId());
        app.login(location.substring(location.indexOf("code=") + 5));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** How many live threads are running code of the class whose name ends so. */
    protected static long threadsIn(String cls) {
        return Thread.getAllStackTraces().values().stream()
                .filter(s -> java.util.Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith(cls))).count();
    }

    protected static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
