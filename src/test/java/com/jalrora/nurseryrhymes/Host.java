/*
 * Supplies the parts of an Android process that Robolectric leaves out for this app. setUp must
 * run before any screen starts. It resets process-wide singletons, points the MediaPlayer and
 * MediaMetadataRetriever shadows at the WAV files on disk, creates the two bound services and
 * starts the stream server. A static map holds one instance per service class, and service,
 * bindable and deliverStartedServices all share it. A list of launched controllers lets
 * closeScreens tear them down. Tests wait only through await, settle and advance, which deliver
 * queued start intents and run the main looper.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, for the start and the tests: what Android itself does
 * for this app and Robolectric leaves out. It starts the services that the app starts or binds (one instance a
 * class, as the system keeps them), gives MediaPlayer and MediaMetadataRetriever what the shipped audio files
 * hold (their length and their RIFF INFO tags), and runs the live stream's stand-in server on this machine.
 */
public final class Host {

    /**
     * A relative path resolves against the JVM's working directory, so the module root must be the
     * working directory for the shipped assets to be found.
     */
    public static final File ASSETS = new File("src/main/assets");
    /**
     * fileOf maps localhost URLs containing "/audio/" to files in this folder, and maps any other
     * localhost URL to the folder itself, which durationMillis treats as the live stream.
     */
    public static final File REMOTE_FILES = new File("stubs/audio");

    /**
     * Filled by service and emptied by setUp, so within one run every lookup of a class returns
     * the same instance.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** The screens started since setUp; closeScreens closes those still open. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Never reset by setUp, so across the whole JVM each delivered start command gets an id one
     * higher than the last.
     */
    private static int startId;
    /**
     * Built only when null, so one server object lives for the whole JVM and is restarted on each
     * setUp.
     */
    private static StreamServer server;

    private Host() {
    }

