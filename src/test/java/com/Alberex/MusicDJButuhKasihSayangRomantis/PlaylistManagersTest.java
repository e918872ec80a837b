/*
 * Runs the same tests over eleven sections. Each run gets the section's PlaylistManager
 * IntentService, its load-intent builder, and its static playlist setter and getter, and sends
 * action intents under the section's own prefix. One receiver collects the answering local
 * broadcasts. run starts the service, feeds it the requests in order, and pumps the main looper
 * until the expected answer arrives, then destroys it. The static playlist is the state shared
 * with the manager: setUp clears it, expand seeds it with the folder's empty list, save clears it
 * after writing, and loads fill it from the file.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each section's playlist manager, driven as its screen drives it: started with its own action
 * intents (its own load-intent builder for loads) and answering by local broadcast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras use one PlaylistManager prefix for all sections, while actions and broadcasts use the
     * section's own prefix.
     */
    private static final String EXTRA = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.";
    /**
     * Every request names this file through the FILENAME extra.
     */
    private static final String FILE = "managed_playlist.json";

    /**
     * "{0}" names each run after its section.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the section, its playlist folder, the manager class, and its load-intent
        // builder, setter and getter. The method names differ by section: for example, Audio482103
        // uses buildLoadIntent and Audio482100 uses getLastPlaylist.
        return Arrays.asList(
                row("Audio482098", "playlist_0", Audio482098_PlaylistManager.class, Audio482098_PlaylistManager::createLoadIntent,
                        Audio482098_PlaylistManager::setCurrentPlaylist, Audio482098_PlaylistManager::getCurrentPlaylist),
                row("Audio482099", "playlist_2", Audio482099_PlaylistManager.class, Audio482099_PlaylistManager::createLoadIntent,
                        Audio482099_PlaylistManager::setCurrentPlaylist, Audio482099_PlaylistManager::getCurrentPlaylist),
                row("Audio482100", "playlist_5", Audio482100_PlaylistManager.class, Audio482100_PlaylistManager::createLoadIntent,
                        Audio482100_PlaylistManager::setLastPlaylist, Audio482100_PlaylistManager::getLastPlaylist),
                row("Audio482101", "playlist_3", Audio482101_PlaylistManager.class, Audio482101_PlaylistManager::createLoadIntent,
                        Audio482101_PlaylistManager::setCurrentPlaylist, Audio482101_PlaylistManager::getCurrentPlaylist),
                row("Audio482103", "playlist_4", Audio482103_PlaylistManager.class, Audio482103_PlaylistManager::buildLoadIntent,
                        Audio482103_PlaylistManager::setPlaylist, Audio482103_PlaylistManager::getPlaylist),
                row("Audio482104", "playlist_1", Audio482104_PlaylistManager.class, Audio482104_PlaylistManager::createLoadIntent,
                        Audio482104_PlaylistManager::setCurrentPlaylist, Audio482104_PlaylistManager::getCurrentPlaylist),
                row("Audio482106", "playlist_7", Audio482106_PlaylistManager.class, Audio482106_PlaylistManager::createLoadIntent,
                        Audio482106_PlaylistManager::setLoadedPlaylist, Audio482106_PlaylistManager::getLoadedPlaylist),
                row("Audio482107", "playlist_8", Audio482107_PlaylistManager.class, Audio482107_PlaylistManager::createLoadIntent,
                        Audio482107_PlaylistManager::setCurrentPlaylist, Audio482107_PlaylistManager::getCurrentPlaylist),
                row("Audio482108", "playlist_9", Audio482108_PlaylistManager.class, Audio482108_PlaylistManager::buildLoadIntent,
                        Audio482108_PlaylistManager::setCurrentPlaylist, Audio482108_PlaylistManager::getCurrentPlaylist),
                row("Audioplayer_1601909018_2008dfc6e5", "playlist_6", Audioplayer_1601909018_2008dfc6e5_PlaylistManager.class,
                        Audioplayer_1601909018_2008dfc6e5_PlaylistManager::buildLoadIntent,
                        Audioplayer_1601909018_2008dfc6e5_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1601909018_2008dfc6e5_PlaylistManager::getCurrentPlaylist),
                row("Audioplayer_1601909395_4491e6d5e9", "playlist_10", Audioplayer_1601909395_4491e6d5e9_PlaylistManager.class,
                        Audioplayer_1601909395_4491e6d5e9_PlaylistManager::createLoadIntent,
                        Audioplayer_1601909395_4491e6d5e9_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1601909395_4491e6d5e9_PlaylistManager::getCurrentPlaylist));
    }

    private static Object[] row(String section, String folder, Class<? extends IntentService> manager,
                                BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setPlaylist,
                                Supplier<Playlist> getPlaylist) {
        // Packs the six values in the order the constructor takes them.
        return new Object[] {section, folder, manager, loadIntent, setPlaylist, getPlaylist};
    }

    private final String section;
    private final String folder;
    private final Class<? extends IntentService> manager;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final String prefix;
    /**
     * Filled by the receiver and cleared at the start of each run.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    public PlaylistManagersTest(String section, String folder, Class<? extends IntentService> manager,
                                BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setPlaylist,
                                Supplier<Playlist> getPlaylist) {
        this.section = section;
        // The folder carries the section in front, for example "Audio482098/playlist_0", the
        // assets path the tests open.
        this.folder = section + "/" + folder;
        this.manager = manager;
        this.loadIntent = loadIntent;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        // For example, "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.".
        this.prefix = "com.Alberex.MusicDJButuhKasihSayangRomantis." + section + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the static playlist so nothing left by an earlier run can leak into this one.
        setPlaylist.accept(null);
    }

    @After
    public void tearDown() {
        // Unregistered so the next run's receiver is the only one collecting.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the manager with the request and returns the one broadcast it answers with. */
    private Intent run(Intent request) throws InterruptedException {
        // An empty last matches any action, so the wait ends at the first answer; a second answer
        // already there fails the size check.
        List<Intent> answers = run("", request);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** Starts one manager with the requests in turn and returns its broadcasts once one ending with last has come. */
    private List<Intent> run(String last, Intent... requests) throws InterruptedException {
        received.clear();
        // buildService takes the first request and create() runs onCreate; the requests are then
        // delivered one by one with start ids 1, 2, 3, and IntentService handles them in that
        // order on its worker thread.
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager, requests[0]).create();
        for (int i = 0; i < requests.length; i++) {
            service.withIntent(requests[i]).startCommand(0, i + 1);
        }
        // Polls every 5 ms, idling the main looper so queued broadcasts are delivered, until the
        // newest answer's action ends with last or 10 seconds pass. On timeout it returns whatever
        // came, and the caller's asserts fail.
        for (long end = System.currentTimeMillis() + 10000; (received.isEmpty() || !received.get(received.size() - 1).getAction().endsWith(last)) && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the shared received list itself, so callers read it before the next run clears
        // it.
        service.destroy();
        return received;
    }

    private Intent request(String action) {
        // An explicit intent to the manager class, with the action under the section prefix and
        // the shared FILENAME extra.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private int array(String kind) {
        // Looks up, for example, Audio482098_track_files; getIdentifier returns 0 when no such
        // array exists.
        return app.getResources().getIdentifier(section + "_track_" + kind, "array", app.getPackageName());
    }

    /** The empty list of the section's folder, as the screen has it before expanding. */
    private Playlist emptyList() {
        // No tracks are set, only the folder, which the expand answer must echo back as
        // PLAYLIST_ID.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.filePath = folder;
        return base.build();
    }

    /** The screen's expand request, with its four track arrays. */
    private Intent expandRequest() {
        // The section's types and files arrays must be expandable before the request is built.
        assertTrue(Playlist.isExpandable(app, array("types"), array("files")));
        Intent intent = request("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        return intent;
    }

    /** The screen's request: the empty list of its folder, expanded from its four track arrays. */
    private Playlist expand() throws InterruptedException {
        // Seeds the static playlist with the empty list; the expanded result is read back through
        // the getter.
        setPlaylist.accept(emptyList());
        Intent answer = run(expandRequest());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answer.getAction());
        Playlist expanded = getPlaylist.get();
        assertEquals(folder, answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
        return expanded;
    }

    private void save() throws InterruptedException {
        // Saves whatever the static playlist holds, then clears it so a later load has to read the
        // file.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(request("SAVE")).getAction());
        setPlaylist.accept(null);
    }

    @Test
    public void expandGivesTheExpandedList() throws Exception {
        Playlist playlist = expand();
        // Four rows: three assets that must open under the folder, then one live stream whose url
        // host is stream.example.com.
        assertEquals(4, playlist.size());
        assertEquals(folder, playlist.folder);
        String[] titles = {"Silence 1", "Silence 2", "Silence 3", "Live stream"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
            assertTrue(playlist.getItem(i).isAsset());
            // Opening and closing each asset shows a file exists at folder/url.
            app.getAssets().open(folder + "/" + playlist.getUrl(i)).close();
        }
        assertEquals(titles[3], playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals("stream.example.com", android.net.Uri.parse(playlist.getUrl(3)).getHost());
    }

    @Test
    public void expandHandsTheExpandedListToThePlayer() throws Exception {
        // A created AudioService holding the section's empty list.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        try {
            player.get().setPlaylist(emptyList());
            Playlist expanded = expand();
            shadowOf(Looper.getMainLooper()).idle();
            // After the expansion and one idle, the player must hold the very object the manager
            // set.
            assertSame(expanded, player.get().getPlaylist());
        } finally {
            player.destroy();
        }
    }

    @Test
    public void expandAfterCancelSendsOneCancelledError() throws Exception {
        setPlaylist.accept(emptyList());
        // Three requests to one service: CANCEL, EXPAND, then SAVE; the wait ends at
        // PLAYLIST_SAVED. There must be exactly two answers: CANCEL sends nothing of its own, the
        // expansion answers ERROR with CANCELLED_EXPANDING, and the save still answers.
        List<Intent> answers = run("PLAYLIST_SAVED", request("CANCEL"), expandRequest(), request("SAVE"));
        assertEquals(2, answers.size());
        assertEquals(prefix + "broadcast.ERROR", answers.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());
    }

    @Test
    public void saveThenLoadGivesTheSameItems() throws Exception {
        Playlist expanded = expand();
        save();
        // Loads through the section's own builder, which takes the context and the file name.
        Intent answer = run(loadIntent.apply(app, FILE));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
        Playlist loaded = getPlaylist.get();
        assertNotNull(loaded);
        // The load gives a new object holding four items in the same order as the expanded list.
        assertNotSame(expanded, loaded);
        assertEquals(4, loaded.size());
        assertTrue(loaded.sharesOrderWith(expanded));
    }

    @Test
    public void loadWithNoFileIsNotFound() throws Exception {
        // No test in this run has written the file, so the load must report NOT_FOUND.
        Intent answer = run(loadIntent.apply(app, FILE));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
        // Writes plain text under the playlist's name, so the file exists but is not a playlist:
        // ERROR_LOADING rather than NOT_FOUND.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Intent answer = run(loadIntent.apply(app, FILE));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        expand();
        save();
        // Waits 50 ms so the saved file is older than the 10 ms MAX_AGE set on the load; since 50
        // > 10, the answer is STALE.
        Thread.sleep(50);
        Intent load = loadIntent.apply(app, FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        Intent answer = run(load);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals(PlaylistStatus.STALE.name(), answer.getStringExtra(EXTRA + "STATUS"));
    }
}
