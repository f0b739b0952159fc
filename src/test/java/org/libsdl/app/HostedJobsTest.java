/*
 * Drives the launcher menu's HD texture download and its release update offer against files that
 * StubHost serves from a temporary folder. startHost runs StubHost as its own JVM and sends HTTPS
 * through it as a proxy. Each test publishes the JSON or zip bodies it needs with serve or publish
 * before calling Launch.start. The test then runs the main looper until the result dialog appears
 * and compares the app's data folder with tree. The release file is deleted after each test, but
 * texture files under the temporary folder stay until a later test overwrites them.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that reach the fixed https URLs, served by stubs/host/StubHost.java as their proxy. */
@RunWith(RobolectricTestRunner.class)
public class HostedJobsTest {
    /**
     * Each URL below maps to a file under folder through served, so writing that file is all it
     * takes to make the URL answer.
     */
    private static final String RELEASE =
            "https://api.github.com/repos/example-user/Golden-Axe_Recomp_HD/releases/latest";
    private static final String DOWNLOADS =
            "https://github.com/example-user/Golden-Axe_Recomp_HD/releases/download/";
    private static final String PACKAGE = "https://assets.example/hd-textures/releases/download/v8/hd.zip";
    /**
     * These entries cover the four folders that an install is expected to fill. Tests strip the
     * leading "data/" with substring(5) to get paths relative to the data folder.
     */
    private static final String[] GOOD = {"data/hd_bg_v8/bg.png", "data/hdobj/a/b/obj.png",
            "data/hd_tex/tex.txt", "data/menu/menu.ref"};

    /**
     * All tests share the StubHost process and the folder it serves from, and startHost sets both
     * once.
     */
    private static Process host;
    private static Path folder;

