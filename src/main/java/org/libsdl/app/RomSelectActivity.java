/*
 * Shows a start menu dialog and routes each choice: play when an imported ROM file exists
 * (otherwise open the system document picker), run the HD texture installer on a worker thread,
 * pick a ROM, or finish. At the same time, onCreate starts a background check of the latest GitHub
 * release and offers to queue its APK through DownloadManager when the tag is newer than the
 * installed version. A picked document is streamed into a .part file beside the target, checked
 * for exact size and a four-byte signature, then moved over the target before the game starts.
 * romFile is the one place the ROM path is built, and the menu, the import and the play check all
 * use it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start menu. Imports a 512 KB Mega Drive ROM (plain .bin, no header) into
 * the app's storage as `Golden_Axe.bin`, installs HD textures, checks for
 * updates and starts the actual SDL game activity.
 */
public final class RomSelectActivity extends Activity {

    /**
     * Request code that lets onActivityResult ignore results from any other request this activity
     * starts.
     */
    private static final int PICK_ROM = 81;

    /**
     * Exact size an imported ROM must have: 512 * 1024 = 524288 bytes, enforced both while copying
     * and after it.
     */
    private static final long ROM_SIZE = 512 * 1024;

    /**
     * Builds <base>/rom/Golden_Axe.bin without creating anything; the base falls back to internal
     * storage when getExternalFilesDir returns null because external storage is unavailable.
     */
    private File romFile() {
        File base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        return new File(new File(base, "rom"), "Golden_Axe.bin");
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        showMenu();
        // The update check runs on its own thread, so the menu appears at once and a later update
        // prompt can open on top of it.
        checkForUpdate();
    }

