/*
 * Robolectric tests that drive the app through the launcher's first screen and the screens it
 * opens. Each test works on a shared zip image file and card directory, and reads the app's saved
 * choices from the same preferences file. The helpers tap rows and press buttons, then open the
 * activity each click asked for by hand. Background work finishes on other threads, so status
 * reads poll while idling the main looper to let posted results reach the views.
 */
package com.soldalix.raspicardimager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RaspiCardImagerTest {
    /**
     * The image file is deleted before and after every test, so a test only sees an image it
     * creates itself.
     */
    static final File ZIP = new File("/sdcard/downloadedfile.zip");
    /**
     * The SECONDARY_STORAGE environment variable must be set, because new File with a null path
     * throws.
     */
    static final File CARD = new File(System.getenv("SECONDARY_STORAGE"));
    static final String PINN = "PINN Lite (27.2 MB)\n Network install";

    @Before
    public void setUp() {
        ZIP.getParentFile().mkdirs();
        ZIP.delete();
        CARD.mkdirs();
    }

    @After
    public void tearDown() {
        ZIP.delete();
    }

    @Test
    public void startShowsTheSavedChoicesAndWriteOnlyWithAnImage() throws Exception {
        // With no saved preferences the app shows its default OS, no card, and a disabled Write
        // button.
        Activity hub = Start.launch();
        assertTrue(hub instanceof SelectionPage);
        assertEquals("NOOBS Lite (27.2 MB)\n Network install", row(hub, R.id.LVselectedOS, 0));
        assertEquals("(none)", row(hub, R.id.LVselectedSD, 0));
        assertFalse(hub.findViewById(R.id.btnWrite).isEnabled());

        // Write is enabled only once both choices are saved and the image file exists.
        prefs().edit().putString("os", PINN).putString("sd", CARD + "\n1.00 GB free / 2.00 GB").commit();
        ZIP.createNewFile();
        hub = Start.launch();
        assertEquals(PINN, row(hub, R.id.LVselectedOS, 0));
        assertEquals(CARD + "\n1.00 GB free / 2.00 GB", row(hub, R.id.LVselectedSD, 0));
        assertTrue(hub.findViewById(R.id.btnWrite).isEnabled());
    }

    @Test
    public void choosingAnOsSavesItAndDropsTheOldImage() throws Exception {
        ZIP.createNewFile();
        // Row 0 of the selected-OS list opens the OS list, which offers five hosts.
        Activity list = tap(Start.launch(), R.id.LVselectedOS, 0);
        assertTrue(list instanceof ListOS);
        assertEquals(5, ((ListView) list.findViewById(R.id.LVlistHosts)).getCount());

        // Index 2 is the PINN Lite entry; choosing it saves the label and download URL and deletes
        // any image fetched for the previous choice.
        Activity hub = tap(list, R.id.LVlistHosts, 2);
        assertTrue(hub instanceof SelectionPage);
        assertEquals(PINN, prefs().getString("os", null));
        assertEquals("http://tenet.dl.sourceforge.net/project/pinn/pinn-lite.zip", prefs().getString("url", null));
        assertFalse(ZIP.exists());
        assertEquals(PINN, row(hub, R.id.LVselectedOS, 0));
    }

    @Test
    public void choosingACardListsCardAndUsbDrivesWithTheirSpace() throws Exception {
        File usb = new File("/storage/UsbDriveB");
        File storage = usb.getParentFile();
        // Only directories this test creates are removed afterwards, so existing storage is left
        // alone.
        boolean madeStorage = !storage.exists();
        boolean madeUsb = usb.mkdirs();
        try {
            // ShadowStatFs uses 4096-byte blocks, so 524288 blocks is 2.00 GB and 131072 available
            // blocks is 512.00 MB free; the USB drive gets 8.00 GB with 2.00 GB free.
            ShadowStatFs.registerStats(CARD, 524288, 131072, 131072);
            ShadowStatFs.registerStats(usb, 2097152, 524288, 524288);
            Activity list = tap(Start.launch(), R.id.LVselectedSD, 0);
            assertTrue(list instanceof ListCards);
            assertEquals(2, ((ListView) list.findViewById(R.id.LVlistCards)).getCount());
            assertEquals(CARD + "\n512.00 MB free / 2.00 GB", row(list, R.id.LVlistCards, 0));
            String drive = "/storage/UsbDriveB\n2.00 GB free / 8.00 GB";
            assertEquals(drive, row(list, R.id.LVlistCards, 1));

            // Free blocks drop to 0 but available blocks rise to 262144, or 1.00 GB, so the free
            // figure shown comes from available blocks.
            ShadowStatFs.registerStats(CARD, 524288, 0, 262144);
            press(list, "Refresh");
            Dialog refreshing = ShadowDialog.getLatestDialog();
            assertEquals("Refreshing", shadowOf(refreshing).getTitle().toString());
            // The list already shows the new space while the Refreshing dialog is up; the dialog
            // closes only after 500 ms of looper time.
            assertEquals(CARD + "\n1.00 GB free / 2.00 GB", row(list, R.id.LVlistCards, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertFalse(refreshing.isShowing());

            Activity hub = tap(list, R.id.LVlistCards, 1);
            assertTrue(hub instanceof SelectionPage);
            assertEquals(drive, prefs().getString("sd", null));
            assertEquals(drive, row(hub, R.id.LVselectedSD, 0));
        } finally {
            if (madeUsb) usb.delete();
            if (madeStorage) storage.delete();
        }
    }

    @Test
    public void downloadFetchesTheSavedUrlOrSaysItFailed() throws Exception {
        byte[] image = zip("kernel.img", "kernel");
        // Port 0 makes the server pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.zip");
            // Only /image.zip gets a body; other paths get a 404, and a length of -1 means no body
            // is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            prefs().edit().putString("url", base + "/image.zip").commit();
            ArrayList<Runnable> later = new ArrayList<>();
            // Queued AsyncTask work is collected instead of run, so the download can run on a real
            // thread after the dialog is shown.
            ShadowPausedAsyncTask.overrideExecutor(later::add);
            Activity hub = Start.launch();
            press(hub, "Download");
            shadowOf(Looper.getMainLooper()).idle(); // the dialog is laid out before the download starts
            Thread download = new Thread(later.get(0));
            download.start();
            download.join();
            // The executor is restored, so the second download runs on its own and is awaited by
            // polling the dialog message.
            ShadowPausedAsyncTask.reset();
            assertEquals("Image downloaded ok.", status(hub));
            assertArrayEquals(image, Files.readAllBytes(ZIP.toPath()));
            assertTrue(hub.findViewById(R.id.btnWrite).isEnabled());

            ZIP.delete();
            prefs().edit().putString("url", base + "/missing.zip").commit();
            hub = Start.launch();
            press(hub, "Download");
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            waitFor(() -> message.getText().toString().equals("Download error !"));
            assertEquals("Download error !", message.getText().toString());
            assertFalse(hub.findViewById(R.id.btnWrite).isEnabled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void writeUnzipsTheImageOntoTheCardAndNothingOutsideIt() throws Exception {
        // The image holds a directory entry plus two files, one of them nested inside that
        // directory.
        Files.write(ZIP.toPath(), zip("boot/", null, "boot/config.txt", "hdmi", "kernel.img", "kernel"));
        prefs().edit().putString("sd", CARD + "\n1.00 GB free / 2.00 GB").commit();
        Activity hub = Start.launch();
        press(hub, "Write");
        assertEquals("Card imaged ok.", status(hub));
        assertEquals("hdmi", Files.readString(new File(CARD, "boot/config.txt").toPath()));
        assertEquals("kernel", Files.readString(new File(CARD, "kernel.img").toPath()));

        File outside = new File(CARD.getParentFile(), "outside.txt");
        outside.delete();
        // An entry whose path climbs out of the card must fail the write and leave nothing beside
        // the card.
        Files.write(ZIP.toPath(), zip("../outside.txt", "escaped"));
        hub = Start.launch();
        press(hub, "Write");
        assertEquals("Write error ", status(hub));
        assertFalse(outside.exists());

        // Bytes that are not a zip archive also end in the write error.
        Files.write(ZIP.toPath(), "cut short".getBytes());
        hub = Start.launch();
        press(hub, "Write");
        assertEquals("Write error ", status(hub));
    }

    @Test
    public void rowIconsFollowTheRowText() {
        String[] rows = {"NOOBS (1.1 GB)", "PINN Lite", "Raspbian", "/storage/UsbDriveA", "internal", "BerryBoot", "/mnt/sdcard"};
        // Each row's expected icon sits at the same index as the row.
        int[] icons = {R.drawable.raspbian, R.drawable.raspbian, R.drawable.raspbian, R.drawable.usbdrive,
                R.drawable.ram, R.drawable.sd, R.drawable.sd};
        ImageListView adapter = new ImageListView(RuntimeEnvironment.getApplication(), rows);
        for (int i = 0; i < rows.length; i++) {
            View view = adapter.getView(i, null, new LinearLayout(RuntimeEnvironment.getApplication()));
            ImageView icon = view.findViewById(R.id.icon);
            // The row text is the assertion message, so a failure names the row whose icon was
            // wrong.
            assertEquals(rows[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * This is the same private preferences file the app reads, so values written here show up on
     * the next launch.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RaspiCardImager", Context.MODE_PRIVATE);
    }

    /**
     * The text comes from the adapter item, not the drawn view, so it matches even before layout.
     */
    static String row(Activity activity, int list, int position) {
        return ((ListView) activity.findViewById(list)).getAdapter().getItem(position).toString();
    }

    /**
     * A click only records the started intent under Robolectric, so the next activity is built
     * from that intent here and returned.
     */
    static Activity tap(Activity activity, int list, int position) throws Exception {
        ((ListView) activity.findViewById(list)).performItemClick(null, position, position);
        return Start.open(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The match is a case-insensitive substring of view text, and the first match is clicked; a
     * word that matches no view throws.
     */
    static void press(Activity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * An empty status means the background task has not reported yet.
     */
    static String status(Activity activity) throws InterruptedException {
        TextView status = activity.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().length() > 0);
        return status.getText().toString();
    }

    /**
     * This polls for up to about ten seconds, idling the main looper each round so posted UI
     * updates land. It returns quietly on timeout, so callers assert afterwards.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Arguments come as name and text pairs; a null text writes an entry with no bytes, as for a
     * directory, and an odd count throws.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