    @BeforeClass
    public static void startHost() throws Exception {
        folder = Files.createTempDirectory("stub-host");
        // Runs the stub with the same Java as this test, from the working directory, because
        // StubHost opens its script and keystore by relative path.
        host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/host/StubHost.java", folder.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until StubHost prints its port as its first line, so the proxy is listening
        // before any test runs.
        String port = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
        // Java's URL connections read these JVM-wide properties, so HTTPS requests made that way
        // reach the stub instead of the real host names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    @AfterClass
    public static void stopHost() {
        host.destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @After
    public void dropRelease() throws Exception {
        // Removes the release so the next test's launch gets 404 for the release URL instead of an
        // earlier tag.
        Files.deleteIfExists(served(RELEASE));
    }

    private static Path served(String url) {
        URI uri = URI.create(url);
        // The path is the host followed by the URL path, which is the layout StubHost reads. For
        // example, RELEASE becomes
        // folder/api.github.com/repos/example-user/Golden-Axe_Recomp_HD/releases/latest.
        return folder.resolve(uri.getHost() + uri.getPath());
    }

    private static void serve(String url, byte[] body) throws Exception {
        put(served(url), body);
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's body is "new " plus its name, so tree can tell a freshly installed
                // file from one the test wrote.
                zip.write(("new " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as a positive number, and %064x restores the leading zeros
        // that the number drops, giving exactly 64 lowercase hex digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    /** Serves the package at url and a manifest that names it with the given hash and size. */
    private static void publish(String url, byte[] pack, String sha, long size) throws Exception {
        serve(url, pack);
        // The manifest is served at HdPackages.MANIFEST, with the size written as a JSON number
        // and the version fixed at "8".
        serve(HdPackages.MANIFEST, String.format("{\"textures\":{\"url\":\"%s\",\"sha256\":\"%s\","
                + "\"version\":\"8\",\"size\":%d}}", url, sha, size).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> tree(Path data) throws Exception {
        Map<String, String> files = new TreeMap<>();
        // Keeps only regular files, keyed by their path relative to data, so empty folders don't
        // count and two trees compare by file content.
        try (Stream<Path> paths = Files.walk(data)) {
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(data.relativize(p).toString(), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    private static void put(Path file, byte[] body) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    private static Path data(Activity activity) {
        return activity.getExternalFilesDir(null).toPath().resolve("data");
    }

    /** Chooses the menu's texture item and waits for the dialog that follows the progress dialog. */
    private static ShadowAlertDialog downloadTextures() throws Exception {
        // Item 1 is "Download or update HD textures" in the menu order that startShowsMenu
        // asserts.
        shadowOf(Launch.dialog()).clickOnItem(1);
        // The progress dialog must already be showing straight after the click, before any idling.
        // The final dialog appears only once idleUntil has run the posted work.
        assertTrue(Launch.dialog() instanceof ProgressDialog);
        Launch.idleUntil(() -> !(Launch.dialog() instanceof ProgressDialog));
        return shadowOf(Launch.dialog());
    }

    @Test
    public void downloadInstallsTextures() throws Exception {
        byte[] pack = zip(GOOD);
        publish(PACKAGE, pack, sha256(pack), pack.length);
        Activity activity = Launch.start();
        Path data = data(activity);
        // Adds a stale file inside a texture folder and a file in an unrelated folder. After the
        // install, old.png must be gone and keep.txt must remain.
        put(data.resolve("hd_bg_v8/old.png"), "old".getBytes(StandardCharsets.UTF_8));
        put(data.resolve("other/keep.txt"), "keep".getBytes(StandardCharsets.UTF_8));

        assertEquals("HD textures installed.", downloadTextures().getMessage().toString());
        Map<String, String> expected = new TreeMap<>();
        for (String name : GOOD) expected.put(name.substring(5), "new " + name);
        expected.put("other/keep.txt", "keep");
        assertEquals(expected, tree(data));

        // Dismissing the result brings the main menu back on top.
        Launch.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Golden Axe Recomp HD", shadowOf(Launch.dialog()).getTitle().toString());
    }

    @Test
    public void badPackagesLeaveTexturesAsTheyWere() throws Exception {
        Activity activity = Launch.start();
        Path data = data(activity);
        for (String name : GOOD) put(data.resolve(name.substring(5)), "installed".getBytes(StandardCharsets.UTF_8));
        Map<String, String> installed = tree(data);
        byte[] pack = zip(GOOD);
        byte[] outside = zip("data/hd_bg_v8/bg.png", "data/hdobj/o.png", "data/hd_tex/t.txt",
                "data/menu/m.ref", "data/other/x.png");
        byte[] incomplete = zip("data/hd_bg_v8/bg.png", "data/hdobj/o.png", "data/hd_tex/t.txt");
        // Each row holds the URL, package, hash, declared size and expected reason. The five cases
        // are: a hash of a different zip, a declared size one byte short, a package at another
        // path on the same host, an entry in data/other, and a package with no menu folder.
        Object[][] cases = {
                {PACKAGE, pack, sha256(zip("other")), pack.length, "Verificação do pacote HD falhou."},
                {PACKAGE, pack, sha256(pack), pack.length - 1, "Pacote maior que o esperado."},
                {"https://assets.example/hd-textures/other/hd.zip", pack, sha256(pack), pack.length,
                        "Manifesto de texturas inválido."},
                {PACKAGE, outside, sha256(outside), outside.length, "O pacote contém um caminho inválido."},
                {PACKAGE, incomplete, sha256(incomplete), incomplete.length, "Pacote HD incompleto."},
        };
        for (Object[] bad : cases) {
            // Publishing overwrites the previous case's package and manifest, and every case must
            // leave the installed files exactly as tree first recorded them.
            publish((String) bad[0], (byte[]) bad[1], (String) bad[2], ((Number) bad[3]).longValue());
            ShadowAlertDialog result = downloadTextures();
            assertEquals("Download unavailable", result.getTitle().toString());
            assertEquals("Could not install the textures: " + bad[4], result.getMessage().toString());
            assertEquals(installed, tree(data));
            Launch.click(AlertDialog.BUTTON_POSITIVE);
        }
    }

    private static void release(String tag) throws Exception {
        // Serves a release JSON with four assets. newerReleaseIsOfferedAndDownloaded expects only
        // Game.APK's URL to be requested, so the app must pass over notes.txt, mirror.apk on
        // another host and the later other.apk.
        serve(RELEASE, ("{\"tag_name\":\"" + tag + "\",\"assets\":["
                + "{\"name\":\"notes.txt\",\"browser_download_url\":\"" + DOWNLOADS + tag + "/notes.txt\"},"
                + "{\"name\":\"mirror.apk\",\"browser_download_url\":\"https://mirror.example/game.apk\"},"
                + "{\"name\":\"Game.APK\",\"browser_download_url\":\"" + DOWNLOADS + tag + "/Game.APK\"},"
                + "{\"name\":\"other.apk\",\"browser_download_url\":\"" + DOWNLOADS + tag + "/other.apk\"}]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static ShadowAlertDialog awaitOffer(String title) throws Exception {
        // String.valueOf keeps a missing title from throwing while the looper is polled.
        Launch.idleUntil(() -> title.equals(String.valueOf(shadowOf(Launch.dialog()).getTitle())));
        return shadowOf(Launch.dialog());
    }

    @Test
    public void newerReleaseIsOfferedAndDownloaded() throws Exception {
        release("v1.10");
        Activity activity = Launch.start();
        assertEquals("Version v1.10 is available. Download now?",
                awaitOffer("New version available").getMessage().toString());
        Launch.click(AlertDialog.BUTTON_POSITIVE);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one DownloadManager request is expected, for the .APK asset on the tag's own
        // download path.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(DOWNLOADS + "v1.10/Game.APK",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameOrEarlierReleaseShowsNothing() throws Exception {
        // Both tags must count as not newer than the installed version, so no offer may appear.
        for (String tag : new String[]{"v1.0.0", "v0.9"}) {
            release(tag);
            Launch.start();
            // There is no event to wait for, so the test runs the looper for about 3 seconds (60 ×
            // 50 ms) to give a late offer time to show before checking that the menu is still on
            // top.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("Golden Axe Recomp HD", shadowOf(Launch.dialog()).getTitle().toString());
        }
    }

    @Test
    public void offerFollowsPortugueseLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The offer text is expected to follow the JVM default locale. The finally block restores
        // the old locale so later tests still see English text.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            release("v2.0");
            Launch.start();
            ShadowAlertDialog offer = awaitOffer("Nova versão disponível");
            assertEquals("A versão v2.0 está disponível. Baixar agora?", offer.getMessage().toString());
            assertEquals("Baixar", Launch.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }
}