    /**
     * Item positions map to the switch cases below, so reordering the array requires renumbering
     * the cases.
     */
    private void showMenu() {
        String[] options = {
                "Play",
                "Download or update HD textures",
                "Choose ROM",
                "Exit",
        };

        new AlertDialog.Builder(this)
                .setTitle("Golden Axe Recomp HD")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            // Play falls back to the picker when no ROM has been imported yet; a
                            // successful import then starts the game itself.
                            if (romFile().isFile()) {
                                startGame();
                            } else {
                                pickRom();
                            }
                            break;

                        case 1:
                            downloadHd();
                            break;

                        case 2:
                            pickRom();
                            break;

                        // Exit, or any other index, closes the activity; cancelling the dialog
                        // does the same, so the activity never stays open without a dialog.
                        default:
                            finish();
                            break;
                    }
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void downloadHd() {
        // The non-cancellable progress dialog blocks the menu while the installer runs; it is
        // dismissed on both the success and failure paths.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Preparing download...");
        progress.setCancelable(false);
        progress.show();

        new Thread(() -> {
            try {
                // HdPackages.install runs on this worker thread and reports status strings through
                // the callback; each one is posted to the UI thread because the dialog may only be
                // touched there.
                HdPackages.install(this, status -> runOnUiThread(() ->
                        progress.setMessage(status)));

                // Both outcomes return to the menu on OK, since the menu dialog closed when its
                // item was clicked.
                runOnUiThread(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(this)
                            .setMessage("HD textures installed.")
                            .setPositiveButton("OK", (dialog, which) -> showMenu())
                            .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle("Download unavailable")
                            .setMessage("Could not install the textures: " + e.getMessage())
                            .setPositiveButton("OK", (dialog, which) -> showMenu())
                            .show();
                });
            }
        }).start();
    }

    /**
     * Runs entirely off the UI thread; any failure, from network errors to missing JSON fields,
     * lands in the final catch and is dropped silently, so the menu is never affected.
     */
    private void checkForUpdate() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://api.github.com/repos/example-user/Golden-Axe_Recomp_HD/releases/latest")
                        .openConnection();
                // The GitHub API expects a User-Agent header; timeouts are 10 s to connect and 15
                // s per read.
                connection.setRequestProperty("User-Agent", "Golden-Axe-Recomp-HD");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);

                String body;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the body at 256 * 1024 = 262144 bytes; the check runs before
                        // writing, so a chunk that would push the total past the cap aborts the
                        // whole check.
                        if (output.size() + read > 256 * 1024) {
                            throw new Exception("Response too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    body = output.toString("UTF-8");
                } finally {
                    // Disconnect runs after the streams close, even when reading fails or the cap
                    // is hit.
                    connection.disconnect();
                }

                JSONObject release = new JSONObject(body);
                String version = release.getString("tag_name");
                String current = getPackageManager()
                        .getPackageInfo(getPackageName(), 0)
                        .versionName;
                // No prompt is shown unless UpdateVersion.isNewer accepts the release tag against
                // the installed versionName.
                if (!UpdateVersion.isNewer(version, current)) {
                    return;
                }

                JSONArray assets = release.getJSONArray("assets");
                String downloadUrl = null;
                // Takes the first asset whose name ends in .apk (case-insensitively) and whose URL
                // lies under this repository's release download path; if none matches, there is no
                // prompt.
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    String name = asset.getString("name");
                    String url = asset.getString("browser_download_url");
                    if (name.toLowerCase(Locale.ROOT).endsWith(".apk") && url.startsWith(
                            "https://github.com/example-user/Golden-Axe_Recomp_HD/releases/download/")) {
                        downloadUrl = url;
                        break;
                    }
                }
                if (downloadUrl == null) return;

                final String finalUrl = downloadUrl;
                runOnUiThread(() -> {
                    // The check can finish after the user has started the game or exited, and a
                    // dialog cannot be shown on a finishing or destroyed activity, so the prompt
                    // is dropped in that case.
                    if (isFinishing() || isDestroyed()) return;
                    String language = Locale.getDefault().getLanguage();
                    // Index into the four string arrays below, ordered Portuguese, English,
                    // Spanish, French; any other language, e.g. "de", falls back to 1, English.
                    int translation = language.equals("pt") ? 0
                            : language.equals("es") ? 2
                            : language.equals("fr") ? 3
                            : 1;
                    String[] titles = {
                            "Nova versão disponível",
                            "New version available",
                            "Nueva versión disponible",
                            "Nouvelle version disponible"
                    };
                    String[] messages = {
                            "A versão %s está disponível. Baixar agora?",
                            "Version %s is available. Download now?",
                            "La versión %s está disponible. ¿Descargar ahora?",
                            "La version %s est disponible. Télécharger maintenant ?"
                    };
                    String[] download = {
                            "Baixar",
                            "Download",
                            "Descargar",
                            "Télécharger"
                    };
                    String[] later = {
                            "Agora não",
                            "Not now",
                            "Ahora no",
                            "Plus tard"
                    };
                    new AlertDialog.Builder(this)
                            .setTitle(titles[translation])
                            .setMessage(String.format(messages[translation], version))
                            .setPositiveButton(download[translation], (dialog, which) -> {
                                try {
                                    DownloadManager.Request request =
                                            new DownloadManager.Request(Uri.parse(finalUrl));
                                    request.setTitle("Golden Axe Recomp HD " + version)
                                            .setNotificationVisibility(
                                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    // Every character of the tag outside letters, digits, dot,
                                    // underscore and hyphen becomes an underscore, so the tag
                                    // "v1.2 beta" appears as "v1.2_beta" in the saved APK name.
                                    request.setDestinationInExternalPublicDir(
                                            Environment.DIRECTORY_DOWNLOADS,
                                            "Golden-Axe-Recomp-HD-"
                                                    + version.replaceAll("[^a-zA-Z0-9._-]", "_")
                                                    + ".apk");
                                    ((DownloadManager)getSystemService(DOWNLOAD_SERVICE))
                                            .enqueue(request);
                                    // The toast only confirms that the request was queued;
                                    // completion is reported by the DownloadManager notification
                                    // set above.
                                    Toast.makeText(this, new String[]{
                                            "Download iniciado.",
                                            "Download started.",
                                            "Descarga iniciada.",
                                            "Téléchargement lancé."
                                    }[translation], Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    // Any failure parsing the URL, setting the destination or
                                    // enqueueing is reported only as a toast, because the dialog
                                    // has already closed.
                                    Toast.makeText(this, new String[]{
                                            "Não foi possível iniciar o download.",
                                            "Could not start the download.",
                                            "No se pudo iniciar la descarga.",
                                            "Impossible de lancer le téléchargement."
                                    }[translation], Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton(later[translation], null)
                            .show();
                });
            } catch (Exception ignored) {
                // Update check failures are ignored.
            }
        }).start();
    }

    private void pickRom() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // A wildcard type lets the user choose any openable file; the size and signature checks
        // after selection do the filtering instead of a MIME type.
        i.setType("*/*");
        try {
            startActivityForResult(i, PICK_ROM);
        } catch (Exception e) {
            // If no app handles the intent, the error dialog lets the user retry or exit.
            error("Could not open the file picker.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        if (request != PICK_ROM) return;

        // Cancelling the picker closes the activity rather than returning to the menu.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }

        File out = romFile();
        File dir = out.getParentFile();
        // Copying goes to a separate .part file, so a failed or rejected import never overwrites
        // or truncates a ROM imported earlier.
        File partial = new File(dir, "Golden_Axe.bin.part");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("Could not create the app folder.");

            long total = 0;
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 FileOutputStream output = new FileOutputStream(partial)) {
                if (in == null) throw new Exception("Could not read the selected file.");
                byte[] buffer = new byte[32 * 1024];
                int read;
                // The running total is checked before each write, so an oversized file is rejected
                // as soon as a read crosses the limit; with full 32 KB reads, the 17th read would
                // bring the total to 557056 and throw before writing.
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > ROM_SIZE) {
                        throw new Exception("The ROM must be 512 KB in plain BIN format (no header).");
                    }
                    output.write(buffer, 0, read);
                }
            }
            // Catches files that are too short, which the loop cannot detect.
            if (total != ROM_SIZE) {
                throw new Exception("The ROM must be 512 KB in plain BIN format (no header).");
            }
            // A Mega Drive ROM carries "SEGA" at offset 0x100.
            try (FileInputStream input = new FileInputStream(partial)) {
                // A skip that falls short, or any of the next four bytes not matching, rejects the
                // file; the bytes are read from the copied file, not the source document.
                if (input.skip(0x100) != 0x100
                        || input.read() != 'S'
                        || input.read() != 'E'
                        || input.read() != 'G'
                        || input.read() != 'A') {
                    throw new Exception("Invalid file: Mega Drive header not found.");
                }
            }
            // The move happens only after both checks pass, and REPLACE_EXISTING lets a new import
            // replace an earlier ROM.
            Files.move(partial.toPath(), out.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            startGame();
        } catch (Exception e) {
            // The partial file is deleted on every failure, and the thrown message, such as the
            // size or header text above, is shown to the user.
            partial.delete();
            error(e.getMessage() == null ? "Could not import the ROM." : e.getMessage());
        }
    }

    /**
     * Try again reopens the picker, while Exit or cancelling the dialog finishes the activity.
     */
    private void error(String message) {
        new AlertDialog.Builder(this)
                .setTitle("ROM not imported")
                .setMessage(message)
                .setPositiveButton("Try again", (dialog, which) -> pickRom())
                .setNegativeButton("Exit", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void startGame() {
        Intent i = new Intent(this, SDLActivity.class);
        startActivity(i);
        // Finishing here removes the menu from the back stack, so leaving the game does not return
        // to it.
        finish();
    }
}
