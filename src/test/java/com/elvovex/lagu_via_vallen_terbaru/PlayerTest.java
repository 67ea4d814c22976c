/*
 * Robolectric tests that drive the player activities end to end. launch builds an activity from a
 * launcher intent, then runServices runs every service it has started and idles the loopers so
 * each service's broadcasts reach the activity. Tests seed the playlist file with savePlaylist and
 * use serve for a local HTTP server that gives redirects and content types. Results are read back
 * from the RecyclerView's rows, the latest alert dialog, the latest toast or the started services.
 * await polls the main looper for work done on background threads. serve sets the server field and
 * stopServer closes it, so each test that needs a server gets a new one.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Stays null unless serve ran in this test, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges, so the port is freed
            // before the next test.
            server.stop(0);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setClass makes the intent explicit, so it starts the given activity even though it carries
     * the launcher action and category.
     */
    static Intent launcherIntent(Class<?> player) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), player);
    }

    /** Launches a player as the launcher does and lets its manager answer. */
    static <T extends Activity> T launch(Class<T> player) {
        // setup takes the activity through create, start and resume, and the services it starts
        // meanwhile only queue up until runServices runs them.
        T activity = Robolectric.buildActivity(player, launcherIntent(player)).setup().get();
        runServices();
        return activity;
    }

    /**
     * Runs each service started so far, and those its broadcasts lead the player to start: an
     * IntentService's worker looper is idled, then the main looper. Gives the last service.
     */
    @SuppressWarnings("unchecked")
    static Service runServices() {
        Service last = null;
        // getNextStartedService removes each intent as it returns it, and the loop goes on while
        // any remain. A service started by a broadcast delivered in an earlier pass is therefore
        // run too.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<? extends Service> cls;
            try {
                // Needs an explicit intent with a component. An unknown class fails the test
                // rather than being skipped.
                cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Flags 0 and start id 1.
            ServiceController<? extends Service> c =
                    Robolectric.buildService(cls, i).create().startCommand(0, 1);
            last = c.get();
            if (last instanceof IntentService) {
                // An IntentService handles its intent on its own looper, kept in the private field
                // mServiceLooper, so that looper is idled by hand. The service is then destroyed,
                // which ends that looper.
                shadowOf((Looper) ReflectionHelpers.getField(last, "mServiceLooper")).idle();
                c.destroy();
            }
            // Delivers broadcasts and posted work on the main thread, which may queue the next
            // service for this loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when no service had been started.
        return last;
    }

    /**
     * The first child of the content view must be the RecyclerView, or the cast fails.
     */
    static RecyclerView list(Activity player) {
        return (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> titles(Activity player) {
        RecyclerView list = list(player);
        List<String> titles = new ArrayList<>();
        // Counts only the rows laid out as child views, not every adapter item. Each row must be a
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 passes of 10 ms gives the ten seconds. The sleep lets background threads make
        // progress, and the idle runs what they posted to the main thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    static String message() {
        // String.valueOf turns a null message into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Arguments come in triples of title, location and type, so a count that is not a multiple of
     * three throws. Each track gets an empty description.
     */
    static void savePlaylist(String file, String... titleLocationType) throws Exception {
        Playlist playlist = new Playlist("saved", "saved");
        for (int i = 0; i < titleLocationType.length; i += 3) {
            playlist.tracks.add(new AudioItem(titleLocationType[i], "", titleLocationType[i + 1],
                    titleLocationType[i + 2]));
        }
        // Written through PlaylistLoader, so the file has the format the players read back.
        new Playlist.PlaylistLoader(playlist).save(app(), file);
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back on the last
        // line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 302 with a relative Location, so a player must resolve it against this server.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/song.mp3");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Gives a non-audio content type for the rejection test.
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void firstRunShowsAndSavesTheArrayTracks() {
        // No playlist file exists yet, so the tracks shown must come from the resource array.
        Activity player = launch(Audioplayer_1585552369_374ca144db.class);
        assertEquals(asList(app().getResources().getStringArray(
                R.array.audioplayer_1585552369_374ca144db_titles)), titles(player));
        assertTrue(app().getFileStreamPath(Audioplayer_1585552369_374ca144db.PLAYLIST_FILE).exists());
    }

    @Test
    public void laterRunShowsTheSavedTracks() throws Exception {
        // The file is written before launch, so its tracks must win over the resource arrays.
        savePlaylist(Audioplayer_1585552375_3f00efb970.PLAYLIST_FILE,
                "Saved one", "http://127.0.0.1/1", "file", "Saved two", "http://127.0.0.1/2", "file");
        assertEquals(asList("Saved one", "Saved two"),
                titles(launch(Audioplayer_1585552375_3f00efb970.class)));
    }

    @Test
    public void tapPlaysTheStreamTheTrackRedirectsTo() throws Exception {
        String base = serve();
        // The only track points at /moved, so playing it requires following the redirect to
        // /song.mp3.
        savePlaylist(Audioplayer_1585552375_3f00efb970.PLAYLIST_FILE, "Moved", base + "/moved", "file");
        // ShadowMediaPlayer only prepares a data source it has media info for: 1000 ms long, with
        // a 0 ms prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/song.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity player = launch(Audioplayer_1585552375_3f00efb970.class);
        list(player).getChildAt(0).performClick();
        // The click works on a background thread, so wait until a service has been queued before
        // running it.
        await(() -> shadowOf(app()).peekNextStartedService() != null);

        // AudioService is the last service run, because the manager's services ran during launch.
        AudioService service = (AudioService) runServices();
        assertEquals(DataSource.toDataSource(base + "/song.mp3"),
                shadowOf(service.mediaPlayer).getDataSource());
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void tracksThatAreNotAudioKeepTheErrorAndPlayNothing() throws Exception {
        String base = serve();
        int closedPort;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        savePlaylist(Audioplayer_1585552369_374ca144db.PLAYLIST_FILE, "Page", base + "/page", "file",
                "Gone", "http://127.0.0.1:" + closedPort + "/x.mp3", "file");
        Audioplayer_1585552369_374ca144db player = launch(Audioplayer_1585552369_374ca144db.class);

        list(player).getChildAt(0).performClick();
        // The first track is rejected because /page answers text/html.
        await(() -> player.lastStreamError != null);
        assertTrue(player.lastStreamError, player.lastStreamError.contains("text/html"));
        list(player).getChildAt(1).performClick();
        // Wait for the second track's error to replace the first.
        await(() -> !player.lastStreamError.contains("text/html"));
        assertTrue(player.lastStreamError, player.lastStreamError.contains("Connect"));
        // Neither rejected track led to a started service.
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void longPressShowsTheTrackTags() throws Exception {
        // ShadowMediaMetadataRetriever keys its tags by this exact location string.
        String location = app().getResources().getStringArray(
                R.array.audioplayer_1585552369_374ca144db_files)[0];
        ShadowMediaMetadataRetriever.addMetadata(location,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(location,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best of");
        ShadowMediaMetadataRetriever.addMetadata(location,
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        Activity player = launch(Audioplayer_1585552369_374ca144db.class);

        list(player).getChildAt(0).performLongClick();
        // The fifth argument is empty because no value was registered for it.
        String expected = player.getString(R.string.track_info_with_description, "Sayang",
                "Via Vallen", "Best of", "Dangdut", "", "Via Vallen, studio recording");
        // The tags are read off the main thread, so poll until the dialog text matches.
        await(() -> expected.equals(message()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A track without tags: dialog 2 is built anew, with blanks rather than "null".
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The second track has no registered tags.
        list(player).getChildAt(1).performLongClick();
        String blank = player.getString(R.string.track_info_with_description, "Bojo Galak",
                "", "", "", "", "Via Vallen, live recording");
        await(() -> blank.equals(message()));
    }

    @Test
    public void unreadableTrackToastsAndALiveStreamShowsBlankTags() throws Exception {
        String[] files = app().getResources().getStringArray(
                R.array.audioplayer_1585552375_3f00efb970_files);
        // Every resource file throws when its tags are read.
        for (String file : files) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file),
                    new IllegalArgumentException("unreadable"));
        }
        Activity player = launch(Audioplayer_1585552375_3f00efb970.class);

        list(player).getChildAt(0).performLongClick();
        String toast = player.getString(R.string.unable_to_get_track_info);
        // The failed read ends in a toast instead of a tag dialog.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's removeDialog leaves dialog 3 up; what counts is that no dialog 2 came.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // The failed request is over, so the next long press is answered.
        list(player).getChildAt(2).performLongClick();
        // A single idle is enough here, unlike the first press, which needed await.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(player.getString(R.string.track_info_with_location, "Koplo Radio", "", "", "",
                "", files[2]), message());
        // Exactly one toast means the third track's press did not fail as well.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large")
    public void largeScreenGridFollowsTheListWidth() {
        Class<Audioplayer_1585552369_374ca144db> cls = Audioplayer_1585552369_374ca144db.class;
        // The preferences file is named after the activity class, and 3 columns are stored before
        // the activity is created.
        app().getSharedPreferences(cls.getSimpleName(), 0).edit()
                .putInt(Audioplayer_1585552369_374ca144db.PREF_COLUMNS, 3).commit();
        ActivityController<Audioplayer_1585552369_374ca144db> controller =
                Robolectric.buildActivity(cls, launcherIntent(cls)).create();
        RecyclerView list = list(controller.get());
        // Screen 1024 px and 3 columns aim at 341 px; a 1365 px list gets there with 4.
        int width = ScreenUtils.getScreenWidth(app()) * 4 / 3;
        list.setLayoutParams(new FrameLayout.LayoutParams(width, 600));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // attached again, it keeps aiming at 341 px
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching makes the list measure again. The span count must still follow
        // the 341 px target rather than revert to 3.
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