    /** Sets up the host for one run; call it before any screen starts. */
    public static void setUp() throws IOException {
        // Without this, service() would return instances created against an earlier test's
        // application.
        services.clear();
        screens.clear();
        // A fresh process has a fresh broadcast manager and no cache maps; screens of an earlier run must not hear this one.
        try {
            // The field names are private to their classes; if one is missing, setUp fails with
            // IllegalStateException instead of running with state left from another test.
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // With this off, unbindService does not call the connection's onServiceDisconnected,
        // matching a device, where that callback comes only when the service's process goes away.
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        // Asset file descriptors are named by the file they read, so each shipped file has one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> sourceOf(pathOf(fd), offset));
        // The duration comes from the WAV header. The second argument is a preparation delay of 0
        // ms, so prepare completes at once. A source that names no existing file gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = fileOf(nameOf(source));
            return file == null ? null : new ShadowMediaPlayer.MediaInfo(durationMillis(file), 0);
        });
        // Every regular file under both folders gets its tags, keyed by canonical path, which is
        // the same form sourceOf produces. Files.walk throws IOException if a folder is missing,
        // and setUp then fails.
        for (File dir : new File[]{ASSETS, REMOTE_FILES}) {
            Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(p -> addTags(p.toFile()));
        }
        // The screens bind these two; the system would create them on the bind.
        bindable(AudioService.class, AudioCacheService.class);
        if (server == null) {
            server = new StreamServer(StreamServer.DEFAULT_PORT, REMOTE_FILES);
        }
        try {
            // Started again at each setUp, as the run that held the port may have ended.
            server.start();
        } catch (java.net.BindException e) {
            // Another run on this machine serves the same files on the port.
        }
    }

    /**
     * The shared stream server; it is null until the first setUp.
     */
    public static StreamServer server() {
        return server;
    }

    /** Starts a screen as the launcher does, and lets it settle. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // A null intent becomes the launcher's MAIN/LAUNCHER intent, so the screen sees what a
        // home-screen start gives it.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setClass replaces any component the caller set, so the intent always targets the given
        // screen.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the returned screen is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // settle runs for at least 400 ms of wall time, so every launch costs that much even when
        // the screen is ready sooner.
        settle();
        return controller;
    }

    /** Closes the screens a test started, so none of them hears the next test's broadcasts. */
    public static void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens a test already destroyed itself (such as through leave) are skipped, so only
            // screens still open go through pause, stop and destroy.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /** The running instance of a service class, created (and made bindable) the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Only create() runs, so onCreate is called but no start command arrives until
            // deliverStartedServices hands one over.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric matches a bind by its whole intent, so each action the screens bind with is given.
            for (String action : new String[]{null, "com.jalrora.nurseryrhymes.audio.action.START",
                    "com.jalrora.nurseryrhymes.audio.action.PLAY"}) {
                // For example, a screen binding with an explicit START intent to AudioService
                // matches the second registration and receives the binder that onBind returned for
                // that intent.
                Intent intent = new Intent(action, null, app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, cls), service.onBind(intent));
            }
        }
        // The map stores under cls only an instance built from cls, so the unchecked cast matches
        // the real type.
        return (T) service;
    }

    /** Makes the bound services exist before a screen binds them, as BIND_AUTO_CREATE would. */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes) {
            // Each class goes through service(), so a class that already exists is not created
            // twice.
            service(cls);
        }
    }

    /** Hands each started service its intent, as the system does. Returns whether one was delivered. */
    public static boolean deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean delivered = false;
        Intent intent;
        // getNextStartedService removes the intent it returns. The loop therefore drains the
        // queue, including intents that services queue while they handle earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bind intents among the started ones; the two bound services are started only
            // with an action other than START, while the cache's helper services are started with none.
            String action = intent.getAction();
            String name = intent.getComponent().getClassName();
            // For example, START to AudioService is skipped as a bind, PLAY to AudioService is
            // delivered, and an intent with no action to any other service is delivered.
            if ((action == null || action.equals("com.jalrora.nurseryrhymes.audio.action.START"))
                    && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))) {
                continue;
            }
            try {
                // The class is resolved from the component name, and service() creates it on first
                // use, so a helper service never bound still gets a single instance.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
                delivered = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return delivered;
    }

    /** Runs the main looper and started services until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, not the app's clock, so background threads get real
        // time to finish.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after one delivery and one idle pass, so work queued
            // just before the call runs first even when the condition already holds.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The pause lets threads off the main looper make progress between passes.
            sleep(10);
        }
    }

    /** Lets background work (tasks, intent services, downloads) finish and its results arrive. */
    public static void settle() {
        // The condition never holds, so this always runs the full 400 ms of delivery and idling,
        // then returns false.
        await(() -> false, 400);
    }

    /** Moves the app's clock on, running what comes due (timers, progress polls, playback). */
    public static void advance(long millis) {
        // Delivering first lets started services schedule their work. idleFor then moves the clock
        // and runs whatever falls due. The second delivery and idle handle what those tasks
        // started or posted for the new time. For example, advance(1000) past the end of a
        // one-second track lets the completion start the next step.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller see the interrupt; the sleep ends early
            // and await simply takes another pass.
            Thread.currentThread().interrupt();
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // The /proc/self/fd link exists only on systems that provide it. Where toRealPath
            // fails, the descriptor's toString becomes the name instead.
            return Paths.get("/proc/self/fd/" + field.getInt(fd)).toRealPath().toString();
        } catch (ReflectiveOperationException | IOException e) {
            return fd.toString();
        }
    }

    /**
     * Names the data at a descriptor's offset. Robolectric opens an asset inside the resources APK, at the asset's
     * offset there, so an asset is named by its file under ASSETS, which holds the same bytes.
     */
    private static String sourceOf(String path, long offset) {
        // At offset 0 the descriptor is the file itself, so its path already names it.
        if (offset > 0) {
            try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
                for (File asset : Files.walk(ASSETS.toPath()).filter(Files::isRegularFile).map(p -> p.toFile())
                        .toArray(File[]::new)) {
                    byte[] bytes = Files.readAllBytes(asset.toPath());
                    byte[] there = new byte[bytes.length];
                    in.seek(offset);
                    // An asset counts only if a full read at the offset returns bytes equal to the
                    // whole asset. For example, a 2,000-byte asset matches if bytes 5,000 through
                    // 6,999 at offset 5,000 equal it.
                    if (in.read(there) == bytes.length && java.util.Arrays.equals(bytes, there)) {
                        // The "@0" form is the key under which addTags registered the asset's
                        // tags.
                        return asset.getCanonicalPath() + "@0";
                    }
                }
            } catch (IOException e) {
                // Not a file that can be read again; named as it is.
            }
        }
        // Unmatched data keeps its own path and offset, so fileOf still finds a plain file at
        // offset 0.
        return path + "@" + offset;
    }

    /** The text a data source was made from (DataSource keeps it to itself). */
    private static String nameOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            // The field name is private to DataSource; if it is missing, the lookup fails loudly
            // with IllegalStateException.
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shipped or downloaded file a data source names, or null for one that doesn't exist. */
    private static File fileOf(String source) {
        String path = source;
        // The trailing "@offset" is removed. For example, "/x/a.wav@0" becomes "/x/a.wav", while a
        // URL containing no '@' is left as it is.
        int at = path.lastIndexOf('@');
        if (at > 0) {
            path = path.substring(0, at);
        }
        int slash = path.indexOf("/audio/");
        if (path.startsWith("http://localhost:") && slash > 0) {
            path = new File(REMOTE_FILES, path.substring(slash + "/audio/".length())).getPath();
        } else if (path.startsWith("http://localhost:")) {
            return REMOTE_FILES;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /** The length of a WAV file; the live stream (a folder here) runs on for a day. */
    private static int durationMillis(File file) {
        if (file.isDirectory()) {
            // The folder stands for the live stream and gets 86,400,000 ms.
            return 24 * 3600 * 1000;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            // This reads a canonical 44-byte header, with the byte rate at 28 and the data size at
            // 40, both little-endian. Only the low three bytes are read, so each value is at most
            // 16,777,215.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16;
            int size = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16;
            // For example, a byte rate of 88,200 and a size of 88,200 give 1000 ms. max(1, …)
            // keeps a zero byte rate from dividing by zero.
            return (int) (size * 1000L / Math.max(1, byteRate));
        } catch (IOException e) {
            // A file that cannot be read, or is shorter than 44 bytes, is given one second.
            return 1000;
        }
    }

    /** Gives the retriever the artist, album and year that a WAV file's RIFF INFO chunk holds. */
    private static void addTags(File file) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return;
        }
        // ISO-8859-1 maps each byte to exactly one char, so indexes into text are also byte
        // offsets into data.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int info = text.indexOf("INFO");
        if (info < 0) {
            return;
        }
        String[][] keys = {{"IART", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST},
                {"IPRD", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM},
                {"ICRD", "" + MediaMetadataRetriever.METADATA_KEY_YEAR}};
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            return;
        }
        for (String[] key : keys) {
            int at = text.indexOf(key[0], info);
            if (at < 0) {
                continue;
            }
            // The chunk size is read little-endian from its two low bytes, which start 4 bytes
            // after the four-letter id.
            int size = (data[at + 4] & 0xff) | (data[at + 5] & 0xff) << 8;
            // The text starts 8 bytes after the id, and NUL padding is dropped. For example, a
            // size of 5 holding "Mary" plus NUL gives "Mary".
            String value = text.substring(at + 8, at + 8 + size).replace("\0", "");
            // The value is registered both under the "path@0" data source, which is how the
            // descriptor transform names assets, and under the plain path, which is how a
            // retriever given a path string looks it up.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path + "@0"),
                    Integer.parseInt(key[1]), value);
            ShadowMediaMetadataRetriever.addMetadata(path, Integer.parseInt(key[1]), value);
        }
    }

    /**
     * Android prepares a managed dialog on every showDialog and brings showing ones back after a recreation;
     * Robolectric's Activity keeps them apart and prepares each once. Every test class takes this shadow
     * (robolectric.properties), so Android's own managed-dialog code runs whatever order the classes run in.
     */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {

        @org.robolectric.annotation.Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            // Calls Activity's own code rather than this shadow's, so showDialog prepares the
            // dialog on every call and the framework's saved-dialog handling applies.
            return org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @org.robolectric.annotation.Implementation
        protected void dismissDialog(int id) {
            org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @org.robolectric.annotation.Implementation
        protected void removeDialog(int id) {
            org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).removeDialog(id);
        }

        @org.robolectric.util.reflector.ForType(Activity.class)
        interface Framework {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, android.os.Bundle args);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }
}
