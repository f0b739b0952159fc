/*
 * Tests the launcher menu and the ROM import flow under Robolectric. Each test starts the activity
 * with Launch, picks a menu item by index, and answers the document picker with an in-memory file
 * through pick. The imported ROM lands in the app's external files folder and persists across
 * later launches within one test. A successful import is checked by the SDLActivity start and the
 * activity finishing, a failed one by the error dialog and an unchanged ROM file.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RomSelectActivityTest {

    /**
     * 524288 bytes is 512 KB, the only size the import accepts in
     * wrongFilesAreRejectedAndKeepImportedRom.
     */
    private static final byte[] ROM = rom(524288, true);

    /** A file of the given size, with "SEGA" at 0x100 when header is set, and filled to tell copies apart. */
    private static byte[] rom(int size, boolean header) {
        byte[] bytes = new byte[size];
        // The pattern depends on size, so files of different lengths differ byte by byte. The byte
        // cast wraps: for example, i = 40 with size 10 gives 290, stored as 290 − 256 = 34.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7 + size);
        if (header) System.arraycopy("SEGA".getBytes(), 0, bytes, 0x100, 4);
        return bytes;
    }

    private static File romFile(Activity activity) {
        return new File(activity.getExternalFilesDir(null), "rom/Golden_Axe.bin");
    }

    /** The document picker that the activity opened last. */
    private static Intent picker(Activity activity) {
        // Takes the newest started-for-result intent off Robolectric's queue, so each pick
        // consumes the picker it answers.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        return picker;
    }

    /** Checks that the picker was opened, and answers it with the given file. */
    private static void pick(Activity activity, byte[] file) {
        Intent picker = picker(activity);
        // Uses a fresh URI on each call because each registered ByteArrayInputStream can be read
        // only once.
        Uri uri = Uri.parse("content://documents/rom" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling runs the import result, and any dialog it posts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameStarted(Activity activity) {
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(SDLActivity.class.getName(), game.getComponent().getClassName());
        // The menu finishes itself once the game activity is launched.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsMenu() throws Exception {
        Launch.start();
        ShadowAlertDialog menu = shadowOf(Launch.dialog());
        System.out.println(menu.getTitle());
        for (CharSequence item : menu.getItems()) System.out.println("  " + item);
        assertEquals("Golden Axe Recomp HD", menu.getTitle().toString());
        // The indexes passed to Launch.choose below follow this order: 0 Play, 1 textures, 2
        // Choose ROM, 3 Exit.
        assertArrayEquals(new CharSequence[]{"Play", "Download or update HD textures", "Choose ROM", "Exit"},
                menu.getItems());
    }

    @Test
    public void exitClosesMenu() throws Exception {
        Activity activity = Launch.start();
        Launch.choose(3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesMenu() throws Exception {
        Activity activity = Launch.start();
        Launch.dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playWithoutRomOpensPicker() throws Exception {
        Activity activity = Launch.start();
        Launch.choose(0);
        picker(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playAfterImportStartsGame() throws Exception {
        // Imports through one activity, then a fresh launch shows that Play finds the saved ROM
        // without asking again.
        Activity first = Launch.start();
        Launch.choose(2);
        pick(first, ROM);
        assertGameStarted(first);
        Activity activity = Launch.start();
        Launch.choose(0);
        assertGameStarted(activity);
    }

    @Test
    public void importSavesRomAndStartsGame() throws Exception {
        Activity activity = Launch.start();
        Launch.choose(2);
        pick(activity, ROM);
        assertArrayEquals(ROM, Files.readAllBytes(romFile(activity).toPath()));
        assertGameStarted(activity);

        byte[] second = rom(524288, true);
        // Changing one byte makes the second file differ from ROM, so reading it back proves the
        // earlier copy was replaced.
        second[0] = 1;
        activity = Launch.start();
        Launch.choose(2);
        pick(activity, second);
        assertArrayEquals(second, Files.readAllBytes(romFile(activity).toPath()));
    }

    @Test
    public void wrongFilesAreRejectedAndKeepImportedRom() throws Exception {
        Activity activity = Launch.start();
        Launch.choose(2);
        pick(activity, ROM);
        String size = "The ROM must be 512 KB in plain BIN format (no header).";
        // The cases are one byte over, one byte under, and the right size without the "SEGA"
        // header.
        Object[][] cases = {{rom(524289, true), size}, {rom(524287, true), size},
                {rom(524288, false), "Invalid file: Mega Drive header not found."}};
        for (Object[] wrong : cases) {
            activity = Launch.start();
            Launch.choose(2);
            pick(activity, (byte[]) wrong[0]);
            ShadowAlertDialog error = shadowOf(Launch.dialog());
            assertEquals("ROM not imported", error.getTitle().toString());
            assertEquals(wrong[1], error.getMessage().toString());
            assertFalse(activity.isFinishing());
            assertArrayEquals(ROM, Files.readAllBytes(romFile(activity).toPath()));
            // Only the ROM file may be in its folder, so a rejected import must leave no partial
            // copy behind.
            assertArrayEquals(new String[]{"Golden_Axe.bin"}, romFile(activity).getParentFile().list());
        }
    }

    @Test
    public void errorDialogRetriesOrExits() throws Exception {
        Activity activity = Launch.start();
        Launch.choose(2);
        // A 10-byte file fails. The positive button reopens the picker, which pick checks, and the
        // negative button exits.
        pick(activity, rom(10, false));
        Launch.click(AlertDialog.BUTTON_POSITIVE);
        pick(activity, rom(10, false));
        Launch.click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity = Launch.start();
        Launch.choose(2);
        // Cancelling the picker with no data also finishes the activity.
        shadowOf(activity).receiveResult(picker(activity), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
