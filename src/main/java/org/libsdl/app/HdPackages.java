/*
 * Downloads a texture package described by a JSON manifest, checks its size and SHA-256 hash,
 * unpacks it into a temporary work folder and swaps four data folders into place. install drives
 * every step, with connect opening each HTTPS request. Current folders are moved into a backup
 * before the new ones replace them, so a failure can put them back. The work folder is deleted at
 * the end unless a restore failed, because backups may then still live there.
 */
package org.libsdl.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class HdPackages {
    /**
     * Receives user-facing status text at each stage of install.
     */
    interface Progress { void update(String message); }
    static final String MANIFEST =
        "https://assets.example/hd-textures/manifest.json";
    private static final String RELEASE_PREFIX =
        "https://assets.example/hd-textures/releases/download/";
    /**
     * Caps both the manifest's declared size and the bytes actually read from the package download
     * (512 MiB).
     */
    private static final long MAX_DOWNLOAD = 512L * 1024 * 1024;
    /**
     * Limit on bytes written across all extracted entries combined, not per entry (1 GiB).
     */
    private static final long MAX_UNPACKED = 1024L * 1024 * 1024;
    /**
     * Order matters: the commit loop and the rollback loop both index folders by this array, and
     * each folder must exist in the package.
     */
    private static final String[] FOLDERS = {"hd_bg_v8", "hdobj", "hd_tex", "menu"};

    /**
     * Returns an open connection only for HTTP 200; any other status disconnects and throws, and
     * the caller must disconnect on success.
     */
    private static HttpURLConnection connect(String url) throws Exception {
        if (!url.startsWith("https://")) throw new IOException("Somente HTTPS é permitido.");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000); c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "Golden-Axe-Recomp-HD");
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new IOException("Download indisponível (HTTP " + code + ")."); }
        return c;
    }

    static void install(Context context, Progress progress) throws Exception {
        progress.update("Consultando pacote HD...");
        HttpURLConnection mc = connect(MANIFEST);
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        try (InputStream in = mc.getInputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) {
                // Checked before writing, so the buffer never holds more than 64 KiB of manifest.
                if (mb.size() + n > 64 * 1024) throw new IOException("Manifesto muito grande.");
                mb.write(b, 0, n);
            }
        } finally { mc.disconnect(); }
        JSONObject t = new JSONObject(mb.toString("UTF-8")).getJSONObject("textures");
        String url = t.getString("url");
        String expectedSha = t.getString("sha256").toLowerCase(Locale.ROOT);
        String version = t.getString("version");
        long expectedSize = t.getLong("size");
        // The hash must be 64 hex digits after lowercasing, and the size must lie between 1 and
        // MAX_DOWNLOAD; a size of at least 1 also keeps the percentage division below from
        // dividing by zero.
        if (!url.startsWith(RELEASE_PREFIX) || !expectedSha.matches("[0-9a-f]{64}") ||
                expectedSize < 1 || expectedSize > MAX_DOWNLOAD) {
            throw new IOException("Manifesto de texturas inválido.");
        }

        // Falls back to internal storage when external storage returns null.
        File root = context.getExternalFilesDir(null); if (root == null) root = context.getFilesDir();
        // A fresh temporary folder holds the zip, the extracted tree and the backup of replaced
        // folders.
        File work = Files.createTempDirectory(root.toPath(), "hd-download-").toFile();
        File zip = new File(work, "pacote.zip"), out = new File(work, "extraido");
        boolean keepWork = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0; int last = -1;
            HttpURLConnection dc = connect(url);
            try (InputStream in = dc.getInputStream();
                 FileOutputStream file = new FileOutputStream(zip)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) != -1) {
                    total += n;
                    // Stops as soon as the stream passes the declared size; a short download is
                    // caught by the equality check after the loop.
                    if (total > expectedSize || total > MAX_DOWNLOAD) {
                        throw new IOException("Pacote maior que o esperado.");
                    }
                    digest.update(b, 0, n); file.write(b, 0, n);
                    // For example, 50 MiB read of 200 MiB gives 25; last suppresses repeated
                    // messages for the same percentage.
                    int p = (int)(total * 100 / expectedSize);
                    if (p != last) { last = p; progress.update("Baixando texturas: " + p + "%"); }
                }
            } finally { dc.disconnect(); }
            StringBuilder actual = new StringBuilder();
            // Masking turns the signed byte into 0 to 255, so -1 becomes "ff".
            for (byte x : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", x & 255));
            if (total != expectedSize || !actual.toString().equals(expectedSha)) {
                throw new IOException("Verificação do pacote HD falhou.");
            }

            progress.update("Instalando texturas...");
            long unpacked = 0; int files = 0; Set<String> names = new HashSet<>();
            try (ZipInputStream zi = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry e; byte[] b = new byte[65536];
                while ((e = zi.getNextEntry()) != null) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Rejects more than 10000 files, duplicate names, backslashes, "..", and any
                    // path outside data/ plus one of the four folders, or with an extension other
                    // than png, txt or ref.
                    if (++files > 10000 || !names.add(name) || name.contains("\\") || name.contains("..") ||
                            !name.matches("data/(hd_bg_v8|hdobj|hd_tex|menu)/[A-Za-z0-9_./-]+\\.(png|txt|ref)")) {
                        throw new IOException("O pacote contém um caminho inválido.");
                    }
                    File dest = new File(out, name);
                    // The resolved path must still lie inside the extraction folder.
                    if (!dest.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator)) {
                        throw new IOException("Caminho inválido.");
                    }
                    if (!dest.getParentFile().isDirectory() && !dest.getParentFile().mkdirs()) {
                        throw new IOException("Falha ao criar pasta.");
                    }
                    try (FileOutputStream f = new FileOutputStream(dest)) {
                        int n; while ((n = zi.read(b)) != -1) {
                            if ((unpacked += n) > MAX_UNPACKED)
                                throw new IOException("Pacote descompactado muito grande.");
                            f.write(b, 0, n);
                        }
                    }
                }
            }

            File oldData = new File(root, "data"), newData = new File(out, "data");
            File backup = new File(work, "backup");
            if (!oldData.isDirectory() && !oldData.mkdirs()) throw new IOException("Falha ao criar pasta de dados.");
            // Creates a fresh backup folder.
            if (!backup.mkdirs()) throw new IOException("Falha ao preparar instalação.");
            // All four folders are verified before anything moves, so an incomplete package leaves
            // the installed data untouched.
            for (String folder : FOLDERS) {
                if (!new File(newData, folder).isDirectory()) throw new IOException("Pacote HD incompleto.");
            }
            // Counts the folders fully swapped; rollback undoes exactly these.
            int committed = 0;
            try {
                for (String folder : FOLDERS) {
                    File oldFolder = new File(oldData, folder);
                    File backupFolder = new File(backup, folder);
                    File newFolder = new File(newData, folder);
                    if (oldFolder.exists()) {
                        // Keep the current folder so it can be restored if installation fails.
                        Files.move(oldFolder.toPath(), backupFolder.toPath());
                    }
                    try {
                        Files.move(newFolder.toPath(), oldFolder.toPath());
                    } catch (Exception moveError) {
                        // The folder whose swap failed is not counted in committed, so its backup
                        // is restored here rather than in the rollback loop.
                        if (backupFolder.exists()) {
                            try {
                                Files.move(backupFolder.toPath(), oldFolder.toPath());
                            } catch (Exception restoreError) { keepWork = true; }
                        }
                        throw moveError;
                    }
                    ++committed;
                }
            } catch (Exception e) {
                // Walks back in reverse order, deleting each new folder and moving its backup
                // back; a folder that had no earlier version is simply removed.
                for (int i = committed - 1; i >= 0; --i) {
                    File installed = new File(oldData, FOLDERS[i]);
                    File backupFolder = new File(backup, FOLDERS[i]);
                    deleteTree(installed);
                    if (backupFolder.exists()) {
                        try {
                            Files.move(backupFolder.toPath(), installed.toPath());
                        } catch (Exception rollbackError) { keepWork = true; }
                    }
                }
                throw e;
            }
            progress.update("Texturas " + version + " instaladas.");
        } finally { if (!keepWork) deleteTree(work); }
    }

    /**
     * Deletes children first because a directory must be empty before delete succeeds; failures
     * are ignored and a null listing is skipped.
     */
    private static void deleteTree(File f) {
        if (f.isDirectory()) { File[] children = f.listFiles(); if (children != null) for (File c : children) deleteTree(c); }
        f.delete();
    }
}
