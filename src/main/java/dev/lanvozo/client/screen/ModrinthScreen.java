/*
 * Runs a two-tab screen that searches Modrinth, lists updates for the jars in the mods folder, and
 * opens an inspector for one project, then downloads and adds the chosen mods. Every network call
 * returns a future whose result is re-posted through field_22787.execute and checked against a
 * generation counter, so only the newest search or detail request can change the screen. Each
 * paint rebuilds the hot list of clickable panel areas, and onClick hit-tests that list before
 * tabs, chips and rows, so clicks act on what the last frame drew. Installs run requestInstall,
 * install, finishInstall and ModSwitchService.dropFiles; updates run update and finishUpdate,
 * which queues a jar replacement for after exit; both end in refreshInstalled. Icons travel from a
 * download thread through ICON_BYTES into textures that are registered during paint.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.ClientCompat;
import dev.lanvozo.client.Keys;
import dev.lanvozo.client.mc.ClientApi;
import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McScreen;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.core.modrinth.ModrinthClient;
import dev.lanvozo.core.modrinth.OpenUrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

/// The Modrinth browser: search, updates for the installed mods, and an inspector with description, version,
/// dependencies and links. Installs go through the same add path as a file drop; what is already installed
/// shows up as such, by project id.
@Environment(EnvType.CLIENT)
public final class ModrinthScreen extends McScreen {
    /**
     * Outer gap to the window edges; it is also the inspector's inner padding and the x of every
     * list row.
     */
    private static final int MARGIN = 8;
    /// Tab row, under the header.
    private static final int ROW_A = 30;
    /**
     * Height of the tab pills and the search pill in row ROW_A; listTop on the update tab is ROW_A
     * + TOOLBAR_H + 6 = 54.
     */
    private static final int TOOLBAR_H = 18;
    /// Category chip row.
    private static final int ROW_B = 52;
    /**
     * Height of chips, the sort pill and inspector pills; listTop on the browse tab is ROW_B +
     * CHIP_H + 6 = 72.
     */
    private static final int CHIP_H = 14;
    /**
     * Height of the bottom strip holding the done button and the note; listBottom ends 4 px above
     * it.
     */
    private static final int FOOTER = 28;
    /// Fixed row height: two lines of text, the same for both tabs, the loading hint and the scrollbar.
    private static final int ROW_H = 34;
    /**
     * Vertical step between rows, 34 + 3 = 37 px, so row i starts 37·i px below listTop before
     * scrolling; maxScroll, the endless-scroll trigger and the wheel all count in this unit.
     */
    private static final int PITCH = ROW_H + 3;
    /// One page of search hits.
    private static final int PAGE = 20;
    /// Lets typing run before the search hits.
    private static final long SEARCH_DELAY_NS = 350_000_000L;
    /// Below this inner width the inspector replaces the list instead of sitting beside it.
    private static final int COVER_WIDTH = 520;
    /**
     * Confirmation window in nanoseconds: a second click within 0.35 s of arming is ignored, one
     * between 0.35 s and 4 s installs, and a later one re-arms.
     */
    private static final long ARM_MIN_NANOS = 350_000_000L, ARM_MAX_NANOS = 4_000_000_000L;

    /**
     * Declaration order sets the order of the tab pills and the index that onClick maps back to a
     * tab; BROWSE also enables the search field, the sort pill and the chips.
     */
    private enum Tab {
        BROWSE, UPDATES;
    }

    /**
     * Progress of the update check; IDLE lasts until the update tab is first opened, and tabLabel
     * shows a count only in DONE.
     */
    private enum UpdatesState {
        IDLE, LOADING, DONE, ERROR;
    }

    /// Install state of one row.
    private enum Install {
        /// Click to install. From the update tab: install the newer version.
        NONE,
        /// Confirmation armed: the install follows on the second click.
        ARMED,
        /**
         * Download or add in flight; install and update return at once while a project is in this
         * state, and its button label gets animated dots.
         */
        RUNNING,
        /// New, and live.
        LIVE,
        /// New, but needs a restart.
        RESTART,
        /**
         * The last attempt failed; the reason sits in installNotes or updateNotes, and the button
         * stays clickable for a retry.
         */
        FAILED,
        /// Already installed.
        INSTALLED,
    }

    /// The detail view is carried by value, so that an open inspector does not depend on the list underneath it.
    private record Sel(String projectId, String slug, String title, String author, String iconUrl, String description,
            List<String> categories) {
        /**
         * Copies a search hit, including author, description and categories, which feed the
         * inspector header and the row tooltip.
         */
        static Sel of(ModrinthClient.Hit h) {
            return new Sel(h.projectId(), h.slug(), h.title(), h.author(), h.iconUrl(), h.description(), h.categories());
        }

        /**
         * An update row carries no author, description or categories, so the inspector shows no
         * byline until the details request fills the body.
         */
        static Sel of(ModrinthClient.Update u) {
            return new Sel(u.projectId(), u.slug(), u.title(), "", u.iconUrl(), "", List.of());
        }
    }

    /// A piece of the canvas that reacts to the mouse; the list enters them in paint order, the hit test
    /// runs them reversed.
    private record Hot(LanvoZoScreen.Rect rect, Runnable action, String tooltip) {}

    /**
     * Screen that method_25419 returns to when this one closes.
     */
    private final class_437 parent;
    /**
     * Starts on BROWSE; change it only through setTab, which keeps the search field and the
     * inspector in step.
     */
    private Tab tab = Tab.BROWSE;
    /**
     * Created in method_25426; its responder writes query and schedules the debounced search.
     */
    private class_342 search;

    /**
     * Search inputs: query is written by the search field's responder, category by a chip click;
     * the empty category is the "all" chip.
     */
    private String query = "", category = "";
    /**
     * Cycled through every Sort value by the sort pill; a blank query with RELEVANCE is sent as
     * DOWNLOADS while this field keeps RELEVANCE.
     */
    private ModrinthClient.Sort sort = ModrinthClient.Sort.RELEVANCE;
    /**
     * Hits of all pages loaded for the current generation, cleared by runSearch and appended by
     * loadPage.
     */
    private final List<ModrinthClient.Hit> hits = new ArrayList<>();
    /**
     * Category names for the chip row, fetched only while empty; volatile because the whole list
     * is replaced at once.
     */
    private volatile List<String> categories = List.of();
    /**
     * Horizontal pixel offset of the chip strip, clamped to 0..maxChipScroll in every paint.
     */
    private double chipScroll;
    /**
     * Total hits reported by the last page, or -1 before a first page; -1 makes method_25426 start
     * a search and hides the result count.
     */
    private int total = -1;
    /**
     * True while a page request is outstanding, which keeps endless scrolling from queuing a
     * second page.
     */
    private boolean loading;
    /**
     * Last search failure text, or null; while set it blocks further page loads until runSearch
     * clears it.
     */
    private String error;
    /**
     * nanoTime at which the debounced search fires, or 0 when none is pending; each keystroke
     * pushes it 350 ms later.
     */
    private long searchAt;
    /**
     * Incremented by runSearch; page results carrying an older value are dropped, so a slow
     * response never mixes into a newer result list.
     */
    private int generation;
    /**
     * Pixel offset of the browse list; the update tab keeps updatesScroll, so switching tabs keeps
     * both positions.
     */
    private double scroll;
    /**
     * Per-project outcome of installs from the browse tab, keyed by project id; stateOf weighs it
     * against installed and armed.
     */
    private final Map<String, Install> installs = new ConcurrentHashMap<>();
    /**
     * Per-project tooltip text for the install button: a failure reason, the restart list or
     * partial errors.
     */
    private final Map<String, String> installNotes = new ConcurrentHashMap<>();

    /**
     * Update outcomes, kept apart from installs so a project can show an install state and an
     * update state independently.
     */
    private final Map<String, Install> updateStates = new ConcurrentHashMap<>();
    private final Map<String, String> updateNotes = new ConcurrentHashMap<>();
    /// Who is installed, by project id against the file.
    private volatile Map<String, Path> installed = Map.of();
    /**
     * loadUpdates moves it to LOADING, and its callback to DONE or ERROR.
     */
    private UpdatesState updatesState = UpdatesState.IDLE;
    /**
     * Result of the last update check; row i of the update tab is element i.
     */
    private List<ModrinthClient.Update> updates = List.of();
    private String updatesError;
    private double updatesScroll;
    /**
     * nanoTime of the arming click per project id under the confirm setting; expired entries stay
     * until replaced, and isArmed judges them by age.
     */
    private final Map<String, Long> armed = new HashMap<>();
    /**
     * Current toast message; drawToast clears it six seconds after toastAt.
     */
    private class_2561 toast;
    private int toastColor;
    private long toastAt;
    /**
     * Project open in the inspector, or null when the panel is closed; panelW, listVisible and
     * listAreaW derive the layout from it.
     */
    private Sel selected;
    /**
     * Response for the open project; null while loading or after a failure.
     */
    private ModrinthClient.Details details;
    private String detailError;
    private boolean detailLoading;
    /**
     * Bumped by openDetail and closeDetail, so a details response for a project no longer open is
     * dropped.
     */
    private int detailGeneration;
    /**
     * Pixel scroll of the inspector body, clamped against detailContent from the previous paint.
     */
    private double detailScroll;
    /**
     * Height of the inspector body measured in the last paint, used for clamping and for the
     * scrollbar thumb.
     */
    private int detailContent;
    /// Cache of the wrapped lines for one panel width: re-wrapping a long description at every paint frame
    /// is measurable on the render thread.
    private final Map<String, List<class_5481>> wrapCache = new HashMap<>();
    /**
     * Width the cached wrap results were made for; a different width empties wrapCache.
     */
    private int wrapCacheWidth;

    /**
     * Clickable areas of the current frame: cleared at the top of draw, filled by drawDetail and
     * pills, read by onClick and testTargets.
     */
    private final List<Hot> hot = new ArrayList<>();
    /// The resolved icon per URL: an `Icon` holds the registered texture, `NO_ICON` the
    /// definitive "no icon, use letters"; an absent key means not resolved yet. Read and written
    /// on the render thread only.
    private static final Map<String, Object> ICONS = new HashMap<>();
    /// Downloaded bytes per URL, put by the network thread until the paint turns them into a texture on the
    /// render thread. An empty array means the download failed.
    private static final Map<String, byte[]> ICON_BYTES = new ConcurrentHashMap<>();
    /// URLs with a download in flight.
    private static final Set<String> ICON_LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Marker compared by identity, meaning the URL resolved to no usable icon.
     */
    private static final Object NO_ICON = new Object();

    /**
     * Only stores the parent; widgets and requests are created in method_25426.
     */
    public ModrinthScreen(class_437 parent) {
        super(class_2561.method_43471("lanvozo.modrinth.title"));
        this.parent = parent;
    }

    /**
     * Builds the search field and done button, starts a first search if none exists, fetches
     * categories once and reloads the installed set.
     */
    @Override
    protected void method_25426() {
        // Text field placed inside the search pill: 16 px right of its left edge, past the
        // magnifier, and 20 px narrower than the pill.
        search = new class_342(field_22793, searchX() + 16, 35, searchW() - 20, 10, class_2561.method_43471("lanvozo.modrinth.search"));
        /// The pill draws its own frame.
        search.method_1858(false);
        search.method_1868(0xFFF3F5F7);
        search.method_47404(class_2561.method_43471("lanvozo.modrinth.search.hint"));
        search.method_1852(query);
        // Only a real change schedules a search: query updates at once and searchAt moves to 350
        // ms from now, so a burst of typing yields one request once draw sees the deadline pass.
        search.method_1863(text -> { if (!text.equals(query)) { query = text; searchAt = System.nanoTime() + SEARCH_DELAY_NS; } });
        method_37063(search);
        method_48265(search);
        int w = 72;
        // Done button flush right in the footer, 4 px below its top rule; its press runs
        // method_25419.
        doneButton = method_37063(new StyledButton(field_22789 - MARGIN - w, field_22790 - FOOTER + 4, w, 20,
                class_5244.field_24339, b -> method_25419(), StyledButton.Kind.PRIMARY));
        // Searches only when no result exists and none is running, so calling this again on the
        // same instance keeps the loaded hits and scroll.
        if (total < 0 && !loading) {
            runSearch();
        }
        if (categories.isEmpty()) {
            // Stored through field_22787.execute; until it arrives chipNames holds only the "all"
            // chip.
            ModrinthClient.categories().thenAccept(list -> field_22787.execute(() -> categories = list));
        }
        /// Visibility and activity of the search field follow the tab.
        search.field_22764 = tab == Tab.BROWSE;
        search.field_22763 = tab == Tab.BROWSE;
        // Reloads the installed project ids each time the widgets are built.
        refreshInstalled();
    }

    /**
     * Kept so draw can paint it and cut the footer note to the space left of it.
     */
    private StyledButton doneButton;

    // === Layout. The header carries the tabs and the search field ===

    /// End of the tab pills; the inline search starts behind them.
    private int tabsEnd() {
        // Starts at the left margin and adds each tab pill width plus a 4 px gap, the same walk
        // tabRects makes.
        int x = MARGIN;
        for (Tab t : Tab.values()) x += Ui.pillWidth(field_22793, tabLabel(t)) + 4;
        return x;
    }

    /// The inline search behind the tabs, bounded on the right.
    private int searchX() { return tabsEnd() + 4; }

    /**
     * Fills the room right of the tabs, clamped to 90..260 px; with 90 as the floor the pill can
     * pass the right margin on a very narrow window.
     */
    private int searchW() { return Math.min(260, Math.max(90, field_22789 - searchX() - MARGIN)); }

    private class_2561 tabLabel(Tab t) {
        // The update tab shows a count only after a finished check that found at least one update.
        if (t == Tab.UPDATES && updatesState == UpdatesState.DONE && !updates.isEmpty()) {
            return class_2561.method_43469("lanvozo.modrinth.tab.updates.count", updates.size());
        }
        // Translation key from the lowercased constant, so BROWSE reads
        // lanvozo.modrinth.tab.browse.
        return class_2561.method_43471("lanvozo.modrinth.tab." + t.name().toLowerCase(Locale.ROOT));
    }

    /**
     * One rect per Tab in declaration order, so index i matches Tab.values()[i] in drawToolbar and
     * onClick.
     */
    private List<LanvoZoScreen.Rect> tabRects() {
        List<LanvoZoScreen.Rect> rects = new ArrayList<>();
        int x = MARGIN;
        for (Tab t : Tab.values()) {
            int w = Ui.pillWidth(field_22793, tabLabel(t));
            rects.add(new LanvoZoScreen.Rect(x, ROW_A, w, TOOLBAR_H));
            x += w + 4;
        }
        return rects;
    }

    /**
     * Switching also closes the inspector, and every switch to UPDATES starts a fresh check unless
     * one is already running.
     */
    private void setTab(Tab t) {
        if (t == tab) return;
        tab = t;
        closeDetail();
        search.field_22764 = t == Tab.BROWSE;
        search.field_22763 = t == Tab.BROWSE;
        if (t == Tab.UPDATES && updatesState != UpdatesState.LOADING) loadUpdates();
    }

    /// The jars in the mods folder: regular `.jar`, plus `.jar.disabled` when asked for.
    private List<Path> modJars(boolean withDisabled) {
        // Lists the mods folder without descending, matching suffixes case-insensitively; an
        // IOException keeps whatever was collected, possibly nothing.
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(LanvoZo.fallback().modsDir())) {
            for (Path p : dir) {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.endsWith(".jar") || (withDisabled && n.endsWith(".jar.disabled"))) jars.add(p);
            }
        } catch (IOException ignored) {}
        return jars;
    }

    /// Who is installed, by project id, disabled jars included, so that nothing already there is offered
    /// as new. Runs when the screen opens and after every install or update.
    private void refreshInstalled() {
        // The callback writes installed straight from the future, not through field_22787.execute;
        // installed is volatile and always replaced by an immutable copy, so readers see either
        // the whole old set or the whole new one.
        ModrinthClient.installedProjects(modJars(true))
                .thenAccept(map -> installed = Map.copyOf(withoutNulls(map)));
    }

    /// `Map.copyOf` forbids null values.
    private static Map<String, Path> withoutNulls(Map<String, Path> map) {
        // Keeps every key and replaces a null file so that Map.copyOf accepts the map; the screen
        // reads only the keys of installed.
        Map<String, Path> copy = new HashMap<>();
        map.forEach((k, v) -> copy.put(k, v == null ? Path.of("") : v));
        return copy;
    }

    // === Search ===

    private void runSearch() {
        // New generation first, so a page still in flight for the old query is dropped when it
        // returns.
        int gen = ++generation;
        hits.clear();
        // -1 marks "no result yet" for the empty-list message and the header count.
        total = -1;
        scroll = 0;
        error = null;
        loadPage(gen, 0);
    }

    /**
     * Requests PAGE hits from offset; the first page comes from runSearch, later ones from the
     * endless-scroll check in draw with offset = hits.size().
     */
    private void loadPage(int gen, int offset) {
        loading = true;
        // With a blank query and RELEVANCE chosen, the request asks for DOWNLOADS instead; the
        // sort field keeps RELEVANCE, so the pill label does not change.
        ModrinthClient.Sort s = query.isBlank() && sort == ModrinthClient.Sort.RELEVANCE ? ModrinthClient.Sort.DOWNLOADS : sort;
        ModrinthClient.search(query.trim(), s, category, offset, PAGE)
                .whenComplete((page, failure) -> field_22787.execute(() -> {
                    if (gen != generation) return; // a newer search lapped this one
                    loading = false;
                    if (failure != null) {
                        // Hits already loaded stay, and the error blocks further page loads until
                        // the next runSearch.
                        error = friendly(ModrinthClient.rootMessage(failure));
                        return;
                    }
                    hits.addAll(page.hits());
                    // Refreshed with every page; endless scrolling stops once hits.size() reaches
                    // it.
                    total = page.total();
                }));
    }

    /// Replaces the "Modrinth is busy" message with a localized one; every other failure passes through.
    private static String friendly(String message) {
        // Matches by prefix only; null and any other text pass through unchanged.
        return (message != null && message.startsWith("Modrinth is busy"))
                ? class_2561.method_43471("lanvozo.modrinth.busy").getString() : message;
    }

    // === Updates ===

    private void loadUpdates() {
        // Clears the old error; updates keeps the previous list until a check succeeds.
        updatesState = UpdatesState.LOADING;
        updatesError = null;
        // Only enabled jars are checked, since modJars is asked without disabled ones.
        ModrinthClient.updates(modJars(false)).whenComplete((list, failure) -> field_22787.execute(() -> {
            if (failure != null) {
                updatesError = friendly(ModrinthClient.rootMessage(failure));
                updatesState = UpdatesState.ERROR;
                return;
            }
            // updateStates is keyed by project id and survives a new check, so an update queued
            // earlier still shows RESTART.
            updates = list;
            updatesState = UpdatesState.DONE;
        }));
    }

    // === Detail view ===

    private void openDetail(Sel sel) {
        // Resets everything from the previous project before the request, so the panel never shows
        // stale details; wrapCache goes too because its texts belong to the old project.
        selected = sel;
        details = null;
        detailError = null;
        detailScroll = 0;
        detailContent = 0;
        wrapCache.clear();
        detailLoading = true;
        // Tags this request; closeDetail and any later openDetail bump detailGeneration, which
        // makes this callback drop its result.
        int gen = ++detailGeneration;
        ModrinthClient.details(sel.projectId()).whenComplete((d, failure) -> field_22787.execute(() -> {
            if (gen != detailGeneration) return; // inspector switched in the meantime
            detailLoading = false;
            if (failure != null) detailError = friendly(ModrinthClient.rootMessage(failure));
            else details = d;
        }));
    }

    /**
     * Leaves detailScroll and wrapCache alone; openDetail resets both at the next opening.
     */
    private void closeDetail() {
        selected = null;
        details = null;
        detailError = null;
        detailLoading = false;
        // Invalidates the outstanding details request, so a late result cannot fill a closed
        // panel.
        detailGeneration++;
    }

    // === Install & update ===

    private void requestInstall(Sel hit) {
        /// Without the confirm setting the first click already installs; with it, a second click within the
        /// arm window does.
        if (!LanvoZo.config().confirmInstall) { install(hit); return; }
        // Trace with the arm constants: a first click at t arms (stores t); a click at t+0.2 s
        // returns early; one at t+1 s removes the arm and installs; one at t+5 s finds the arm
        // expired and re-arms with the new time.
        long now = System.nanoTime();
        Long since = armed.get(hit.projectId());
        if (since != null && (now - since) < ARM_MIN_NANOS) return; // accidental double-click
        if (since != null && (now - since) <= ARM_MAX_NANOS) {
            armed.remove(hit.projectId());
            install(hit);
        } else {
            armed.put(hit.projectId(), now);
        }
    }

    /**
     * True only for an arm at most 4 s old; expired entries remain in the map but read as not
     * armed.
     */
    private boolean isArmed(String projectId) {
        Long since = armed.get(projectId);
        return since != null && System.nanoTime() - since <= ARM_MAX_NANOS;
    }

    /**
     * Downloads the project with its dependencies into a fresh folder and hands the files to
     * finishInstall.
     */
    private void install(Sel hit) {
        if (installs.get(hit.projectId()) == Install.RUNNING) return; // double-click lands twice
        // Marked before the download starts, so a second click during it is ignored.
        installs.put(hit.projectId(), Install.RUNNING);
        // Drops an old reason, so the tooltip shows no stale failure while running.
        installNotes.remove(hit.projectId());
        Path dir = downloadDir();
        // Both outcomes are handled after re-posting through field_22787.execute, and the finally
        // removes the download folder after finishInstall has added the files, whether it
        // succeeded or not.
        ModrinthClient.fetch(hit.projectId(), dir, installed.keySet()).whenComplete((fetched, failure) -> field_22787.execute(() -> {
            try {
                if (failure != null) {
                    fail(hit, ModrinthClient.rootMessage(failure));
                    return;
                }
                finishInstall(hit, fetched);
            } finally {
                deleteTree(dir);
            }
        }));
    }

    /**
     * Sits under .lanvozo/downloads beside the mods folder; the hex of nanoTime gives each
     * attempt its own folder, so parallel installs do not share files.
     */
    private static Path downloadDir() {
        return LanvoZo.fallback().modsDir().getParent()
                .resolve(".lanvozo").resolve("downloads").resolve(Long.toHexString(System.nanoTime()));
    }

    /// Routes the downloaded files through the standard add path: everything that the installation already carries
    /// is excluded, the rest goes through `dropFiles` as an ordinary drop.
    private void finishInstall(Sel hit, ModrinthClient.Fetched fetched) {
        // Decides the row outcome: LIVE when the clicked project's own mod went live, RESTART when
        // it needs a restart, INSTALLED when nothing new came, FAILED otherwise.
        ModSwitchService service = LanvoZo.service();
        List<Path> toAdd = new ArrayList<>();
        String mainId = null;
        // Reads each downloaded file's mod id, records the one from the clicked project, and skips
        // ids the graph already has; an unreadable file becomes an error entry instead of ending
        // the loop.
        for (ModrinthClient.Download d : fetched.files()) {
            try {
                String id = ModAdder.read(d.file()).id();
                if (d.projectId().equals(hit.projectId())) mainId = id;
                if (service.fallback().graph().contains(id)) continue; // already installed
                toAdd.add(d.file());
            } catch (IOException | RuntimeException e) {
                fetched.errors().add(d.file().getFileName() + ": " + e.getMessage());
            }
        }
        // The main mod is already present and nothing new remains, so the row reads installed
        // rather than failed.
        if (mainId != null && service.fallback().graph().contains(mainId) && toAdd.isEmpty()) {
            installs.put(hit.projectId(), Install.INSTALLED);
            showToast(class_2561.method_43469("lanvozo.modrinth.already", hit.title()), 0xFFA3AAB4);
            return;
        }
        // Nothing usable: fails with the collected read errors, or with a generic reason when
        // there are none.
        if (toAdd.isEmpty()) {
            fail(hit, fetched.errors().isEmpty() ? "nothing to install" : String.join("; ", fetched.errors()));
            return;
        }
        // Same add path as a file drop; the report tells which ids went live, which need a restart
        // and which failed.
        ModSwitchService.AddReport report = service.dropFiles(toAdd);
        List<String> errors = new ArrayList<>(fetched.errors());
        errors.addAll(report.errors());
        // Success is judged by the clicked project's id alone: if the main mod goes live but a
        // dependency errors, the row is LIVE and the error becomes its tooltip.
        boolean mainAdded = mainId != null && report.added().contains(mainId);
        if (mainAdded) {
            installs.put(hit.projectId(), Install.LIVE);
            showToast(class_2561.method_43470("✔ ").method_10852(class_2561.method_43469("lanvozo.modrinth.live", hit.title())), 0xFF34D399);
        } else if (!report.restart().isEmpty()) {
            installs.put(hit.projectId(), Install.RESTART);
            installNotes.put(hit.projectId(), String.join(", ", report.restart()));
            showToast(class_2561.method_43470("⟳ ").method_10852(class_2561.method_43469("lanvozo.modrinth.restart", hit.title())), 0xFFFBBF24);
        } else {
            // Neither live nor waiting for a restart counts as a failure, using the add errors or
            // "not loaded".
            fail(hit, errors.isEmpty() ? "not loaded" : String.join("; ", errors));
            return;
        }
        // On partial errors this replaces the restart list stored just above.
        if (!errors.isEmpty()) installNotes.put(hit.projectId(), String.join("; ", errors));
        // Also updates the dependency markers in the inspector, which read installed.
        refreshInstalled(); // the new mod flips its row to "installed"
    }

    /**
     * FAILED keeps the button clickable for a retry, and why becomes its tooltip.
     */
    private void fail(Sel hit, String why) {
        installs.put(hit.projectId(), Install.FAILED);
        installNotes.put(hit.projectId(), why);
        showToast(class_2561.method_43470("✖ ").method_10852(class_2561.method_43469("lanvozo.modrinth.failed", hit.title(), why)), 0xFFF87171);
    }

    /**
     * Same guard and folder handling as install, but fetch asks for newVersionId, and the folder
     * is deleted only after finishUpdate has moved the main jar out of it.
     */
    private void update(ModrinthClient.Update u) {
        if (updateStates.get(u.projectId()) == Install.RUNNING) return;
        updateStates.put(u.projectId(), Install.RUNNING);
        updateNotes.remove(u.projectId());
        Path dir = downloadDir();
        ModrinthClient.fetch(u.projectId(), u.newVersionId(), dir, installed.keySet()).whenComplete((fetched, failure) -> field_22787.execute(() -> {
            try {
                if (failure != null) {
                    failUpdate(u, ModrinthClient.rootMessage(failure));
                    return;
                }
                finishUpdate(u, fetched);
            } finally {
                deleteTree(dir);
            }
        }));
    }

    /// The new jar replaces the old one after the game exits; missing dependencies are added as an ordinary drop.
    /// A finished run shows "update queued", the next start performs the replacement.
    private void finishUpdate(ModrinthClient.Update u, ModrinthClient.Fetched fetched) {
        ModSwitchService service = LanvoZo.service();
        // First downloaded file of the updated project is the new jar; every other file is treated
        // as a dependency.
        ModrinthClient.Download main = fetched.files().stream()
                .filter(d -> d.projectId().equals(u.projectId())).findFirst().orElse(null);
        // No main jar: fails with the fetch errors or a generic reason.
        if (main == null) {
            failUpdate(u, fetched.errors().isEmpty() ? "nothing downloaded" : String.join("; ", fetched.errors()));
            return;
        }
        try {
            /// Same mod id, otherwise the replacement would swap in something entirely different.
            String oldId = ModAdder.read(u.oldJar()).id();
            String newId = ModAdder.read(main.file()).id();
            // Example: an old jar with id a and a new one with id b fails here, before anything is
            // moved.
            if (!oldId.equals(newId)) {
                failUpdate(u, "the new jar is another mod (" + newId + " instead of " + oldId + ")");
                return;
            }
            /// The new jar waits under a private extension outside the mods folder until the replacement runs.
            Path staged = LanvoZo.fallback().modsDir().getParent()
                    .resolve(".lanvozo").resolve("staged").resolve(main.file().getFileName() + ".staged");
            // Creates .lanvozo/staged before the move; REPLACE_EXISTING lets a repeated update
            // with the same file name overwrite an earlier staged copy.
            Files.createDirectories(staged.getParent());
            Files.move(main.file(), staged, StandardCopyOption.REPLACE_EXISTING);
            // Queues the swap of oldJar for the staged file under the downloaded name; any
            // returned error deletes the staged file and fails the update.
            List<String> errors = LanvoZo.fallback().replaceAfterExit(u.oldJar(), staged, main.file().getFileName().toString());
            if (!errors.isEmpty()) {
                Files.deleteIfExists(staged);
                failUpdate(u, String.join("; ", errors));
                return;
            }
        } catch (IOException | RuntimeException e) {
            failUpdate(u, ModrinthClient.rootMessage(e));
            return;
        }
        // Dependencies are added only after the replacement was queued; ids the graph already has
        // are skipped.
        List<Path> deps = new ArrayList<>();
        for (ModrinthClient.Download d : fetched.files()) {
            if (d == main) continue;
            try {
                if (!service.fallback().graph().contains(ModAdder.read(d.file()).id())) deps.add(d.file());
            } catch (IOException | RuntimeException e) {
                fetched.errors().add(d.file().getFileName() + ": " + e.getMessage());
            }
        }
        // Add errors join the fetch errors; whether the dependencies went live is not checked.
        if (!deps.isEmpty()) fetched.errors().addAll(service.dropFiles(deps).errors());
        // Always RESTART here, since the new jar only takes effect on the next start, as the toast
        // says.
        updateStates.put(u.projectId(), Install.RESTART);
        if (!fetched.errors().isEmpty()) updateNotes.put(u.projectId(), String.join("; ", fetched.errors()));
        showToast(class_2561.method_43470("⟳ ").method_10852(
                class_2561.method_43469("lanvozo.modrinth.update.queued", u.title(), u.newVersion())), 0xFFFBBF24);
        refreshInstalled();
    }

    /**
     * Unlike fail, runs the reason through friendly before storing and showing it.
     */
    private void failUpdate(ModrinthClient.Update u, String why) {
        why = friendly(why);
        updateStates.put(u.projectId(), Install.FAILED);
        updateNotes.put(u.projectId(), why);
        showToast(class_2561.method_43470("✖ ").method_10852(
                class_2561.method_43469("lanvozo.modrinth.update.failed", u.title(), why)), 0xFFF87171);
    }

    /**
     * A new toast replaces the current one and restarts its six-second life.
     */
    private void showToast(class_2561 text, int color) {
        toast = text;
        toastColor = color;
        toastAt = System.nanoTime();
    }

    /// The effective state of a search row: local outcomes win, what is installed comes second (a failure
    /// yields to a fresh arm), otherwise the armed confirmation.
    private Install stateOf(Sel hit) {
        // Examples: installs says FAILED and a fresh arm exists, so this falls through and yields
        // ARMED unless the project is installed; installs says LIVE, which is returned even after
        // installed contains the project; no entry but installed yields INSTALLED.
        Install s = installs.get(hit.projectId());
        if (s != null && (s != Install.FAILED || !isArmed(hit.projectId()))) return s;
        if (installed.containsKey(hit.projectId())) return Install.INSTALLED;
        return isArmed(hit.projectId()) ? Install.ARMED : (s != null ? s : Install.NONE);
    }

    /**
     * Update rows ignore installed and armed: their jars come from the mods folder, and update
     * never asks for confirmation.
     */
    private Install updateStateOf(String projectId) {
        return updateStates.getOrDefault(projectId, Install.NONE);
    }

    /**
     * Linear scan; null when the project is not in the current update list, which sends the
     * inspector's button down the install path.
     */
    private ModrinthClient.Update updateFor(String projectId) {
        for (ModrinthClient.Update u : updates) if (u.projectId().equals(projectId)) return u;
        return null;
    }

    /**
     * Sorting in reverse puts children before their folders, so each delete meets an empty folder;
     * every error is swallowed, including a folder that does not exist.
     */
    private static void deleteTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    // === Icons ===

    /// Returns the icon once it is loaded, `null` while it loads, `NO_ICON` when there is none.
    private Object icon(Sel hit) {
        // Resolution order: blank URL, then the cache, then fresh bytes to decode, then start a
        // download; only the last two can change from frame to frame.
        String url = hit.iconUrl();
        // No URL: no download, the letter square right away.
        if (url == null || url.isBlank()) return NO_ICON;
        Object known = ICONS.get(url);
        // Cached results, NO_ICON included; ICONS is static, so they outlive this screen instance.
        if (known != null) return known;
        /// The network thread has the bytes: the texture is registered here on the render thread.
        byte[] bytes = ICON_BYTES.remove(url);
        if (bytes != null) {
            Object id = NO_ICON;
            /// Only PNG is decoded; any other format falls back to the letter square.
            boolean png = bytes.length > 8 && (bytes[0] & 0xFF) == 0x89
                    && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            if (png) {
                try {
                    // Any exception while decoding or registering leaves id at NO_ICON.
                    class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes));
                    /// Lowercase path with every character that is not legal in a resource path replaced.
                    String path = "modrinth/" + hit.projectId().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
                    /// The real dimensions ride along, so the icon is not stretched over the slot.
                    int iw = image.method_4307(), ih = image.method_4323();
                    id = new ModIcons.Icon(ClientApi.registerTexture("lanvozo", path, image,
                            () -> "LanvoZo Modrinth icon " + hit.slug()), iw, ih);
                } catch (Exception ignored) { /* the row draws the letter instead */ }
            }
            // Cached even as NO_ICON, so a bad icon is never fetched again.
            ICONS.put(url, id);
            return id;
        }
        // add returns false while a download for this URL runs, so each URL has at most one
        // request in flight.
        if (ICON_LOADING.add(url)) {
            ModrinthClient.bytes(url).whenComplete((b, failure) -> {
                // The bytes land in ICON_BYTES before the URL leaves ICON_LOADING, so no frame
                // sees the URL in neither and starts a second fetch; failures, null and bodies of
                // 2 MB or more are stored as an empty array.
                ICON_BYTES.put(url, (failure == null && b != null && b.length < 2_000_000) ? b : new byte[0]);
                ICON_LOADING.remove(url);
            });
        }
        // null tells drawIcon to paint the faint loading square until a later frame.
        return null;
    }

    /// Draws the icon, a blank square while it loads, or a coloured letter square when there is none.
    private void drawIcon(Gfx g, Sel hit, int x, int y, int size) {
        // Can start a download as a side effect, so every painted row and the inspector header
        // trigger their icon loads.
        Object icon = icon(hit);
        if (icon instanceof ModIcons.Icon ic) {
            g.image(ic.id(), x, y, size, ic.width(), ic.height());
        } else {
            // Colour from the project id's hash mod 6, so a project keeps one colour across frames
            // and screens; floorMod keeps negative hashes in 0..5.
            int hue = Math.floorMod(hit.projectId().hashCode(), 6);
            int[] colors = {0xFF5B7CF0, 0xFF0E9FD8, 0xFF13A97A, 0xFFE0920B, 0xFFDB4A8E, 0xFF8360E8};
            // The loading square (null) is faint and gets no letter; only NO_ICON gets the
            // coloured square with the initial.
            Ui.round(g, x, y, size, size, icon == null ? 0x1CFFFFFF : colors[hue]);
            if (icon == NO_ICON && !hit.title().isEmpty()) {
                // Initial centred, with 8 px taken as the text height.
                g.centeredText(field_22793, hit.title().substring(0, 1).toUpperCase(Locale.ROOT), x + size / 2,
                        y + (size - 8) / 2, 0xFFFFFFFF);
            }
        }
    }

    // === Paint ===

    private int listTop() { return tab == Tab.BROWSE ? ROW_B + CHIP_H + 6 : ROW_A + TOOLBAR_H + 6; }
    /**
     * The list and the inspector both end here, 4 px above the footer.
     */
    private int listBottom() { return field_22790 - FOOTER - 4; }
    /// Inner width under which the inspector takes over the list instead of sitting beside it.
    private boolean cover() { return field_22789 < COVER_WIDTH; }
    /**
     * Examples: at field_22789 = 800 the beside panel is 320, clamped to 300; at 600 it is 240;
     * under 520 it spans the width minus both margins.
     */
    private int panelW() { return selected == null ? 0 : cover() ? field_22789 - 2 * MARGIN : Math.min(300, Math.max(200, field_22789 * 4 / 10)); }
    private int panelX() { return field_22789 - MARGIN - panelW(); }
    /// A cover-mode inspector hides the list entirely.
    private boolean listVisible() { return selected == null || !cover(); }
    /// Width of the click and hover area of the list: with a beside-mode inspector the rows
    /// end where the panel starts, so the panel face steals no click.
    private int listAreaW() { return selected == null || cover() ? field_22789 - 2 * MARGIN : field_22789 - 2 * MARGIN - panelW() - 6; }

    /**
     * Row count of the active tab; every row index below refers to hits or updates depending on
     * tab.
     */
    private int rowCount() { return tab == Tab.BROWSE ? hits.size() : updates.size(); }

    private Sel rowSel(int i) {
        return tab == Tab.BROWSE ? Sel.of(hits.get(i)) : Sel.of(updates.get(i));
    }

    /**
     * Offset of the active tab; setScroll writes the same one.
     */
    private double curScroll() { return tab == Tab.BROWSE ? scroll : updatesScroll; }

    /**
     * Clamps into 0..maxScroll, so callers can pass any value, even a negative one.
     */
    private void setScroll(double value) {
        double v = Math.max(0, Math.min(value, maxScroll()));
        if (tab == Tab.BROWSE) scroll = v; else updatesScroll = v;
    }

    private int maxScroll() {
        // Example: 20 hits, more available, a 300 px viewport: 20·37 + 37 − 300 = 477.
        int extra = tab == Tab.BROWSE && (total > hits.size() || loading) ? PITCH : 0; // loading hint below the list
        return Math.max(0, rowCount() * PITCH + extra - (listBottom() - listTop()));
    }

    /**
     * Example: row 3 on the browse tab with scroll 50 starts at 72 + 111 − 50 = 133.
     */
    private int rowY(int i) { return listTop() + i * PITCH - (int) Math.round(curScroll()); }

    /// Row width, without the scrollbar strip.
    private int listW() { return listAreaW() - (maxScroll() > 0 ? 6 : 0); }

    /**
     * Same state the row button paints and onClick checks.
     */
    private Install rowState(int i) {
        return tab == Tab.BROWSE ? stateOf(rowSel(i)) : updateStateOf(updates.get(i).projectId());
    }

    /**
     * Fits the label but at least 64 px, 8 px from the row's right end; y + 9 centres the 16 px
     * pill in the 34 px row.
     */
    private LanvoZoScreen.Rect buttonRect(int i) {
        int w = Math.max(64, Ui.pillWidth(field_22793, stateLabel(rowState(i), tab == Tab.UPDATES)));
        return new LanvoZoScreen.Rect(MARGIN + listW() - w - 8, rowY(i) + 9, w, 16);
    }

    private class_2561 stateLabel(Install s, boolean update) {
        // On the update tab NONE reads as "update"; every other state uses its lowercased name.
        return class_2561.method_43471("lanvozo.modrinth.state." + (update && s == Install.NONE ? "update" : s.name().toLowerCase(Locale.ROOT)));
    }

    private static class_2561 sortLabel(ModrinthClient.Sort s) {
        return class_2561.method_43471("lanvozo.modrinth.sort." + s.name().toLowerCase(Locale.ROOT));
    }

    /// "Sort by X" in one label.
    private class_2561 sortPillLabel() {
        return class_2561.method_43469("lanvozo.modrinth.sortby", sortLabel(sort));
    }

    /**
     * When the translated text equals its key it counts as untranslated, and the raw name is
     * prettified: "game-mechanics" becomes "Game mechanics".
     */
    private class_2561 categoryLabel(String name) {
        if (name.isEmpty()) return class_2561.method_43471("lanvozo.modrinth.category.all");
        String key = "lanvozo.modrinth.category." + name;
        String text = class_2561.method_43471(key).getString();
        if (!text.equals(key)) return class_2561.method_43470(text);
        String pretty = name.replace('-', ' ');
        return class_2561.method_43470(Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1));
    }

    /**
     * Index 0 is the empty name, the "all" chip, followed by the fetched categories; painting and
     * clicking both walk this list.
     */
    private List<String> chipNames() {
        List<String> names = new ArrayList<>();
        names.add("");
        names.addAll(categories);
        return names;
    }

    /**
     * The chip strip starts 8 px right of the sort pill.
     */
    private int chipX0() { return MARGIN + Ui.pillWidth(field_22793, sortPillLabel()) + 8; }

    private int chipsTotalW() {
        int total = 0;
        for (String n : chipNames()) total += Ui.pillWidth(field_22793, categoryLabel(n)) + 4;
        return total;
    }

    /**
     * Visible strip width, from chipX0 to the right margin.
     */
    private int chipViewW() { return field_22789 - MARGIN - chipX0(); }

    /**
     * Zero when all chips fit, which also hides the arrows and disables their click zones.
     */
    private double maxChipScroll() { return Math.max(0, chipsTotalW() - chipViewW()); }

    @Override
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
        // Full-screen vertical gradient under everything else.
        g.fillGradient(0, 0, field_22789, field_22790, 0xE80C0E11, 0xF416191E);
    }

    @Override
    protected void draw(Gfx g, int mx, int my, float partialTick) {
        // Rebuilt on every frame, so onClick always sees the areas of the last paint.
        hot.clear();
        // One-slot holder the paint steps write tooltip text into; the last writer wins, and it is
        // drawn on its own layer at the end.
        String[] tip = new String[1];
        // A finished debounce fires here, so typing always settles.
        if (searchAt != 0 && System.nanoTime() >= searchAt) {
            // Cleared before running, so the deadline fires once.
            searchAt = 0;
            runSearch();
        }
        /// Endless scrolling: as soon as the viewport reaches close to the end and more hits exist, the next page loads.
        if (tab == Tab.BROWSE && !loading && error == null && total > hits.size()
                && hits.size() * PITCH - scroll < listBottom() - listTop() + 2 * PITCH) {
            // Example: 20 hits (740 px) and a 300 px viewport: the next page loads once scroll
            // passes 740 − 374 = 366, keeping about two rows of lead.
            loadPage(generation, hits.size());
        }

        /// Header: title plus subtitle with version, result count on the right, shown only when there is room
        /// for it after a 12 px gap.
        g.fill(0, 0, field_22789, 24, 0x30000000);
        // Title at the left, subtitle 8 px after it, count at the right.
        class_2561 title = class_2561.method_43471("lanvozo.modrinth.title");
        g.text(field_22793, title, MARGIN, 8, 0xFFF3F5F7, false);
        class_2561 sub = class_2561.method_43469("lanvozo.modrinth.subtitle", "Fabric",
                ModrinthClient.gameVersion());
        int subX = MARGIN + field_22793.method_27525(title) + 8;
        g.text(field_22793, sub, subX, 8, 0xFF747C87, false);
        if (tab == Tab.BROWSE && total >= 0) {
            class_2561 count = class_2561.method_43469("lanvozo.modrinth.count", total);
            // The count is drawn only when the subtitle ends at least 12 px before it; a narrow
            // window drops the count.
            if (subX + field_22793.method_27525(sub) + 12 < field_22789 - MARGIN - field_22793.method_27525(count)) {
                g.text(field_22793, count, field_22789 - MARGIN - field_22793.method_27525(count), 8, 0xFF747C87, false);
            }
        }

        drawToolbar(g, mx, my, partialTick, tip);

        // The inspector paints after the list, so in beside mode it sits on top and its tooltips
        // override the list's.
        if (listVisible()) drawList(g, mx, my, tip);
        if (selected != null) drawDetail(g, mx, my, tip);
        int fy = field_22790 - FOOTER;
        g.fill(0, fy, field_22789, fy + 1, 0x1EFFFFFF);
        g.widget(doneButton, mx, my, partialTick);
        class_2561 note = class_2561.method_43471("lanvozo.modrinth.note");
        // The note is cut to the space between the left margin and the done button.
        g.text(field_22793, field_22793.method_27523(note.getString(), doneButton.method_46426() - MARGIN * 2), MARGIN, fy + 10, 0xFF747C87, false);
        drawToast(g);

        if (tip[0] != null) {
            // The tooltip goes on a new layer so it covers the toast and the panel.
            g.nextLayer();
            g.tooltip(field_22793, field_22793.method_1728(class_2561.method_43470(tip[0]), Math.min(300, field_22789 / 2)), mx, my);
        }
    }

    /**
     * Paints the tab pills, then on the browse tab the search pill, sort pill and scrollable
     * category chips.
     */
    private void drawToolbar(Gfx g, int mx, int my, float partialTick, String[] tip) {
        List<LanvoZoScreen.Rect> tabs = tabRects();
        for (int i = 0; i < tabs.size(); i++) {
            LanvoZoScreen.Rect r = tabs.get(i);
            Tab t = Tab.values()[i];
            boolean selectedTab = (t == tab);
            boolean hover = r.contains(mx, my);
            Ui.pill(g, field_22793, tabLabel(t), r.x(), r.y(), r.height(),
                    selectedTab ? Ui.withAlpha(0xFF3DEBA0, 0x2C) : hover ? 0x34FFFFFF : 0x1CFFFFFF,
                    selectedTab ? 0xFF3DEBA0 : hover ? 0xFFF3F5F7 : 0xFFA3AAB4);
        }
        // The update tab has no search, sort or chips.
        if (tab != Tab.BROWSE) return;

        /// Search pill behind the tabs, with a focus ring while focused.
        int sx = searchX();
        int sw = searchW();
        // Focus changes the pill fill, adds a ring and tints the magnifier.
        boolean focused = search.method_25370();
        Ui.round(g, sx, ROW_A, sw, TOOLBAR_H, focused ? 0x3CFFFFFF : 0x26FFFFFF);
        if (focused) Ui.roundOutline(g, sx, ROW_A, sw, TOOLBAR_H, Ui.withAlpha(0xFF3DEBA0, 0xC0));
        Ui.magnifier(g, sx + 5, ROW_A + 5, focused ? 0xFF3DEBA0 : 0xFFA3AAB4);
        g.widget(search, mx, my, partialTick);

        /// Sort cycles on click.
        class_2561 sortText = sortPillLabel();
        LanvoZoScreen.Rect sortRect = new LanvoZoScreen.Rect(MARGIN, ROW_B, Ui.pillWidth(field_22793, sortText), CHIP_H);
        boolean sortHover = sortRect.contains(mx, my);
        Ui.pill(g, field_22793, sortText, sortRect.x(), sortRect.y(), CHIP_H,
                sortHover ? 0x34FFFFFF : 0x1CFFFFFF, sortHover ? 0xFFF3F5F7 : 0xFFA3AAB4);
        if (sortHover) tip[0] = class_2561.method_43471("lanvozo.modrinth.sortby.tooltip").getString();

        /// Category chips: scrollable by wheel or the edge arrows, which show the direction.
        int x0 = chipX0();
        int viewW = chipViewW();
        // Strip narrower than 30 px: chips and arrows are skipped, while clicks in the row are
        // still tested.
        if (viewW < 30) return; // window extremely narrow: chips omitted
        // Re-clamped each paint, since the width or the category list may have changed.
        chipScroll = Math.max(0, Math.min(chipScroll, maxChipScroll()));
        /// Clips the strip between the sort pill and the right edge.
        g.scissor(x0, ROW_B - 1, x0 + viewW, ROW_B + CHIP_H + 1);
        int x = x0 - (int) Math.round(chipScroll);
        for (String name : chipNames()) {
            class_2561 label = categoryLabel(name);
            int w = Ui.pillWidth(field_22793, label);
            boolean on = name.equals(category);
            // Hover counts only inside the visible strip, so a chip scrolled under the sort pill
            // does not light up.
            boolean hover = Ui.inside(mx, my, x, ROW_B, w, CHIP_H) && mx >= x0 && mx < x0 + viewW;
            // Only chips overlapping the strip are painted, but x advances for each chip, so
            // positions match the walk in onClick.
            if (x + w > x0 && x < x0 + viewW) {
                Ui.pill(g, field_22793, label, x, ROW_B, CHIP_H,
                        on ? Ui.withAlpha(0xFF3DEBA0, 0x2C) : hover ? 0x34FFFFFF : 0x1CFFFFFF,
                        on ? 0xFF3DEBA0 : hover ? 0xFFF3F5F7 : 0xFFA3AAB4);
            }
            x += w + 4;
        }
        g.endScissor();
        // Arrows sit just outside the strip and appear only toward a side that has hidden chips.
        if (maxChipScroll() > 0) {
            if (chipScroll > 0) g.text(field_22793, "‹", x0 - 6, ROW_B + 3, 0xFFA3AAB4, false);
            if (chipScroll < maxChipScroll()) g.text(field_22793, "›", x0 + viewW + 1, ROW_B + 3, 0xFFA3AAB4, false);
        }
    }

    /// (fill, text) for one install state of a row button.
    private static int[] stateColors(Install state, boolean hover) {
        // Returns {fill, text}; hover brightens only the clickable states NONE, ARMED and FAILED.
        return switch (state) {
            case NONE -> new int[]{hover ? 0xFF3DEBA0 : 0xFF2CC985, 0xFF07150F};
            case ARMED -> new int[]{hover ? 0xFFFFC24D : 0xFFFBBF24, 0xFF07150F};
            case RUNNING -> new int[]{0x34FFFFFF, 0xFFA3AAB4};
            case LIVE -> new int[]{Ui.withAlpha(0xFF34D399, 0x30), 0xFF34D399};
            case RESTART -> new int[]{Ui.withAlpha(0xFFFBBF24, 0x30), 0xFFFBBF24};
            case FAILED -> new int[]{Ui.withAlpha(0xFFF87171, hover ? 0x50 : 0x30), 0xFFF87171};
            // INSTALLED and any unlisted state: muted look of a button that does nothing.
            default -> new int[]{0x1CFFFFFF, 0xFF747C87};
        };
    }

    /// Trailing dots during the running state: visible progress without a spinner.
    private class_2561 animated(class_2561 label, Install state) {
        if (state != Install.RUNNING) return label;
        // nanoTime / 300 ms mod 4 gives 0 to 3 dots, one step every 0.3 s.
        int dots = (int) ((System.nanoTime() / 300_000_000L) % 4);
        return class_2561.method_43470(label.getString() + ".".repeat(dots));
    }

    /**
     * Paints either a status message for an empty list or the visible rows, the loading hint and
     * the scrollbar.
     */
    private void drawList(Gfx g, int mx, int my, String[] tip) {
        int top = listTop();
        int bottom = listBottom();
        // Clamps again, since a resize or a shorter new list can leave the offset past the end.
        setScroll(curScroll()); // clamping after a resize or list swap

        int count = rowCount();
        if (count == 0) {
            class_2561 msg;
            int color = 0xFFA3AAB4;
            if (tab == Tab.BROWSE) {
                // Browse order: error first, then "empty" once a finished search has a total, else
                // loading.
                msg = error != null ? class_2561.method_43469("lanvozo.modrinth.error", error)
                        : (!loading && total >= 0 ? class_2561.method_43471("lanvozo.modrinth.empty") : class_2561.method_43471("lanvozo.modrinth.loading"));
                color = error != null ? 0xFFF87171 : 0xFFA3AAB4;
            } else if (updatesState == UpdatesState.ERROR) {
                msg = class_2561.method_43469("lanvozo.modrinth.updates.error", updatesError);
                color = 0xFFF87171;
            } else if (updatesState == UpdatesState.DONE) {
                msg = class_2561.method_43471("lanvozo.modrinth.updates.none");
            } else {
                msg = class_2561.method_43471("lanvozo.modrinth.updates.loading");
            }
            g.textWithWordWrap(field_22793, msg, MARGIN + 20, top + 30, listAreaW() - 40, color);
            return;
        }

        int w = listW();
        // Clips rows to the list area, so partly scrolled rows are cut at its edges.
        g.scissor(MARGIN, top, MARGIN + listAreaW(), bottom);
        for (int i = 0; i < count; i++) {
            int y = rowY(i);
            // Rows fully outside the viewport are skipped, so a long list costs only the visible
            // ones.
            if (y + ROW_H < top || y > bottom) continue;
            Sel row = rowSel(i);
            // Hover also needs the mouse inside the viewport, so clipped row parts do not react.
            boolean hover = Ui.inside(mx, my, MARGIN, y, w, ROW_H) && my >= top && my < bottom;
            boolean chosen = selected != null && selected.projectId().equals(row.projectId());
            Ui.round(g, MARGIN, y, w, ROW_H,
                    chosen ? 0x6A1E4636 : hover ? 0x5C363B44 : 0x3C2A2E35);
            drawIcon(g, row, MARGIN + 5, y + 4, 26);

            LanvoZoScreen.Rect ir = buttonRect(i);
            int textX = MARGIN + 38;
            // The text budget ends MARGIN px left of the button.
            int textMax = ir.x() - textX - MARGIN;
            String title = field_22793.method_27523(row.title(), textMax);
            g.text(field_22793, title, textX, y + 5, 0xFFF3F5F7, false);
            String meta = tab == Tab.BROWSE
                    ? "  " + class_2561.method_43469("lanvozo.modrinth.by",
                            row.author(), compact(hits.get(i).downloads())).getString()
                    : "  " + class_2561.method_43469("lanvozo.modrinth.updates.versions",
                            updates.get(i).oldVersion(), updates.get(i).newVersion()).getString();
            int metaX = textX + field_22793.method_1727(title);
            // Meta is drawn only when at least 20 px remain after the title, cut to what is left.
            if (metaX + 20 < textX + textMax) {
                g.text(field_22793, field_22793.method_27523(meta, textX + textMax - metaX), metaX, y + 5, 0xFF747C87, false);
            }
            String desc = tab == Tab.BROWSE ? row.description() : updates.get(i).fileName();
            g.text(field_22793, field_22793.method_27523(desc, textMax), textX, y + 19, 0xFFA3AAB4, false);

            Install state = rowState(i);
            // The button hovers only while its row does, which already excludes the parts outside
            // the viewport.
            boolean buttonHover = ir.contains(mx, my) && hover;
            int[] colors = stateColors(state, buttonHover);
            class_2561 label = animated(stateLabel(state, tab == Tab.UPDATES), state);
            Ui.round(g, ir.x(), ir.y(), ir.width(), ir.height(), colors[0]);
            g.centeredText(field_22793, label, ir.centerX(), ir.y() + 4, colors[1]);

            // Tooltip precedence on a hovered row: a note over the button, then the install or
            // update hint for NONE, then the description while off the button.
            if (hover) {
                Map<String, String> notes = tab == Tab.BROWSE ? installNotes : updateNotes;
                String note = notes.get(row.projectId());
                if (buttonHover && note != null) {
                    tip[0] = note;
                } else if (buttonHover && state == Install.NONE) {
                    tip[0] = class_2561.method_43471(tab == Tab.BROWSE
                            ? "lanvozo.modrinth.install.tooltip" : "lanvozo.modrinth.update.tooltip").getString();
                } else if (!buttonHover && tab == Tab.BROWSE && !row.description().isEmpty()) {
                    tip[0] = row.title() + "\n" + row.description()
                            + (row.categories().isEmpty() ? "" : "\n" + String.join(" · ", row.categories()));
                }
            }
        }
        /// Loading hint at the end of the list while the next page downloads.
        int extraY = rowY(count);
        // Drawn in the extra PITCH that maxScroll reserves, so the list can scroll far enough to
        // show it.
        if (tab == Tab.BROWSE && (loading || total > hits.size()) && extraY < bottom) {
            g.centeredText(field_22793, class_2561.method_43471("lanvozo.modrinth.loading"),
                    MARGIN + listAreaW() / 2, extraY + 10, 0xFF747C87);
        }
        g.endScissor();

        int max = maxScroll();
        if (max > 0) {
            int trackH = bottom - top;
            // Example: track 300 and max 477 give a thumb of 90000 / 777 = 115 px, never under 16.
            int thumbH = Math.max(16, trackH * trackH / (trackH + max));
            // The thumb travels the track minus its own height in proportion to scroll / max.
            int thumbY = top + (int) ((trackH - thumbH) * (curScroll() / max));
            int sx = MARGIN + listAreaW() - 3;
            Ui.round(g, sx, top, 3, trackH, 0x1CFFFFFF);
            g.fill(sx, thumbY, sx + 3, thumbY + thumbH, 0x60FFFFFF);
        }
    }

    /**
     * Registers a clickable area cut to minY..maxY, so a half-scrolled pill only reacts on its
     * visible part; example: y 100, height 14, minY 105 gives y 105 and height 9.
     */
    private void addHot(LanvoZoScreen.Rect r, int minY, int maxY, Runnable action, String tooltip) {
        int y0 = Math.max(r.y(), minY), y1 = Math.min(r.y() + r.height(), maxY);
        if (y1 <= y0) return; // fully scrolled out of view
        hot.add(new Hot(new LanvoZoScreen.Rect(r.x(), y0, r.width(), y1 - y0), action, tooltip));
    }

    /// Wrapped lines of a text block at panel width. The cache is dropped whenever the panel changes
    /// width or content (openDetail).
    private List<class_5481> wrapped(String text, int w) {
        // A width change drops every entry, so the cache only ever holds one width.
        if (w != wrapCacheWidth) { wrapCache.clear(); wrapCacheWidth = w; }
        return wrapCache.computeIfAbsent(text, t -> field_22793.method_1728(class_2561.method_43470(t), w));
    }

    /**
     * Draws a small accent bar and a bold heading; returns y + 12, where the section content
     * starts.
     */
    private int section(Gfx g, class_2561 title, int x, int y) {
        g.fill(x, y + 1, x + 2, y + 8, Ui.withAlpha(0xFF3DEBA0, 0xB0));
        g.text(field_22793, title.method_27661().method_27694(s -> s.method_10982(true)), x + 5, y, 0xFF747C87, false);
        return y + 12;
    }

    /**
     * Each wrapped line takes 10 px; lines outside minY..maxY are skipped but still advance y, so
     * the result counts the full height. Example: three lines from y 100 return 130.
     */
    private int para(Gfx g, String text, int x, int y, int w, int color, int minY, int maxY) {
        for (var line : wrapped(text, w)) {
            if (y + 9 >= minY && y <= maxY) g.text(field_22793, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /// Pill row with wrap; links ride along when [urls] is parallel to the texts.
    private int pills(Gfx g, List<class_2561> items, List<String> urls, int x, int y, int w, int fg, int mx, int my, int minY, int maxY) {
        // Lays out pills left to right with 4 px gaps, wrapping to a new row of CHIP_H + 4 px.
        int cx = x, cy = y;
        for (int i = 0; i < items.size(); i++) {
            int pw = Ui.pillWidth(field_22793, items.get(i));
            // The first pill of a row never wraps, so a pill wider than w still gets placed
            // instead of leaving an empty row.
            if (cx + pw > x + w && cx > x) { cx = x; cy += CHIP_H + 4; }
            boolean link = urls != null && urls.get(i) != null;
            boolean hover = link && Ui.inside(mx, my, cx, cy, pw, CHIP_H) && my >= minY && my < maxY;
            if (cy + CHIP_H >= minY && cy <= maxY) {
                Ui.pill(g, field_22793, items.get(i), cx, cy, CHIP_H,
                        hover ? 0x34FFFFFF : link ? Ui.withAlpha(0xFF8AA4FF, 0x22) : 0x1CFFFFFF,
                        link ? 0xFF8AA4FF : fg);
            }
            if (link) {
                String url = urls.get(i);
                // Registered even when scrolled out of view; addHot then drops it.
                addHot(new LanvoZoScreen.Rect(cx, cy, pw, CHIP_H), minY, maxY, () -> openLink(url), url);
            }
            cx += pw + 4;
        }
        // Returns 6 px below the last pill row.
        return cy + CHIP_H + 6;
    }

    /**
     * Falls back to copying the link when OpenUrl.open returns false.
     */
    private void openLink(String url) {
        click();
        if (OpenUrl.open(url)) {
            showToast(class_2561.method_43469("lanvozo.modrinth.detail.link.opened", url), 0xFFA3AAB4);
        } else {
            copyLink(url);
        }
    }

    private void copyLink(String url) {
        click();
        field_22787.field_1774.method_1455(url);
        showToast(class_2561.method_43469("lanvozo.modrinth.detail.link.copied", url), 0xFF34D399);
    }

    /**
     * Empty value reads as "unknown"; any other value becomes the key suffix.
     */
    private class_2561 sideText(String value) {
        return class_2561.method_43471("lanvozo.modrinth.side." + (value.isEmpty() ? "unknown" : value));
    }

    /**
     * The first ten characters, the date part of an ISO timestamp; null or shorter input gives "".
     */
    private static String date(String iso) {
        return iso != null && iso.length() >= 10 ? iso.substring(0, 10) : "";
    }

    /**
     * Examples: 1,500,000 gives "1.5 MB", 250,000 gives "250 KB", zero or less gives "".
     */
    private static String size(long bytes) {
        if (bytes <= 0) return "";
        return bytes >= 1_000_000 ? String.format(Locale.ROOT, "%.1f MB", bytes / 1_000_000.0)
                : String.format(Locale.ROOT, "%.0f KB", bytes / 1_000.0);
    }

    /**
     * Paints the inspector: fixed header and action button, a scrollable body built from the
     * details, and hot areas for close, action and links.
     */
    private void drawDetail(Gfx g, int mx, int my, String[] tip) {
        Sel s = selected;
        int x0 = panelX();
        int top = listTop();
        int w = panelW();
        int bottom = listBottom();
        Ui.round(g, x0, top, w, bottom - top, 0x50191C21);
        Ui.roundOutline(g, x0, top, w, bottom - top, 0x1EFFFFFF);
        int pad = MARGIN;
        int x = x0 + pad;
        int cw = w - 2 * pad;

        /// Header: icon, name, author, close; the action sits fixed at the bottom edge.
        drawIcon(g, s, x, top + pad, 28);
        int tx = x + 34;
        // The name leaves 34 px for the icon and 14 px for the close mark; at most two wrapped
        // lines are drawn.
        int tw = cw - 34 - 14;
        List<class_5481> name = field_22793.method_1728(class_2561.method_43470(s.title()), tw);
        int ny = top + 9;
        for (int i = 0; i < Math.min(2, name.size()); i++) {
            g.text(field_22793, name.get(i), tx, ny, 0xFFF3F5F7, false);
            ny += 10;
        }
        if (!s.author().isEmpty()) {
            g.text(field_22793, field_22793.method_27523(class_2561.method_43469("lanvozo.modrinth.detail.by",
                    s.author()).getString(), tw), tx, ny + 1, 0xFF747C87, false);
        }
        LanvoZoScreen.Rect close = new LanvoZoScreen.Rect(x0 + w - 18, top + 6, 12, 12);
        g.text(field_22793, "✕", close.x() + 2, close.y() + 2, close.contains(mx, my) ? 0xFFF3F5F7 : 0xFFA3AAB4, false);
        hot.add(new Hot(close, this::closeDetail, class_2561.method_43471("lanvozo.modrinth.detail.close").getString()));

        // On the update tab the button updates only when the project is in the update list;
        // otherwise it falls back to the install flow.
        ModrinthClient.Update upd = tab == Tab.UPDATES ? updateFor(s.projectId()) : null;
        Install state = upd != null ? updateStateOf(s.projectId()) : stateOf(s);
        // The action stays pinned at the bottom of the panel, outside the scrolling body.
        LanvoZoScreen.Rect action = new LanvoZoScreen.Rect(x, bottom - pad - 18, cw, 18);
        boolean actionHover = action.contains(mx, my);
        int[] colors = stateColors(state, actionHover);
        Ui.round(g, action.x(), action.y(), action.width(), action.height(), colors[0]);
        g.centeredText(field_22793, animated(stateLabel(state, upd != null), state),
                action.centerX(), action.y() + 5, colors[1]);
        // Clickable in the same states the row button accepts.
        if (state == Install.NONE || state == Install.FAILED || state == Install.ARMED) {
            hot.add(new Hot(action, () -> {
                click();
                if (upd != null) update(upd); else requestInstall(s);
            }, null));
        }
        String note = upd != null ? updateNotes.get(s.projectId()) : installNotes.get(s.projectId());
        if (actionHover && note != null) tip[0] = note;

        /// Scrollable body.
        int ctop = top + 46;
        // The body ends 6 px above the action, so viewH is the panel height minus 46 minus 32, the
        // figure method_25401 uses.
        int cbot = action.y() - 6;
        g.fill(x0 + 1, ctop - 2, x0 + w - 1, ctop - 1, 0x1EFFFFFF);
        int viewH = cbot - ctop;
        // Clamped with the previous paint's detailContent, since this paint's height is known only
        // after drawing.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, detailContent - viewH)));
        g.scissor(x0, ctop, x0 + w, cbot);
        int y0 = ctop + 2 - (int) detailScroll;
        int y = y0;

        // Until details arrive, the selection's own description shows, then the loading or error
        // line.
        if (details == null) {
            if (!s.description().isEmpty()) y = para(g, s.description(), x, y, cw, 0xFFA3AAB4, ctop, cbot) + 4;
            class_2561 msg = detailError != null
                    ? class_2561.method_43469("lanvozo.modrinth.detail.error", detailError)
                    : class_2561.method_43471("lanvozo.modrinth.detail.loading");
            y = para(g, msg.getString(), x, y, cw, detailError != null ? 0xFFF87171 : 0xFF747C87, ctop, cbot);
        } else {
            ModrinthClient.Project p = details.project();
            /// Stats pills.
            List<class_2561> stats = new ArrayList<>();
            stats.add(class_2561.method_43469("lanvozo.modrinth.detail.downloads", compact(p.downloads())));
            stats.add(class_2561.method_43469("lanvozo.modrinth.detail.followers", compact(p.followers())));
            if (!date(p.updated()).isEmpty()) stats.add(class_2561.method_43469("lanvozo.modrinth.detail.updated", date(p.updated())));
            if (!p.license().isEmpty()) stats.add(class_2561.method_43469("lanvozo.modrinth.detail.license", p.license()));
            y = pills(g, stats, null, x, y, cw, 0xFFA3AAB4, mx, my, ctop, cbot);
            y = section(g, class_2561.method_43471("lanvozo.modrinth.detail.section.sides"), x, y);
            y = para(g, class_2561.method_43469("lanvozo.modrinth.detail.sides",
                    sideText(p.clientSide()).getString(), sideText(p.serverSide()).getString()).getString(),
                    x, y, cw, 0xFFA3AAB4, ctop, cbot) + 4;
            if (!p.categories().isEmpty()) {
                y = section(g, class_2561.method_43471("lanvozo.modrinth.detail.section.categories"), x, y);
                List<class_2561> cats = new ArrayList<>();
                p.categories().forEach(c -> cats.add(categoryLabel(c)));
                y = pills(g, cats, null, x, y, cw, 0xFFA3AAB4, mx, my, ctop, cbot);
            }
            /// Version block with its required dependencies.
            y = section(g, class_2561.method_43471("lanvozo.modrinth.detail.section.version"), x, y);
            ModrinthClient.VersionInfo v = details.version();
            // No version in the response: a warning line, and no file or dependency block.
            if (v == null) {
                y = para(g, class_2561.method_43471("lanvozo.modrinth.detail.version.none").getString(),
                        x, y, cw, 0xFFFBBF24, ctop, cbot) + 4;
            } else {
                y = para(g, class_2561.method_43469("lanvozo.modrinth.detail.version",
                        v.number().isEmpty() ? v.name() : v.number()).getString(), x, y, cw, 0xFFF3F5F7, ctop, cbot);
                String file = class_2561.method_43469("lanvozo.modrinth.detail.version.file",
                        v.fileName(), size(v.size())).getString();
                y = para(g, file, x, y, cw, 0xFF747C87, ctop, cbot) + 4;
                y = section(g, class_2561.method_43471("lanvozo.modrinth.detail.section.dependencies"), x, y);
                if (v.required().isEmpty()) {
                    y = para(g, class_2561.method_43471("lanvozo.modrinth.detail.deps.none").getString(),
                            x, y, cw, 0xFFA3AAB4, ctop, cbot);
                }
                for (ModrinthClient.Dependency d : v.required()) {
                    // Title from the response when present, else the raw project id; green once
                    // the project is in installed.
                    String depName = details.dependencyTitles().getOrDefault(d.projectId(), d.projectId());
                    boolean have = installed.containsKey(d.projectId());
                    y = para(g, class_2561.method_43469(have ? "lanvozo.modrinth.detail.dep.installed" : "lanvozo.modrinth.detail.dep.new",
                            depName).getString(), x, y, cw, have ? 0xFF34D399 : 0xFFA3AAB4, ctop, cbot);
                }
                y += 4;
            }
            y = section(g, class_2561.method_43471("lanvozo.modrinth.detail.section.about"), x, y);
            /// The short description comes first; the full body follows when it differs.
            String body = p.body();
            String desc = p.description();
            // Both empty: a fallback text; the body shows only when it differs from the short
            // description.
            if (desc.isEmpty() && body.isEmpty()) desc = class_2561.method_43471("lanvozo.modrinth.detail.no_description").getString();
            if (!desc.isEmpty()) y = para(g, desc, x, y, cw, 0xFFF3F5F7, ctop, cbot) + 4;
            if (!body.isEmpty() && !body.equals(desc)) y = para(g, body, x, y, cw, 0xFFA3AAB4, ctop, cbot) + 4;
            /// Links and copy link.
            y = section(g, class_2561.method_43471("lanvozo.modrinth.detail.section.links"), x, y);
            List<class_2561> labels = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            for (ModrinthClient.Link l : p.links()) {
                labels.add(class_2561.method_43470(l.name() + " ↗"));
                urls.add(l.url());
            }
            y = pills(g, labels, urls, x, y, cw, 0xFFA3AAB4, mx, my, ctop, cbot);
            // The copy pill is drawn 2 px above the cursor, and the cursor then advances CHIP_H +
            // 4.
            if (!p.slug().isEmpty()) {
                String page = "https://modrinth.com/mod/" + p.slug();
                class_2561 copy = class_2561.method_43471("lanvozo.modrinth.detail.link.copy");
                int cwid = Ui.pillWidth(field_22793, copy);
                boolean hover = Ui.inside(mx, my, x, y - 2, cwid, CHIP_H) && my >= ctop && my < cbot;
                if (y + CHIP_H >= ctop && y <= cbot) {
                    Ui.pill(g, field_22793, copy, x, y - 2, CHIP_H,
                            hover ? 0x34FFFFFF : 0x1CFFFFFF, hover ? 0xFFF3F5F7 : 0xFFA3AAB4);
                }
                addHot(new LanvoZoScreen.Rect(x, y - 2, cwid, CHIP_H), ctop, cbot, () -> copyLink(page), page);
                y += CHIP_H + 4;
            }
        }
        // Measured height plus a 6 px tail, used for clamping in the next paint.
        detailContent = y - y0 + 6;
        g.endScissor();

        int max = Math.max(0, detailContent - viewH);
        if (max > 0) {
            // Same proportional thumb as the list, at least 14 px.
            int thumbH = Math.max(14, viewH * viewH / (viewH + max));
            int thumbY = ctop + (int) ((viewH - thumbH) * (detailScroll / max));
            g.fill(x0 + w - 4, thumbY, x0 + w - 2, thumbY + thumbH, 0x60FFFFFF);
        }

        // Any hot area under the mouse with a tooltip overrides earlier writers, including row
        // tooltips from the list.
        for (Hot h : hot) {
            if (h.tooltip() != null && h.rect().contains(mx, my)) tip[0] = h.tooltip();
        }
    }

    private void drawToast(Gfx g) {
        if (toast == null) return;
        // Age in seconds; after 6 s the toast is cleared.
        float age = (System.nanoTime() - toastAt) / 1_000_000_000f;
        if (age > 6f) {
            toast = null;
            return;
        }
        g.nextLayer();
        String text = field_22793.method_27523(toast.getString(), field_22789 - 60);
        int w = field_22793.method_1727(text) + 20;
        int x = (field_22789 - w) / 2;
        // Centred horizontally, 26 px above the footer rule.
        int y = field_22790 - FOOTER - 26;
        Ui.round(g, x, y, w, 20, 0xF2202329);
        Ui.roundOutline(g, x, y, w, 20, Ui.withAlpha(toastColor, 0x90));
        g.text(field_22793, text, x + 10, y + 6, toastColor, false);
    }

    /**
     * Examples: 1,234,567 gives "1.2M", 12,345 gives "12k", 999 gives "999".
     */
    private static String compact(long n) {
        if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
        if (n >= 1_000) return String.format(Locale.ROOT, "%.0fk", n / 1_000.0);
        return Long.toString(n);
    }

    // === Interaction ===

    @Override
    protected boolean onClick(McScreen.Click event) {
        // superClick gets the first chance; only the left button continues.
        if (superClick(event)) return true;
        if (event.button() != Keys.MOUSE_LEFT) return false;
        double mx = event.x();
        double my = event.y();

        // Latest areas first, since later ones were painted on top; the list is the one the last
        // paint built.
        for (int i = hot.size() - 1; i >= 0; i--) {
            if (hot.get(i).rect().contains(mx, my)) {
                hot.get(i).action().run();
                return true;
            }
        }
        List<LanvoZoScreen.Rect> tabs = tabRects();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).contains(mx, my)) {
                click();
                setTab(Tab.values()[i]);
                return true;
            }
        }
        if (tab == Tab.BROWSE && my >= ROW_B && my < ROW_B + CHIP_H) {
            LanvoZoScreen.Rect sortRect = new LanvoZoScreen.Rect(MARGIN, ROW_B, Ui.pillWidth(field_22793, sortPillLabel()), CHIP_H);
            if (sortRect.contains(mx, my)) {
                click();
                ModrinthClient.Sort[] all = ModrinthClient.Sort.values();
                // Steps to the next Sort value, wrapping from the last to the first, and restarts
                // the search.
                sort = all[(sort.ordinal() + 1) % all.length];
                runSearch();
                return true;
            }
            int x0 = chipX0();
            int viewW = chipViewW();
            // 9 px zones just outside the strip act as arrows, 80 px per click; the next paint
            // clamps chipScroll.
            if (maxChipScroll() > 0 && mx >= x0 - 9 && mx < x0) { chipScroll -= 80; return true; }
            if (maxChipScroll() > 0 && mx >= x0 + viewW && mx < x0 + viewW + 9) { chipScroll += 80; return true; }
            if (mx >= x0 && mx < x0 + viewW) {
                // Same walk as drawToolbar, so the chip found here is the one painted under the
                // mouse.
                int x = x0 - (int) Math.round(chipScroll);
                for (String name : chipNames()) {
                    int w = Ui.pillWidth(field_22793, categoryLabel(name));
                    if (mx >= x && mx < x + w) {
                        click();
                        // Clicking the selected chip again only plays the sound.
                        if (!name.equals(category)) {
                            category = name;
                            runSearch();
                        }
                        return true;
                    }
                    x += w + 4;
                }
            }
        }

        /// Clicks belong to the list only while it is painted; behind a cover-mode panel the
        /// rows must not hit-test, or a press inside the panel would arm or start an install.
        if (!listVisible()) return false;
        // Ignores clicks outside the viewport or right of the list area, which includes a
        // beside-mode panel.
        if (my < listTop() || my >= listBottom() || mx >= MARGIN + listAreaW()) return false;
        int max = maxScroll();
        // The rightmost 5 px act as the scrollbar: the click's share of the viewport height sets
        // the scroll share; top 72, bottom 372, click at 222 gives half of max.
        if (max > 0 && mx >= MARGIN + listAreaW() - 5) {
            setScroll(((my - listTop()) / (listBottom() - listTop())) * max);
            return true;
        }
        for (int i = 0; i < rowCount(); i++) {
            LanvoZoScreen.Rect r = buttonRect(i);
            if (r.contains(mx, my)) {
                Install s = rowState(i);
                // Other states swallow the click without action, so clicking a running or finished
                // button does not open the inspector.
                if (s == Install.NONE || s == Install.FAILED || s == Install.ARMED) {
                    click();
                    if (tab == Tab.BROWSE) requestInstall(rowSel(i)); else update(updates.get(i));
                }
                return true;
            }
            // A click elsewhere on a row opens the inspector for it.
            if (Ui.inside(mx, my, MARGIN, rowY(i), listW(), ROW_H)) {
                click();
                openDetail(rowSel(i));
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onDrag(McScreen.Click event, double dx, double dy) {
        int max = maxScroll();
        // Drag zone runs from 6 px inside to 4 px outside the list edge, wider than the click
        // zone.
        if (listVisible() && max > 0 && event.x() >= MARGIN + listAreaW() - 6 && event.x() < MARGIN + listAreaW() + 4) {
            setScroll(((event.y() - listTop()) / (listBottom() - listTop())) * max);
            return true;
        }
        return superDrag(event, dx, dy);
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        // Wheel over the panel scrolls its body 30 px per notch; the height here repeats
        // drawDetail's 46 px header and 32 px for the action.
        if (selected != null && Ui.inside(mx, my, panelX(), listTop(), panelW(), listBottom() - listTop())) {
            int viewH = (listBottom() - listTop()) - 46 - 32;
            detailScroll = Math.max(0, Math.min(detailScroll - scrollY * 30, Math.max(0, detailContent - viewH)));
        } else if (tab == Tab.BROWSE && my >= ROW_B && my < ROW_B + CHIP_H && mx >= chipX0()) {
            chipScroll = Math.max(0, Math.min(chipScroll - scrollY * 40, maxChipScroll()));
        } else if (listVisible()) {
            // One notch moves one row pitch, 37 px.
            setScroll(curScroll() - scrollY * PITCH);
        }
        // Always reports the wheel as handled, whatever was hit.
        return true;
    }

    @Override
    protected boolean onKey(McScreen.Key event) {
        int key = event.key();
        /// Enter runs the search immediately, without waiting for the debounce.
        if ((key == Keys.ENTER || key == Keys.KP_ENTER) && tab == Tab.BROWSE && method_25399() == search) {
            searchAt = 0;
            runSearch();
            return true;
        }
        // Escape first closes an open inspector, then clears a non-empty query, and only after
        // that reaches superKey.
        if (key == Keys.ESCAPE && selected != null) { closeDetail(); return true; }
        if (key == Keys.ESCAPE && tab == Tab.BROWSE && !query.isEmpty()) {
            // Cleared through the field, whose responder is the only writer of query.
            search.method_1852("");
            return true;
        }
        return superKey(event);
    }

    private void click() {
        // Plays the click sound for every handled press.
        field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    @Override
    public void method_25419() { ClientCompat.setScreen(field_22787, parent); }

    // === Test hooks ===

    /// Every clickable point of the last paint: the hot areas, then the visible widgets.
    public List<int[]> testTargets() {
        // Centre points of every hot area, then of each widget whose field_22764 is set.
        List<int[]> out = new ArrayList<>();
        for (Hot h : List.copyOf(hot)) out.add(new int[]{h.rect().x() + h.rect().width() / 2, h.rect().y() + h.rect().height() / 2});
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 w && w.field_22764) {
                out.add(new int[]{w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2});
            }
        }
        return out;
    }

    public int hitCount() { return hits.size(); }
    public boolean isLoading() { return loading; }
    public String error() { return error; }
    public String toastText() { return toast == null ? null : toast.getString(); }
    public String installNotesText() { return String.join(" | ", installNotes.values()); }

    /**
     * Searches at once without the debounce; runSearch reads query, which only the field's
     * responder writes.
     */
    public void setQuery(String text) {
        search.method_1852(text);
        searchAt = 0;
        runSearch();
    }

    /**
     * Bypasses the chips; the name is not checked against categories.
     */
    public void setCategory(String name) {
        category = name;
        runSearch();
    }

    public int categoryCount() { return categories.size(); }

    /// Runs the real install pipeline for a slug of the current list, without the confirmation.
    public boolean installSlug(String slug) {
        // Installs the first hit with a matching slug, skipping requestInstall and its arm window.
        for (ModrinthClient.Hit h : hits) {
            if (h.slug().equals(slug)) { install(Sel.of(h)); return true; }
        }
        return false;
    }

    /// Runs the click of the row button for a slug (arm first, then the install when confirmation is on).
    public boolean clickInstallSlug(String slug) {
        for (ModrinthClient.Hit h : hits) {
            if (h.slug().equals(slug)) { requestInstall(Sel.of(h)); return true; }
        }
        return false;
    }

    /// Install state of a row by slug, as the button would paint it.
    public String installState(String slug) {
        for (ModrinthClient.Hit h : hits) if (h.slug().equals(slug)) return stateOf(Sel.of(h)).name();
        return null;
    }

    public boolean openDetailSlug(String slug) {
        for (ModrinthClient.Hit h : hits) {
            if (h.slug().equals(slug)) { openDetail(Sel.of(h)); return true; }
        }
        return false;
    }

    public boolean detailLoading() { return detailLoading; }
    public String detailError() { return detailError; }

    /// The fields of the open detail view that carry a value.
    public List<String> detailFilled() {
        // Empty until details arrive; otherwise the names of the fields with a value, in fixed
        // order.
        List<String> filled = new ArrayList<>();
        if (selected == null || details == null) return filled;
        ModrinthClient.Project p = details.project();
        for (var f : List.of(
                new FilledField("title", !p.title().isEmpty()),
                new FilledField("author", !selected.author().isEmpty()),
                new FilledField("description", !p.description().isEmpty()),
                new FilledField("body", !p.body().isEmpty()),
                new FilledField("categories", !p.categories().isEmpty()),
                new FilledField("downloads", p.downloads() > 0),
                new FilledField("followers", p.followers() > 0),
                new FilledField("updated", !p.updated().isEmpty()),
                new FilledField("license", !p.license().isEmpty()),
                new FilledField("client", !p.clientSide().isEmpty()),
                new FilledField("version", details.version() != null && !details.version().number().isEmpty()),
                new FilledField("links", !p.links().isEmpty()))) {
            if (f.filled()) filled.add(f.name());
        }
        return filled;
    }

    public void closeDetailForTest() { closeDetail(); }

    /// Lays the screen out for another window size.
    public void resizeForTest(int w, int h) {
        // Relays the new size to layoutFor.
        layoutFor(w, h);
    }

    public void showUpdates() { setTab(Tab.UPDATES); }

    /**
     * Short status text, such as "ok:3" or "error:" followed by the message.
     */
    public String updatesStatus() {
        return switch (updatesState) {
            case IDLE -> "idle";
            case LOADING -> "loading";
            case DONE -> "ok:" + updates.size();
            case ERROR -> "error:" + updatesError;
        };
    }
}
