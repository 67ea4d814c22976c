/*
 * Runs one set of load, expand, save and cancel scenarios against three playlist-manager
 * IntentServices. Each parameter row holds a manager's class, its prefix for actions and
 * broadcasts, its prefix for extra keys, and method references to its static status and its
 * current-playlist getter and setter. One test body thus works with every manager's own names.
 * listen clears the shared current playlist and registers a local receiver for the five
 * broadcasts. run starts the service with an intent and polls the main looper until enough
 * broadcasts arrive, returning their names without the prefix. Each test then checks those names,
 * the status and the current playlist.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Load, expand, save and cancel for each of the three playlist managers, started by intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The first column, a short label, names each parameterized run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Column order must match the constructor: label, service class, action/broadcast prefix,
        // extra prefix, status reader, playlist getter, playlist setter. Each row carries its own
        // prefixes, so the managers need not share package strings.
        return Arrays.asList(new Object[][] {
            {"64", Audioplayer_1585552364_eff54154ab_PlaylistManager.class,
                "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552364_eff54154ab.PlaylistManager.",
                "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.",
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1585552364_eff54154ab_PlaylistManager::readStatus,
                (Supplier<Playlist>) Audioplayer_1585552364_eff54154ab_PlaylistManager::getLoadedPlaylist,
                (Consumer<Playlist>) Audioplayer_1585552364_eff54154ab_PlaylistManager::setLoadedPlaylist},
            {"69", Audioplayer_1585552369_374ca144db_PlaylistManager.class,
                "com.example.lagu_via_vallen_terbaru.Audioplayer_1585552369_374ca144db.PlaylistManager.",
                "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.",
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1585552369_374ca144db_PlaylistManager::getStatus,
                (Supplier<Playlist>) Audioplayer_1585552369_374ca144db_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1585552369_374ca144db_PlaylistManager::setCurrentPlaylist},
            {"75", Audioplayer_1585552375_3f00efb970_PlaylistManager.class,
                "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552375_3f00efb970.PlaylistManager.",
                "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.",
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1585552375_3f00efb970_PlaylistManager::getStatus,
                (Supplier<Playlist>) Audioplayer_1585552375_3f00efb970_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1585552375_3f00efb970_PlaylistManager::setCurrentPlaylist},
        });
    }

    /**
     * Filled per parameter row. The three functional fields reach each manager's static state
     * without naming its class.
     */
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String extra;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. run clears this list, and tests read extras from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String name, Class<? extends IntentService> manager, String prefix,
                               String extra, Function<ContextWrapper, PlaylistStatus> status,
                               Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void listen() {
        // The current playlist is static and outlives each test, so it is reset before every one.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is prefix + "broadcast." + name, which run strips off again.
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter matches only if it holds every category the intent has, so this lets broadcasts
        // tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // LocalBroadcastManager is a singleton, so receivers left registered would pile up across
        // tests and parameter rows.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // Explicit intent with null data, aimed at the manager under test.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(String file, long maxAge) {
        // MAX_AGE_MILLISECS sets how old a saved file may be before the load reports it as stale.
        return intent("LOAD").putExtra(extra + "FILENAME", file)
            .putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(int titles, boolean save) {
        // All four arrays come from the same player's resources. Only the titles array varies, so
        // tests can feed it a mismatched one.
        return intent("EXPAND").putExtra(extra + "FILENAME", "expanded.json")
            .putExtra(extra + "SAVE_AFTER_EXPANDING", save)
            .putExtra(extra + "FILES_RES_ID", R.array.audioplayer_1585552369_374ca144db_files)
            .putExtra(extra + "TITLES_RES_ID", titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1585552369_374ca144db_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_1585552369_374ca144db_track_types);
    }

    /**
     * Starts the manager with the intent as startService would, and returns the names of the
     * broadcasts sent until it has sent the given number.
     */
    private List<String> run(Intent intent, int expected) {
        broadcasts.clear();
        // Starting the command gives the intent to the IntentService's worker thread, and the
        // broadcasts it sends are delivered when the main looper is idled.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        // Ten seconds in nanoseconds. nanoTime is used because it only moves forward.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Stops at the expected count or at the deadline. A missing broadcast then shows as a
            // short list in the assertion rather than a hang.
            if (broadcasts.size() >= expected || System.nanoTime() > deadline) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example, prefix + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    private static Playlist playlist(String... titles) {
        Playlist playlist = new Playlist("via", "Via Vallen");
        // Set apart from the constructor so a save and load can show the title is kept.
        playlist.title = "Via Vallen Terbaru";
        for (String title : titles) {
            playlist.tracks.add(new AudioItem(title, "desc " + title, "http://localhost/" + title, "file"));
        }
        return playlist;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        setCurrent.accept(playlist("Sayang", "Bojo Galak"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
            run(intent("SAVE").putExtra(extra + "FILENAME", "saved.json"), 1));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        // Cleared so the next assertions can only pass if the load itself set the playlist.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("saved.json", 60000), 1));
        // FRESH because the file is well within the 60000 ms limit.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(Arrays.asList("Sayang", "Bojo Galak"), titles(current.get()));
        assertEquals("http://localhost/Bojo Galak", current.get().tracks.get(1).location);
        assertEquals("Via Vallen Terbaru", current.get().title);
    }

    @Test
    public void staleMissingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
        setCurrent.accept(playlist("Sayang"));
        run(intent("SAVE").putExtra(extra + "FILENAME", "old.json"), 1);
        // Sleeping 20 ms makes the file older than the 5 ms limit below, so it loads as STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load("old.json", 5), 1));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.get(0).getStringExtra(extra + "STATUS"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load("missing.json", 0), 1));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        // Truncated JSON that cannot be parsed.
        try (java.io.OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load("broken.json", 0), 1));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));

        // An empty file name gives ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR"), run(load("", 0), 1));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() {
        // An empty playlist, so every track after expansion comes from the resource arrays.
        setCurrent.accept(playlist());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
            run(expand(R.array.audioplayer_1585552369_374ca144db_titles, true), 2));
        assertEquals(Arrays.asList("Sayang", "Bojo Galak", "Dangdut Radio"), titles(current.get()));
        assertEquals("stream", current.get().tracks.get(2).type);
        // AudioService plays from the expanded playlist, not the one it was made from
        assertEquals(Arrays.asList("Sayang", "Bojo Galak", "Dangdut Radio"),
            titles(ReflectionHelpers.getStaticField(AudioService.class, "playlist")));

        setCurrent.accept(null);
        // A max age of 0 is used here and the status is not checked; only the tracks are compared.
        run(load("expanded.json", 0), 1);
        assertEquals(Arrays.asList("Sayang", "Bojo Galak", "Dangdut Radio"), titles(current.get()));
        assertEquals("https://radio.example.com/dangdut/live", current.get().tracks.get(2).location);
    }

    @Test
    public void expandingFailsOnMismatchedArraysOrNoPlaylist() {
        setCurrent.accept(playlist("Sayang"));
        // A system array used as the titles array, so its entries do not line up with the other
        // three arrays.
        assertEquals(Arrays.asList("ERROR"),
            run(expand(android.R.array.phoneTypes, true), 1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));
        // A failed expansion leaves the current playlist as it was.
        assertEquals(Arrays.asList("Sayang"), titles(current.get()));

        // With no current playlist, expanding fails even with matching arrays.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("ERROR"),
            run(expand(R.array.audioplayer_1585552369_374ca144db_titles, false), 1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(),
            broadcasts.get(0).getStringExtra(extra + "STATUS"));
    }

    @Test
    public void savingNothingFails() {
        // listen cleared the current playlist, so there is nothing to save.
        assertEquals(Arrays.asList("ERROR"),
            run(intent("SAVE").putExtra(extra + "FILENAME", "nothing.json"), 1));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
    }

    /**
     * A CANCEL that arrives on the main thread while a load or an expansion runs on the worker
     * discards its result.
     */
    @Test
    public void cancelDiscardsLoadAndExpansionUnderWay() throws Exception {
        setCurrent.accept(playlist("Sayang"));
        // Saves first so the load below has a file to read.
        run(intent("SAVE").putExtra(extra + "FILENAME", "saved.json"), 1);
        // The SAVE broadcast is dropped, so indexes 0 and 1 below belong to the cancelled
        // requests.
        broadcasts.clear();
        // The service is only created, so nothing reaches its worker thread. CANCEL goes through
        // onStartCommand on the test thread, and the requests then run by a direct, synchronous
        // onHandleIntent call, which fixes their order.
        IntentService service = Robolectric.buildService(manager).create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        // onHandleIntent is protected, so reflection is needed to call it.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);

        handle.invoke(service, load("saved.json", 0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        handle.invoke(service, expand(R.array.audioplayer_1585552369_374ca144db_titles, false));
        // Delivers both broadcasts that the two handled requests posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(),
            broadcasts.get(0).getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
            broadcasts.get(1).getStringExtra(extra + "STATUS"));
        // Exactly two broadcasts: neither request sent a success broadcast.
        assertEquals(2, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        // Both results were discarded, so the playlist from before the cancel remains.
        assertEquals(Arrays.asList("Sayang"), titles(current.get()));
    }
}
