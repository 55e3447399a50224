/*
 * Robolectric tests that drive RadioActivity through its toolbar menu and dialogs. They check that
 * custom stations export to a PLS file in the public Downloads folder, and that PLS or M3U files
 * opened with ACTION_VIEW fill an import dialog before anything is added. The helpers menu,
 * addStation and deleteStation tap the real widgets, then let AppHost.run work for a fixed number
 * of milliseconds so the next assertion sees the result. Custom stations are read straight from
 * the RadioList singleton. Permission answers are fed back through the shadow activity's pending
 * started-for-result intents.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class PlaylistExportImportTest extends AppTestBase {

    /**
     * The permission the export is expected to request; answer reports its result under this same
     * name.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void exportWithoutPermissionAsksAndExportsOnceGranted() throws Exception {
        RadioActivity activity = openApp();
        ShadowActivity shadow = shadowOf(activity);
        // With no custom stations, export only shows a toast and never reaches the permission
        // request, which the next assertion checks.
        menu(activity, R.id.item_export);
        assertEquals(activity.getString(R.string.no_custom_stations), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getLastRequestedPermission());

        addStation(activity, "My Anime FM", "http://localhost:" + AppHost.STATION_PORT + "/mine");
        // The expected output path: a fixed file name in the public Downloads directory, which
        // must exist only after permission is granted.
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Anime Radio my stations.pls");
        // Denied, then asked again and the request interrupted: nothing is written, nothing asked again
        menu(activity, R.id.item_export);
        // Adding a station makes the next export request write access, with WRITE as the first
        // requested name.
        assertEquals(WRITE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // A denial must not start another request, so nothing is pending afterwards.
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertNull(shadow.peekNextStartedActivityForResult());
        menu(activity, R.id.item_export);
        // A RESULT_CANCELED result with null data models a request that was interrupted; the app
        // must neither write the file nor ask again.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.run(100);
        assertNull(shadow.peekNextStartedActivityForResult());
        assertFalse(exported.exists());

        menu(activity, R.id.item_export);
        // Granting on the application before delivering the GRANTED answer keeps the shadow's
        // permission state in line with the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        // The PLS layout holds one File/Title/Length triple per station, with Length -1 for a
        // stream, then the entry count and version and no trailing newline.
        assertEquals("[playlist]\nFile1=http://localhost:" + AppHost.STATION_PORT + "/mine\nTitle1=My Anime FM\nLength1=-1\n"
                + "NumberOfEntries=1\nVersion=2", new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
        assertEquals("Playlist was saved to " + exported.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The file is also registered as a completed download carrying the PLS MIME type and the
        // file's byte length.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getCompletedDownloadsCount());
        assertEquals(exported.getAbsolutePath(), downloads.getCompletedDownload(0).getPath());
        assertEquals("audio/x-scpls", downloads.getCompletedDownload(0).getMimeType());
        assertEquals(exported.length(), downloads.getCompletedDownload(0).getLength());
        // After a successful export no further request is left pending.
        assertNull(shadow.peekNextStartedActivityForResult());
    }

    @Test
    public void exportThenImportRoundTripsTwoCustomStations() throws Exception {
        // Permission is granted up front, so this export writes at once with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // A controller is built here instead of using openApp so the test can pause, stop and
        // deliver new intents to this same activity later.
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class).setup();
        RadioActivity activity = controller.get();
        AppHost.run(300);
        String one = "http://localhost:" + AppHost.STATION_PORT + "/one";
        // A query string in the URL and a title with '=' and ',' check that both survive export
        // and re-import unchanged.
        String two = "http://localhost:" + AppHost.STATION_PORT + "/two?a=b";
        addStation(activity, "One FM", one);
        addStation(activity, "Two = Radio, Live", two);
        menu(activity, R.id.item_export);
        // The file path is recovered from the toast by stripping its fixed prefix.
        File exported = new File(ShadowToast.getTextOfLatestToast().substring("Playlist was saved to ".length()));
        deleteStation(activity, "One FM");
        deleteStation(activity, "Two = Radio, Live");
        // Both stations are deleted first, so anything present after import can only have come
        // from the file.
        assertEquals(0, RadioList.getInstance().getCustomChannels().size());

        // The app goes to the background; the downloads app opens the file as content with the
        // type it was registered with, and the running activity gets it
        controller.pause().saveInstanceState(new Bundle()).stop();
        // A content Uri like one a downloads app hands over; the exported file's bytes are
        // registered under it.
        Uri download = Uri.parse("content://downloads/all_downloads/1");
        shadowOf(activity.getContentResolver()).registerInputStream(download, new FileInputStream(exported));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(download, "audio/x-scpls");
        // This confirms that RadioActivity resolves for a content Uri carrying the PLS type.
        assertEquals(RadioActivity.class.getName(),
                activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The intent reaches the existing, stopped activity through newIntent, and the activity is
        // then restarted and resumed.
        controller.newIntent(view).restart().resume();
        AppHost.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rows appear in file order, each as "name|stream ".
        assertEquals("One FM|" + one + " Two = Radio, Live|" + two + " ", listed(dialog));
        // Confirming the dialog adds the listed stations.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);

        assertEquals(2, RadioList.getInstance().getCustomChannels().size());
        // Imported stations keep the file's order.
        RadioChannel first = RadioList.getInstance().getCustomChannels().get(0);
        RadioChannel second = RadioList.getInstance().getCustomChannels().get(1);
        assertEquals("One FM " + one, first.name + " " + first.stream);
        assertEquals("Two = Radio, Live " + two, second.name + " " + second.stream);
        // and the list shows them at once
        row(activity, "One FM");
        row(activity, "Two = Radio, Live");
    }

    @Test
    public void playlistWithNoStationImportsNothing() throws Exception {
        // A file manager hands over a content Uri, by name only
        Uri empty = Uri.parse("content://com.example.files/document/empty.pls");
        // The stream is registered before the activity exists, so it is readable when the launch
        // intent is handled.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(empty,
                new ByteArrayInputStream("[playlist]\nNumberOfEntries=0\nVersion=2\n".getBytes("UTF-8")));
        Intent view = new Intent(Intent.ACTION_VIEW, empty);
        // The intent has no type, so the match here depends only on the Uri.
        assertEquals(RadioActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The activity is launched with the intent this time, not handed it later through
        // newIntent.
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class, view).setup();
        AppHost.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A playlist with zero entries still opens the dialog, with an empty list; confirming it
        // adds nothing.
        assertEquals("", listed(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals(0, RadioList.getInstance().getCustomChannels().size());

        // A file that is gone lists nothing; a cancelled list adds nothing
        File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.pls");
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gone), "audio/x-scpls"));
        AppHost.run(300);
        assertEquals("", listed((AlertDialog) ShadowDialog.getLatestDialog()));
        // An entry with no Title, count or version: the listed name falls back to the stream URL,
        // as the next assertion shows.
        Files.write(gone.toPath(), "[playlist]\nFile1=http://localhost:1/a\n".getBytes("UTF-8"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gone), "audio/x-scpls"));
        AppHost.run(300);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://localhost:1/a|http://localhost:1/a ", listed(dialog));
        // The negative button dismisses the list without adding.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        assertEquals(0, RadioList.getInstance().getCustomChannels().size());

        // An .m3u opened by its type reaches the same list
        Uri m3u = Uri.parse("content://com.example.files/document/3");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(m3u,
                new ByteArrayInputStream("#EXTM3U\n#EXTINF:-1,Three FM\nhttp://localhost:1/c\n".getBytes("UTF-8")));
        view = new Intent(Intent.ACTION_VIEW).setDataAndType(m3u, "audio/x-mpegurl");
        assertEquals(RadioActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller.newIntent(view);
        AppHost.run(300);
        // The name comes from the text after the comma in the EXTINF line.
        assertEquals("Three FM|http://localhost:1/c ", listed((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /** The user's answer to the permission request, delivered as Android delivers it. */
    private static void answer(ShadowActivity shadow, int result) throws Exception {
        // Builds the result the system permission screen returns: RESULT_OK plus extras pairing
        // names with grant results. It needs a pending started-for-result intent to answer.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Gives the activity's result handling time to finish before the caller asserts.
        AppHost.run(100);
    }

    /**
     * Fires a toolbar menu item by id, as a tap would, then lets the app react.
     */
    private static void menu(RadioActivity activity, int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppHost.run(100);
    }

    /**
     * Fills the add-station dialog's two fields and confirms it.
     */
    private static void addStation(RadioActivity activity, String name, String stream) throws Exception {
        menu(activity, R.id.item_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etStationName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etStreamUrl)).setText(stream);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    private static void deleteStation(RadioActivity activity, String name) throws Exception {
        row(activity, name).performLongClick();
        // The third entry of the long-press list is taken as delete; confirming its follow-up
        // dialog removes the station.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    /** The rows of the import dialog's list, as "name|stream ". */
    private static String listed(AlertDialog dialog) {
        // Only the rows the RecyclerView has laid out as children are read, so an empty list
        // yields "".
        RecyclerView list = dialog.findViewById(R.id.rvList);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append('|')
                    .append(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText()).append(' ');
        }
        return rows.toString();
    }
}
