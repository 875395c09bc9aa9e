/*
 * Runs the mod manager screen. rebuildRows turns the fallback's mod graph and the switch service's
 * per-mod states into immutable Row records, applyFilter narrows them by search text and tab, and
 * every draw pass reads only those lists plus animation maps keyed by mod id. A toggle goes
 * through requestToggle, then an optional server warning or confirmation dialog, then apply, which
 * rebuilds rows and shows a toast whose undo plans the toggle again. Dialogs and the profile card
 * are exclusive modals that swallow input behind them. Header, toast and footer hit rects are
 * recorded while drawing and read back by the click handler.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.client.ClientCompat;
import dev.lanvozo.client.Keys;
import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McScreen;
import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.SwitchMemory;
import dev.lanvozo.core.modrinth.OpenUrl;
import dev.lanvozo.core.profile.ProfileStore;
import dev.lanvozo.fallback.RestartFallback;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

/** The mod manager: search box on the left, categories on the right, every mod in a scrollable list. */
@Environment(EnvType.CLIENT)
public final class LanvoZoScreen extends McScreen {

    /** Community invite opened by the footer button. */
    public static final String DISCORD_INVITE = "https://community.example/invite";

    /** Replaces quitting the game from the pending bar when set. */
    public static volatile Runnable quitOverride;

    /**
     * Only stores the screen to return to; widgets and rows are built in method_25426, which can
     * run more than once for the same instance, so state kept in fields survives it.
     */
    public LanvoZoScreen(class_437 parent) {
        super(class_2561.method_43471("lanvozo.title"));
        this.parent = parent;
    }

    /**
     * Screen that method_25419 hands back to when Done is pressed or the screen is closed.
     */
    private final class_437 parent;

    /**
     * Category filter for the toolbar pills. Its declaration order is also the pill order, and the
     * click handler maps a pill back to a tab by index through Tab.values().
     */
    @Environment(EnvType.CLIENT)
    private enum Tab {
        ALL, ON, OFF, PENDING;

        /**
         * The switch has no default, so every constant needs a case. Every state counts under ALL
         * and under exactly one of ON, OFF or PENDING: LOCKED counts as on and OFF_LIVE as off.
         */
        boolean matches(ModSwitchService.State s) {
            return switch (this) {
                case ALL -> true;
                case ON -> s == ModSwitchService.State.ON || s == ModSwitchService.State.LOCKED;
                case OFF -> s == ModSwitchService.State.OFF || s == ModSwitchService.State.OFF_LIVE;
                case PENDING -> s == ModSwitchService.State.PENDING_OFF
                        || s == ModSwitchService.State.PENDING_ON;
            };
        }
    }

    /**
     * One list entry, fixed when rows are rebuilt. active says whether the switch may be clicked,
     * live whether the planned switch is in LIVE mode, color tints the stripe and status pill, and
     * reasons holds the raw texts that friendly() later translates.
     */
    @Environment(EnvType.CLIENT)
    private record Row(ModInfo mod, ModSwitchService.State state, boolean active, boolean live,
                       class_2561 tooltip, class_2561 subtitle, int color, List<String> reasons) {
    }

    // ============================================================ layout

    /** Header height; the toolbar (search + categories) sits below it. */
    private static final int HEADER = 30;
    /**
     * The toolbar starts 5 px under the 30 px header and is 18 px tall, so CONTENT_TOP works out
     * to 35 + 18 + 6 = 59. Both the list and the details panel begin there.
     */
    private static final int TOOLBAR_Y = HEADER + 5;
    private static final int TOOLBAR_H = 18;
    private static final int CONTENT_TOP = TOOLBAR_Y + TOOLBAR_H + 6;
    private static final int FOOTER = 28;
    private static final int PENDING_BAR = 16;
    /**
     * A toast lives five seconds. drawToast fades it in over the first 150 ms and out over the
     * last 400 ms of this window.
     */
    private static final long TOAST_NANOS = 5_000_000_000L;

    // ============================================================ state

    private String query = "";
    /**
     * Changing the tab resets scroll and reruns applyFilter but never rebuilds rows.
     */
    private Tab tab = Tab.ALL;
    /**
     * When false, rebuildRows leaves out every mod that isLibrary reports. Those mods are then
     * missing from allRows, the tab counts and the header totals, not merely hidden by a tab.
     */
    private boolean showLibraries;
    /**
     * Kept by id rather than index so it survives filtering and rebuilds. applyFilter moves it to
     * the first shown row when it is no longer shown, or to null when nothing is shown.
     */
    private String selectedId;
    /**
     * Pixel offset of the list, brought back into 0..maxScroll() by clampScroll after every
     * change.
     */
    private double scroll;

    /**
     * Every row that passed the library filter, sorted by name. rows is derived from it and must
     * be refreshed through applyFilter whenever it changes.
     */
    private List<Row> allRows = List.of();
    /**
     * Rows shown under the current query and tab. Row indices used by rowY, toggleRect and the
     * click handler refer to this list, not to allRows.
     */
    private List<Row> rows = List.of();
    /**
     * For each tab, the number of rows matching the query, whichever tab is selected, so each pill
     * can show what picking it would list.
     */
    private final Map<Tab, Integer> counts = new EnumMap<>(Tab.class);
    /**
     * Set when the fallback has pending moves or any row waits for a restart. It makes listBottom
     * reserve room for the pending bar and makes drawFooter draw it.
     */
    private boolean pending;

    /** When the screen first opened, for the rows' intro animation. */
    private long openedAt;
    /** Nanotime of the previous frame, for frame-rate independent animations. */
    private long lastFrame;
    /** Per-row toggle position, 0 off .. 1 on, eased toward the real state every frame. */
    private final Map<String, Float> knobs = new HashMap<>();
    /** Per-row hover strength 0..1, eased so cards glide instead of snapping. */
    private final Map<String, Float> hovers = new HashMap<>();
    /**
     * Counts ticks only so that method_25393 can run its state check on every tenth tick.
     */
    private int ticks;
    /** Analysis version the rows were built from. */
    private int analysisSeen;

    /**
     * The open modal, or null. While it is set it owns all input and its buttons live in
     * dialogButtons; method_25426 reads it to restore the dialog after widgets are rebuilt.
     */
    private Dialog dialog;

    /** The connection the server warning was last confirmed for. */
    private static WeakReference<Object> serverWarned = new WeakReference<>(null);
    /** Stands in for a remote server only in tests, where there is no network. */
    private static final Object TEST_SERVER = new Object();
    /** Pretend we are connected to a server. Used only by tests. */
    public static boolean pretendServerForTests;

    /** Test hook: start from a clean slate. */
    public static void forgetServerWarningForTests() {
        serverWarned = new WeakReference<>(null);
    }

    /**
     * Buttons made for the current dialog, in the same order as its actions. They must be removed
     * from the screen before the list is cleared, as showDialog and closeDialog do.
     */
    private final List<StyledButton> dialogButtons = new ArrayList<>();
    /** Whether the profile manager card is open. */
    private boolean profilesOpen;
    private class_342 profileName;
    private StyledButton profileSave;
    private StyledButton profileClose;
    /**
     * Parallel to profileButtons: index i of one matches index i of the other, and
     * rebuildProfileButtons refills both together in store order.
     */
    private final List<ProfileStore.Profile> profileList = new ArrayList<>();
    /**
     * Each entry holds the apply button at index 0 and the delete button at index 1.
     */
    private final List<StyledButton[]> profileButtons = new ArrayList<>();
    private double profileScroll;
    /** Name of the active profile, refreshed with the rows and on every profile change. */
    private String activeProfile;
    /** Hit rects recorded each frame, read by the click handler. */
    private Rect profileChipRect;

    /**
     * Current toast text. null means no toast is shown, and drawToast sets it back to null once
     * the toast is older than TOAST_NANOS.
     */
    private class_2561 toastText;
    private int toastColor;
    /**
     * Runs once when the toast's undo is clicked. null hides the undo control.
     */
    private Runnable toastUndo;
    private long toastAt;
    /**
     * These hit rects are written during drawing and cleared when their control is not drawn, so
     * the click handler only reacts to controls that were visible in the last frame.
     */
    private Rect toastUndoRect;
    private Rect emptyResetRect;
    private Rect quitRect;

    // Layout computed in init.
    private int listX, listW, detailsX, detailsW, searchW;
    /**
     * Error lines from the latest toggle, drop or profile apply, kept for lastErrors().
     */
    private List<String> lastErrors = List.of();
    private ModSwitchService.AddReport lastDrop;

    /** The graph {@link #rows} was built from; a new one means dependencies may have changed. */
    private ModGraph shownGraph;

    // ============================================================ init

    @Override
    protected void method_25426() {
        // Set only once per instance, so running method_25426 again after a resize does not replay
        // the rows' intro animation.
        if (openedAt == 0) {
            openedAt = System.nanoTime();
        }
        // The details panel exists only from 360 px width up. Example at width 400: detailsW =
        // max(140, min(220, 144)) = 144, listW = 400 - 16 - 150 = 234, detailsX = 248 and searchW
        // = max(100, min(170, 112)) = 112.
        boolean details = this.field_22789 >= 360;
        this.detailsW = details ? Math.max(140, Math.min(220, (int) (this.field_22789 * 0.36))) : 0;
        this.listX = 8;
        this.listW = this.field_22789 - 16 - (details ? detailsW + 6 : 0);
        this.detailsX = listX + listW + 6;
        this.searchW = Math.max(100, Math.min(170, (int) (this.field_22789 * 0.28)));

        // The edit box sits 16 px inside the search chrome that drawToolbar paints, which leaves
        // room for the magnifier, and it is vertically centred in the 18 px toolbar.
        this.search = new class_342(field_22793, listX + 16, TOOLBAR_Y + (TOOLBAR_H - 8) / 2, searchW - 20, 10,
                class_2561.method_43471("lanvozo.search"));
        search.method_1858(false);
        search.method_1868(-789001);
        search.method_47404(class_2561.method_43471("lanvozo.search.hint"));
        // Restoring the saved query keeps the filter in place when the widgets are rebuilt.
        search.method_1852(query);
        // Every edit resets scroll to the top and refilters at once. This responder is also how
        // setQuery, Escape and the empty-list reset button change the filter.
        search.method_1863(text -> {
            this.query = text;
            this.scroll = 0;
            applyFilter();
        });
        method_37063(search);

        // Footer buttons line up leftwards from Done.
        Rect done = doneRect();
        // Footer rects are derived right to left. Done comes first; the Modrinth, community and
        // options buttons each sit 6 px left of the previous one and are as wide as their label
        // plus 20.
        this.doneButton = method_37063(new StyledButton(done.x(), done.y(), done.width(), done.height(),
                class_5244.field_24334, b -> method_25419(), StyledButton.Kind.PRIMARY));
        Rect mr = modrinthRect();
        this.modrinthButton = method_37063(new StyledButton(mr.x(), mr.y(), mr.width(), mr.height(),
                class_2561.method_43471("lanvozo.modrinth.open"),
                b -> ClientCompat.setScreen(field_22787, new ModrinthScreen(this)), StyledButton.Kind.NEUTRAL));
        Rect dr = discordRect();
        this.discordButton = method_37063(new StyledButton(dr.x(), dr.y(), dr.width(), dr.height(),
                class_2561.method_43471("lanvozo.discord"),
                b -> OpenUrl.open(DISCORD_INVITE),
                StyledButton.Kind.NEUTRAL));
        Rect or = optionsRect();
        this.optionsButton = method_37063(new StyledButton(or.x(), or.y(), or.width(), or.height(),
                class_2561.method_43471("lanvozo.options.open"),
                b -> ClientCompat.setScreen(field_22787, new OptionsScreen(this)), StyledButton.Kind.NEUTRAL));

        // Placed at 0,0 with a throwaway width because drawDetails moves, sizes and relabels it
        // every frame from actionRect and the selected row's state.
        this.actionButton = method_37063(new StyledButton(0, 0, 10, 18,
                class_2561.method_43473(), b -> {
            Row r = selectedRow();
            if (r != null && r.active) {
                requestToggle(r.mod.id());
            }
        }, StyledButton.Kind.NEUTRAL));
        // Visible only when the layout has a details panel to hold it.
        actionButton.field_22764 = detailsW > 0;
        this.settingsButton = method_37063(new StyledButton(0, 0, 10, 16,
                class_2561.method_43471("lanvozo.settings"), b -> {
            Row r = selectedRow();
            if (r != null) openSettings(r);
        }, StyledButton.Kind.NEUTRAL));
        // Starts hidden; drawDetails shows it only for a selected row that offers settings.
        settingsButton.field_22764 = false;
        method_48265(search);
        // Any analysis that finishes after the version is read bumps it past analysisSeen, and the
        // next tenth tick rebuilds the rows with the new results.
        LanvoZo.service().checkAllInBackground();
        this.analysisSeen = LiveSwitcher.analysisVersion();
        rebuildRows();

        // A rebuild of the widgets brings back whatever modal was open.
        if (dialog != null) {
            showDialog(dialog);
        } else if (profilesOpen) {
            openProfiles();
        }
    }

    /**
     * Integer rectangle used for layout and hit tests, also handed to callers outside this class.
     * centerX and centerY round down through integer division.
     */
    @Environment(EnvType.CLIENT)
    public record Rect(int x, int y, int width, int height) {
        public int centerX() { return x + width / 2; }
        public int centerY() { return y + height / 2; }
        /**
         * Delegates the bounds test to Ui.inside, passing the mouse's double coordinates.
         */
        boolean contains(double mx, double my) {
            return Ui.inside(mx, my, x, y, width, height);
        }
    }

    /** Enables, disables or undoes the selected mod from the details panel. */
    private StyledButton actionButton;

    /** Opens the selected mod's own settings. */
    private StyledButton settingsButton;

    /** Sits next to Done and opens the LanvoZo options. */
    private StyledButton optionsButton;

    /** Sits next to Done and opens the Modrinth search. */
    private StyledButton modrinthButton;

    /** Sits next to Done and opens the community invite. */
    private StyledButton discordButton;

    private class_342 search;
    private StyledButton doneButton;

    /**
     * Full rebuild that also rescans the graph. User actions use this one, while the tick path
     * passes false.
     */
    private void rebuildRows() {
        rebuildRows(true);
    }

    /**
     * Rebuilds allRows from the graph and current states, then refreshes the pending flag, the
     * active profile name and the filtered rows. Rows are immutable, so any state change only
     * shows up after passing through here.
     */
    private void rebuildRows(boolean rescan) {
        RestartFallback fallback = LanvoZo.fallback();
        ModSwitchService service = LanvoZo.service();
        // Only an explicit rescan refreshes the graph; ticks reuse the last one.
        ModGraph graph = rescan ? fallback.refresh() : fallback.graph();
        // Remembered so method_25393 can tell, by identity, when the fallback has swapped in a
        // different graph.
        this.shownGraph = graph;
        SwitchPlanner planner = fallback.planner();
        // Sorted by name only, so the order never depends on live state.
        List<ModInfo> mods = new ArrayList<>(graph.all());
        // Names are lowercased with Locale.ROOT so the order does not depend on the player's
        // locale.
        mods.sort(Comparator.comparing(m -> m.name().toLowerCase(Locale.ROOT)));
        List<Row> result = new ArrayList<>();
        for (ModInfo mod : mods) {
            // Libraries are dropped before a row is built, so while hidden they never reach counts
            // or stats.
            if (!showLibraries && isLibrary(mod)) continue;
            result.add(row(mod, service.state(mod.id()), planner, service, graph));
        }
        this.allRows = result;
        // Pending moves held by the fallback set the flag even when no row is in a pending state.
        this.pending = fallback.hasPendingMoves()
                || result.stream().anyMatch(r -> r.state == ModSwitchService.State.PENDING_OFF
                || r.state == ModSwitchService.State.PENDING_ON);
        this.activeProfile = LanvoZo.profiles().active().orElse(null);
        applyFilter();
    }

    /**
     * Narrows allRows to rows, recounts each tab, fixes the selection and clamps the scroll. It
     * must run after anything that changes query, tab or allRows.
     */
    private void applyFilter() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Tab t : Tab.values()) counts.put(t, 0);
        List<Row> shown = new ArrayList<>();
        for (Row r : allRows) {
            // A blank or whitespace-only query matches everything. Otherwise the trimmed,
            // lowercased query must occur in the id or the name; for example " Map " becomes "map"
            // and matches the name "World Map Plus".
            boolean matches = q.isEmpty() || r.mod.id().toLowerCase(Locale.ROOT).contains(q)
                    || r.mod.name().toLowerCase(Locale.ROOT).contains(q);
            if (!matches) continue;
            // Counting happens after the query filter but before the tab filter, so each row adds
            // one to ALL and one to the single other tab its state belongs to.
            for (Tab t : Tab.values()) if (t.matches(r.state)) counts.merge(t, 1, Integer::sum);
            if (tab.matches(r.state)) shown.add(r);
        }
        this.rows = shown;
        // A selection that the filter hid moves to the first visible row, so the details panel
        // never shows a mod that is missing from the list.
        if (rows.stream().noneMatch(r -> r.mod.id().equals(selectedId))) {
            selectedId = rows.isEmpty() ? null : rows.get(0).mod.id();
        }
        clampScroll();
    }

    /**
     * Derives how a row looks from its state: whether the switch is clickable, whether the switch
     * would be live, the tooltip and subtitle keys, the stripe colour and the reasons. It only
     * reads the planner, service and graph.
     */
    private Row row(ModInfo mod, ModSwitchService.State state, SwitchPlanner planner,
                    ModSwitchService service, ModGraph graph) {
        // Movability is decided for the root of the mod's group.
        boolean movable = graph.get(graph.rootOf(mod.id())).isMovable();
        boolean active;
        boolean live = false;
        class_2561 tooltip;
        String sub;
        int color;
        List<String> reasons = List.of();
        switch (state) {
            case LOCKED -> {
                active = false;
                // A null lock reason falls back to the "protected" key. Otherwise the enum
                // constant's name, lowercased, picks the translation.
                SwitchPlanner.LockReason reason = planner.lockReason(mod.id());
                tooltip = class_2561.method_43471("lanvozo.locked."
                        + (reason == null ? "protected" : reason.name().toLowerCase(Locale.ROOT)));
                sub = "locked";
                color = -7301213;
            }
            case ON -> {
                Optional<List<String>> known = service.cachedLiveReasons(mod.id());
                reasons = known.orElse(List.of());
                // Live only when the analysis has finished and found nothing against it. An empty
                // Optional means the analysis is still running.
                live = known.isPresent() && reasons.isEmpty();
                // A mod whose analysis is still running is shown as switchable rather than refused.
                active = live || movable || known.isEmpty();
                color = -13315175;
                // In a world, a mod that touches networking can only be switched live from the main menu.
                if (live && inWorld() && LiveSwitcher.touchesNetwork(graph.rootOf(mod.id()))) {
                    // This demotion happens after active was computed, so a networking mod in a
                    // world keeps a clickable switch; only its tooltip and subtitle change.
                    live = false;
                    reasons = List.of("changes the connection to the server, switch it live in the main menu");
                }
                // Branch order matters. A running analysis wins, then the exact menu-only reason
                // set above, then live, then restart for movable mods; anything left cannot be
                // switched.
                if (known.isEmpty()) {
                    tooltip = class_2561.method_43471("lanvozo.tooltip.checking");
                    sub = "on_checking";
                } else if (!live && reasons.equals(List.of(
                        "changes the connection to the server, switch it live in the main menu"))) {
                    tooltip = class_2561.method_43471("lanvozo.tooltip.menu_only");
                    sub = "on_menu";
                } else if (live) {
                    tooltip = class_2561.method_43471("lanvozo.tooltip.live_off");
                    sub = "on_live";
                } else if (movable) {
                    tooltip = class_2561.method_43469("lanvozo.tooltip.restart", friendlyLines(reasons));
                    sub = "on_restart";
                } else {
                    tooltip = class_2561.method_43469("lanvozo.tooltip.cannot", friendlyLines(reasons));
                    sub = "on_cannot";
                }
            }
            // OFF_LIVE rows are always clickable. The planned toggle's mode and reasons decide the
            // wording.
            case OFF_LIVE -> {
                ModSwitchService.Toggle toggle = service.peekToggle(mod.id());
                live = toggle.mode() == ModSwitchService.Mode.LIVE;
                reasons = toggle.liveReasons();
                active = true;
                color = -6051148;
                if (live) {
                    tooltip = class_2561.method_43471("lanvozo.tooltip.live_on");
                    sub = "off_live";
                } else if (reasons.stream().allMatch(r -> r.endsWith(
                        "changes the connection to the server, switch it live in the main menu"))) {
                    // Reasons that all end with the network sentence lead to the menu-only text.
                    // An empty reason list also passes allMatch, so a non-live toggle with no
                    // reasons lands here too.
                    tooltip = class_2561.method_43471("lanvozo.tooltip.menu_only");
                    sub = "off_menu";
                } else {
                    tooltip = class_2561.method_43469("lanvozo.tooltip.restart_on",
                            friendlyLines(reasons));
                    sub = "off_restart_on";
                }
            }
            // Plain OFF rows are clickable when the toggle would be live or when the group root is
            // movable.
            case OFF -> {
                ModSwitchService.Toggle toggle = service.peekToggle(mod.id());
                live = toggle.mode() == ModSwitchService.Mode.LIVE;
                reasons = toggle.liveReasons();
                active = live || movable;
                tooltip = live ? class_2561.method_43471("lanvozo.tooltip.load_live")
                        : class_2561.method_43469("lanvozo.tooltip.restart_on", friendlyLines(reasons));
                sub = live ? "off_load" : "off_restart";
                color = -6051148;
            }
            // Only the two pending states reach this branch, since every other state has its own
            // case. The switch stays clickable only when the group can be moved.
            default -> {
                active = movable;
                tooltip = class_2561.method_43471("lanvozo.tooltip.restart_only");
                sub = state == ModSwitchService.State.PENDING_OFF ? "pending_off" : "pending_on";
                color = -278748;
            }
        }
        // The reasons are copied into the row, so later changes to the list passed in do not alter
        // a built row.
        return new Row(mod, state, active, live, tooltip,
                class_2561.method_43471("lanvozo.sub." + sub), color, List.copyOf(reasons));
    }

    /** Whether a player is currently in a world. */
    private boolean inWorld() {
        // True when method_1562 is non-null. It gates the networking demotion in row().
        return field_22787 != null && field_22787.method_1562() != null;
    }

    /** Short, plain sentences for known reasons; unknown ones pass through unchanged. */
    private String friendly(String reason) {
        // Turns a raw reason into a short translated sentence and keeps a leading "modid: " as the
        // mod's display name. Example: "abc: uses mixins", with abc in the graph, becomes abc's
        // display name, then ": ", then the lanvozo.reason.new_mixins text.
        String prefix = "";
        int colon = reason.indexOf(": ");
        // colon > 0 needs at least one character before ": ". The prefix is split off only when it
        // names a mod in the current graph; any other text containing ": " is matched as a whole.
        if (colon > 0 && LanvoZo.fallback().graph().contains(reason.substring(0, colon))) {
            prefix = displayName(reason.substring(0, colon)) + ": ";
            reason = reason.substring(colon + 2);
        }
        // The first test that matches wins. When none matches, key stays null and the reason
        // passes through as written.
        String key = null;
        if (reason.contains("objects are made (objects made while the mod is off")) {
            key = "constructor";
        } else if (reason.startsWith("adds game content")) {
            key = "content";
        } else if (reason.contains("@Overwrite")) {
            key = "overwrite";
        } else if (reason.contains("also changed by mod ")) {
            // Captures the shortest run of non-space characters after "also changed by mod " that
            // ends at a comma, so "also changed by mod xyz, ..." yields xyz, which is then shown
            // by its display name.
            Matcher other = Pattern.compile("also changed by mod (\\S+?),").matcher(reason);
            if (other.find()) {
                return prefix + class_2561.method_43469("lanvozo.reason.shared",
                        displayName(other.group(1))).getString();
            }
            // Without a comma-terminated id, the reason falls back to the generic mixin text.
            key = "mixin";
        } else if (reason.contains("unsupported injector") || reason.startsWith("mixin:")) {
            key = "mixin";
        } else if (reason.equals("changes the connection to the server, switch it live in the main menu")) {
            key = "network";
        } else if (reason.equals("agent not loaded")) {
            key = "agent";
        } else if (reason.equals("uses mixins")) {
            key = "new_mixins";
        } else if (reason.equals("uses an access widener")) {
            key = "access_widener";
        } else if (reason.equals("contains nested jars")) {
            key = "nested";
        } else if (reason.startsWith("switching it live made the game fail")) {
            key = "broke";
        } else if (reason.startsWith("could not be checked")) {
            key = "unchecked";
        }
        return prefix + (key == null ? reason : class_2561.method_43471("lanvozo.reason." + key).getString());
    }

    /**
     * Translation happens before deduplication, so different raw reasons that map to the same
     * sentence appear once, in the order they first occur.
     */
    private List<String> friendlyList(List<String> reasons) {
        List<String> out = new ArrayList<>();
        for (String r : reasons) {
            String f = friendly(r);
            if (!out.contains(f)) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Tooltips get at most four translated reasons, one per line.
     */
    private String friendlyLines(List<String> reasons) {
        var list = friendlyList(reasons);
        return String.join("\n", list.subList(0, Math.min(4, list.size())));
    }

    /**
     * The one-line confirmation notice gets at most three translated reasons joined by "; ".
     */
    private String friendlyJoined(List<String> reasons) {
        var list = friendlyList(reasons);
        return String.join("; ", list.subList(0, Math.min(3, list.size())));
    }

    /**
     * Mods flagged as libraries and mods from NESTED or BUILTIN sources are treated alike: all are
     * hidden unless the libraries control is checked.
     */
    private static boolean isLibrary(ModInfo mod) {
        return mod.library() || mod.source() == ModInfo.Source.NESTED
                || mod.source() == ModInfo.Source.BUILTIN;
    }

    // ============================================================ ticking

    @Override
    public void method_25393() {
        // Returns early on nine of every ten ticks. On the tenth it makes the cheap version and
        // identity checks first, then compares each row's stored state with the service.
        super.method_25393();
        if (++ticks % 10 != 0) return;
        // Every ten ticks: rebuild when the analysis or the graph moved on, or when any mod's
        // state changed under us.
        int version = LiveSwitcher.analysisVersion();
        // The graph is compared by reference, so any replacement graph triggers a rebuild even
        // when its contents are unchanged. The rebuild passes false to reuse the fallback's
        // current graph rather than rescanning.
        if (version != analysisSeen || LanvoZo.fallback().graph() != shownGraph) {
            this.analysisSeen = version;
            rebuildRows(false);
            return;
        }
        ModSwitchService service = LanvoZo.service();
        // The first mismatching row is enough, because rebuildRows refreshes every row at once.
        for (Row r : allRows) {
            if (service.state(r.mod.id()) != r.state) {
                rebuildRows(false);
                return;
            }
        }
    }

    // ============================================================ actions

    /** Toggle a mod: preview, confirm, then apply. */
    public void requestToggle(String modId) {
        // The returned Toggle carries the plan, mode, problems and live reasons that every branch
        // below uses. Nothing is applied until apply runs.
        ModSwitchService.Toggle toggle = LanvoZo.service().planToggle(modId);
        SwitchPlanner.Plan plan = toggle.plan();

        // Problems and live reasons together become the error dialog's lines and are also kept in
        // lastErrors.
        if (!toggle.ok()) {
            List<String> lines = new ArrayList<>(toggle.problems());
            lines.addAll(toggle.liveReasons());
            this.lastErrors = lines;
            showError(lines);
            return;
        }

        // Checked before any confirmation. Confirming the warning calls this method again, and the
        // repeat call then skips the warning.
        if (needsServerWarning(toggle)) {
            showServerWarning(modId, plan);
            return;
        }

        // The restart notice is added only when AgentBridge.canRedefine() is true but this toggle
        // still runs in RESTART mode with stated reasons.
        boolean needsRestartNotice = toggle.mode() == ModSwitchService.Mode.RESTART
                && !toggle.liveReasons().isEmpty() && AgentBridge.canRedefine();
        if (plan.extra().isEmpty()) {
            // Nothing else comes along: there is no choice to make, so confirming would add a
            // click instead of preventing a mistake.
            apply(toggle, modId);
            return;
        }

        // Disabling picks the disable wording and a DANGER confirm button; enabling uses PRIMARY.
        boolean disable = plan.action() == SwitchPlanner.Action.DISABLE;
        List<class_2561> lines = new ArrayList<>();
        if (!plan.extra().isEmpty()) {
            lines.add(class_2561.method_43469(disable ? "lanvozo.confirm.disable" : "lanvozo.confirm.enable",
                    displayName(modId), names(plan.extra())));
        }
        if (needsRestartNotice) {
            lines.add(class_2561.method_43469("lanvozo.confirm.restart", friendlyJoined(toggle.liveReasons())));
        }

        // The dialog lists every unit the plan touches as chips. The accent depends on whether the
        // restart notice was added, and the confirm label receives the unit count.
        showDialog(new Dialog(class_2561.method_43471("lanvozo.confirm.title"), lines,
                List.copyOf(plan.units()), needsRestartNotice ? -278748 : -12719200,
                List.of(
                        new DialogAction(class_5244.field_24335, StyledButton.Kind.NEUTRAL, this::closeDialog),
                        new DialogAction(
                                class_2561.method_43469("lanvozo.confirm.yes", plan.units().size()),
                                disable ? StyledButton.Kind.DANGER : StyledButton.Kind.PRIMARY,
                                () -> {
                                    closeDialog();
                                    apply(toggle, modId);
                                }))));
    }

    /** Warns only before a live enable on a remote server, once per connection, unless turned off in the config. */
    private static boolean needsServerWarning(ModSwitchService.Toggle toggle) {
        // Only live enables can prompt. Disables, restart-mode toggles and a config with
        // serverWarning off go straight through.
        if (!LanvoZo.config().serverWarning
                || toggle.plan().action() != SwitchPlanner.Action.ENABLE
                || toggle.mode() != ModSwitchService.Mode.LIVE) {
            return false;
        }
        // A warning is due when there is a server key and it is not the key last confirmed. The
        // comparison is by identity, through the weak reference.
        Object key = serverKey();
        return key != null && serverWarned.get() != key;
    }

    /**
     * Key for the current connection: the method_1562 object itself, or null when it is absent or
     * method_1496 is true. A null key suppresses the warning.
     */
    private static Object serverKey() {
        if (pretendServerForTests) return TEST_SERVER;
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() == null || mc.method_1496()) return null;
        return mc.method_1562();
    }

    /**
     * Shows the mod's units. On confirmation it records the connection before retrying the toggle.
     */
    private void showServerWarning(String modId, SwitchPlanner.Plan plan) {
        showDialog(new Dialog(class_2561.method_43471("lanvozo.server.title"),
                List.of(class_2561.method_43469("lanvozo.server.text", displayName(modId))),
                List.copyOf(plan.units()), -278748,
                List.of(
                        new DialogAction(class_5244.field_24335, StyledButton.Kind.NEUTRAL, this::closeDialog),
                        new DialogAction(class_2561.method_43471("lanvozo.server.yes"),
                                StyledButton.Kind.PRIMARY, () -> {
                            closeDialog();
                            // Remembered per connection: the next toggle does not ask again.
                            serverWarned = new WeakReference<>(serverKey());
                            // serverWarned now holds this key, so needsServerWarning returns false
                            // and the retry moves on to confirmation or apply.
                            requestToggle(modId);
                        }))));
    }

    /**
     * Applies a confirmed toggle, refreshes rows with a rescan, then shows either the errors or a
     * toast whose undo asks to toggle the same mod again.
     */
    private void apply(ModSwitchService.Toggle toggle, String modId) {
        List<String> notes = new ArrayList<>();
        // The errors returned by the service decide which path follows; they are also stored for
        // lastErrors().
        List<String> errors = LanvoZo.service().apply(toggle, notes);
        this.lastErrors = errors;
        // Rows are rebuilt before the error check, so whatever the service did change is shown
        // even when it reports failures.
        rebuildRows();
        if (!errors.isEmpty()) {
            showError(errors);
            return;
        }
        boolean off = toggle.plan().action() == SwitchPlanner.Action.DISABLE;
        boolean live = toggle.mode() == ModSwitchService.Mode.LIVE;
        class_2561 text = class_2561.method_43469(off ? "lanvozo.toast.off" : "lanvozo.toast.on",
                displayName(modId));
        // Example: a plan with three units names the mod and adds a "more" part with 2.
        int more = toggle.plan().units().size() - 1;
        if (more > 0) {
            text = text.method_27661().method_10852(class_2561.method_43469("lanvozo.toast.more", more));
        }
        text = text.method_27661().method_27693(" · ").method_10852(class_2561.method_43471(
                live ? "lanvozo.toast.live" : "lanvozo.toast.restart"));
        // takeHint is consulted only for live toggles. When it returns true, the toast gets the
        // memory note and the accent otherwise used for restart toasts.
        if (live && SwitchMemory.takeHint()) {
            text = text.method_27661().method_27693(" · ")
                    .method_10852(class_2561.method_43471("lanvozo.toast.memory"));
            showToast(text, -278748, () -> requestToggle(modId));
            return;
        }
        // The undo is a fresh requestToggle, so it plans from the new state and may itself ask for
        // confirmation or need a restart.
        showToast(text, live ? -7691009 : -278748, () -> requestToggle(modId));
    }

    /**
     * Raw strings become literal text lines in an error dialog that has no mod chips and a single
     * button.
     */
    private void showError(List<String> lines) {
        List<class_2561> text = new ArrayList<>();
        for (String line : lines) text.add(class_2561.method_43470(line));
        showDialog(new Dialog(class_2561.method_43471("lanvozo.cannot.title"), text, List.of(), -495247,
                List.of(new DialogAction(class_5244.field_44914, StyledButton.Kind.PRIMARY, this::closeDialog))));
    }

    /**
     * Replaces any toast still showing, including its undo; the new timestamp restarts the fade.
     */
    private void showToast(class_2561 text, int color, Runnable undo) {
        this.toastText = text;
        this.toastColor = color;
        this.toastUndo = undo;
        this.toastAt = System.nanoTime();
    }

    /**
     * Falls back to the raw id when the current graph does not know it.
     */
    private String displayName(String id) {
        ModInfo mod = LanvoZo.fallback().graph().get(id);
        return mod == null ? id : mod.name();
    }

    /**
     * Display names in list order, comma-separated, for the confirmation text.
     */
    private String names(List<String> ids) {
        List<String> names = new ArrayList<>();
        for (String id : ids) names.add(displayName(id));
        return String.join(", ", names);
    }

    // ============================================================ drag & drop

    @Override
    public void method_29638(List<Path> files) {
        // The report decides everything shown. Rows are rescanned, the first added mod becomes the
        // selection, and the dialog lists one line per added mod, per pending restart and per
        // error.
        ModSwitchService.AddReport report = LanvoZo.service().dropFiles(files);
        this.lastDrop = report;
        this.lastErrors = report.errors();
        rebuildRows();
        if (!report.added().isEmpty()) {
            // Set after rebuildRows has already filtered, so if the current query or tab hides the
            // new mod, selectedRow returns null for it.
            selectedId = report.added().get(0);
        }
        List<class_2561> lines = new ArrayList<>();
        for (String id : report.added()) {
            lines.add(class_2561.method_43470("✔ ")
                    .method_10852(class_2561.method_43469("lanvozo.drop.added", displayName(id)))
                    .method_54663(-13315175));
        }
        for (String r : report.restart()) {
            lines.add(class_2561.method_43470("⟳ ")
                    .method_10852(class_2561.method_43469("lanvozo.drop.restart", r))
                    .method_54663(-278748));
        }
        for (String e : report.errors()) {
            lines.add(class_2561.method_43470("✖ ")
                    .method_10852(class_2561.method_43469("lanvozo.drop.failed", e))
                    .method_54663(-495247));
        }
        // A report with nothing added, nothing waiting for a restart and no errors shows no
        // dialog.
        if (lines.isEmpty()) return;
        // The accent follows the most serious outcome: any error first, then any restart,
        // otherwise success.
        int accent = !report.errors().isEmpty() ? -495247
                : !report.restart().isEmpty() ? -278748 : -7691009;
        showDialog(new Dialog(class_2561.method_43471("lanvozo.drop.title"), lines,
                List.copyOf(report.added()), accent,
                List.of(new DialogAction(class_5244.field_44914, StyledButton.Kind.PRIMARY, this::closeDialog))));
    }

    // ============================================================ dialogs

    public void method_25419() {
        // Done is bound here as well, so both routes return to the parent through ClientCompat.
        ClientCompat.setScreen(field_22787, parent);
    }

    /**
     * Opens d as the only modal, replacing any earlier dialog and closing the profile card.
     * Buttons are rebuilt from d's actions every time, which is also how method_25426 restores a
     * dialog after the widgets are recreated.
     */
    private void showDialog(Dialog d) {
        // Only one modal at a time.
        if (profilesOpen) closeProfiles();
        for (StyledButton b : dialogButtons) method_37066(b);
        dialogButtons.clear();
        this.dialog = d;

        int[] box = dialogBox(d);
        // Laid out right to left, so the last action sits rightmost.
        int bx = box[0] + box[2] - 12;
        // The button row is 20 px tall and sits 12 px above the box's bottom edge.
        int by = box[1] + box[3] - 12 - 20;
        List<DialogAction> actions = d.actions();
        // Walking backwards while inserting at index 0 keeps dialogButtons in action order. With
        // Cancel and Yes, Yes is placed first at the right edge and Cancel 6 px to its left.
        for (int i = actions.size() - 1; i >= 0; i--) {
            DialogAction a = actions.get(i);
            // Each button is its label width plus 20, but never narrower than 64 px.
            int w = Math.max(64, field_22793.method_27525(a.label()) + 20);
            bx -= w;
            StyledButton b = new StyledButton(bx, by, w, 20, a.label(),
                    btn -> a.run().run(), a.kind());
            dialogButtons.add(0, method_37063(b));
            bx -= 6;
        }
        // Widgets behind the modal are deactivated. drawDetails re-derives the action button's
        // state on every frame.
        search.field_22763 = false;
        doneButton.field_22763 = false;
        actionButton.field_22763 = false;
        // Focus goes to the last action, which is the rightmost button.
        method_25395(dialogButtons.get(dialogButtons.size() - 1));
    }

    /**
     * Removes the dialog's buttons and reactivates search and Done. The action button comes back
     * on the next frame through drawDetails, which also checks dialog == null.
     */
    private void closeDialog() {
        for (StyledButton b : dialogButtons) method_37066(b);
        dialogButtons.clear();
        this.dialog = null;
        search.field_22763 = true;
        doneButton.field_22763 = true;
        method_25395(search);
    }

    /** The blocking message box: rounded card centred on the screen. */
    private int[] dialogBox(Dialog d) {
        // drawDialog, showDialog and chips placement all call this, so the sizes always agree.
        // Height is 30 for the title, each line's wrapped rows at 10 px plus 3, chips plus 6, and
        // 42 for buttons, capped at screen height minus 20.
        int w = Math.min(300, this.field_22789 - 40);
        int inner = w - 24;
        int h = 30;
        for (class_2561 line : d.lines()) h += field_22793.method_1728(line, inner).size() * 10 + 3;
        // Passing a null Gfx makes chips measure without drawing.
        if (!d.mods().isEmpty()) h += 6 + chips(null, d.mods(), 0, 0, inner);
        h += 42; // buttons
        h = Math.min(h, this.field_22790 - 20);
        return new int[]{(this.field_22789 - w) / 2, (this.field_22790 - h) / 2, w, h};
    }

    /** Draw mod ids as chips with icons, wrapping; returns the height used. Measures only when g is null. */
    private int chips(Gfx g, List<String> ids, int x, int y, int w) {
        // Each chip is its label width plus 22, capped at w. A chip that would overflow starts a
        // new 17 px line unless it is already first on its line.
        int cx = x;
        int cy = y;
        int line = 0;
        for (int i = 0; i < ids.size(); i++) {
            String name = displayName(ids.get(i));
            int cw = Math.min(w, field_22793.method_1727(name) + 22);
            if (cx + cw > x + w && cx > x) {
                line++;
                cx = x;
                cy += 17;
            }
            // Stops when a fourth line would start. 48 equals three full lines (3 * 17 - 3), so
            // nothing past the third line is drawn or measured.
            if (line == 3) {
                return 48;
            }
            if (g != null) {
                Ui.round(g, cx, cy, cw, 14, 889192447);
                ModInfo mod = LanvoZo.fallback().graph().get(ids.get(i));
                if (mod != null) drawIcon(g, mod, cx + 2, cy + 2, 10);
                g.text(field_22793, field_22793.method_27523(name, cw - 20), cx + 16, cy + 3, -789001, false);
            }
            cx += cw + 4;
        }
        // Example: chips that fit on two lines give 2 * 17 - 3 = 31 px, which dialogBox adds to
        // the card height.
        return (line + 1) * 17 - 3;
    }

    /**
     * Dims the whole screen, then draws the shadow, card, outline and accent bar, then the title,
     * wrapped lines and chips clipped above the buttons, and the buttons last.
     */
    private void drawDialog(Gfx g, int mx, int my, float partialTick) {
        g.fill(0, 0, this.field_22789, this.field_22790, -1207630329);
        int[] box = dialogBox(dialog);
        int x = box[0], y = box[1], w = box[2], h = box[3];
        Ui.round(g, x, y + 2, w, h, 1610612736);
        Ui.round(g, x, y, w, h, -15065822);
        Ui.roundOutline(g, x, y, w, h, 520093695);
        g.fill(x + 2, y, x + w - 2, y + 2, dialog.accent());

        int ty = y + 12;
        Ui.capsule(g, x + 12, ty + 1, 6, 6, dialog.accent());
        g.text(field_22793, dialog.title().method_27661().method_27694(s -> s.method_10982(true)), x + 22, ty,
                -789001, false);
        ty += 18;

        // Lines and chips that do not fit the capped height are cut off by the scissor instead of
        // running into the buttons.
        int limit = y + h - 12 - 20 - 8; // keep a 8px gap above buttons
        g.scissor(x, y, x + w, limit);
        for (class_2561 line : dialog.lines()) {
            for (class_5481 part : field_22793.method_1728(line, w - 24)) {
                g.text(field_22793, part, x + 12, ty, -6051148, false);
                ty += 10;
            }
            ty += 3;
        }
        // Chips start 3 px below the last line's own 3 px gap, which matches the 6 px dialogBox
        // added when measuring.
        if (!dialog.mods().isEmpty()) chips(g, dialog.mods(), x + 12, ty + 3, w - 24);
        g.endScissor();
        for (StyledButton b : dialogButtons) g.widget(b, mx, my, partialTick);
    }

    // -------------------------------------------------------- profiles

    /** Opens the profile manager card; same modal rules as the confirmation dialogs. */
    public void openProfiles() {
        // Closes any dialog first, then deactivates the screen's widgets and adds a fresh name
        // field, save button and close button; closeProfiles removes them again.
        if (dialog != null) closeDialog();
        this.profilesOpen = true;
        this.profileScroll = 0;
        search.field_22763 = false;
        doneButton.field_22763 = false;
        actionButton.field_22763 = false;

        int[] box = profilesBox();
        // Placed inside the 18 px frame that drawProfiles paints 44 px above the card's bottom, 4
        // px in from its left, leaving 90 px on the right for the save button.
        this.profileName = new class_342(field_22793, box[0] + 16, box[1] + box[3] - 10 - 29,
                box[2] - 32 - 90, 10, class_2561.method_43471("lanvozo.profiles.name_hint"));
        profileName.method_1858(false);
        profileName.method_1868(-789001);
        // Names are capped at 32 characters as they are typed.
        profileName.method_1880(ProfileStore.MAX_NAME);
        profileName.method_47404(class_2561.method_43471("lanvozo.profiles.name_hint"));
        // The button's label and enabled state follow the text as it is typed.
        profileName.method_1863(text -> updateSaveLabel());
        method_37063(profileName);
        this.profileSave = method_37063(new StyledButton(box[0] + box[2] - 12 - 84,
                box[1] + box[3] - 44, 84, 18, class_2561.method_43471("lanvozo.profiles.save"),
                b -> saveProfile(), StyledButton.Kind.PRIMARY));
        this.profileClose = method_37063(new StyledButton(box[0] + box[2] - 12 - 16,
                box[1] + 10, 16, 16, class_2561.method_43470("×"), b -> closeProfiles(), StyledButton.Kind.NEUTRAL));
        // Profile rows are built before updateSaveLabel, and profileSave already exists by then,
        // so the label is correct on the first frame.
        rebuildProfileButtons();
        updateSaveLabel();
        method_25395(profileName);
    }

    /**
     * Removes every profile widget and reactivates search and Done. The profile scroll is reset
     * only when the card opens again.
     */
    private void closeProfiles() {
        this.profilesOpen = false;
        method_37066(profileName);
        method_37066(profileSave);
        method_37066(profileClose);
        for (StyledButton[] pair : profileButtons) {
            method_37066(pair[0]);
            method_37066(pair[1]);
        }
        profileButtons.clear();
        search.field_22763 = true;
        doneButton.field_22763 = true;
        method_25395(search);
    }

    /**
     * Refills both parallel lists from the store. Buttons are created at 0,0 because drawProfiles
     * places each one on every frame.
     */
    private void rebuildProfileButtons() {
        for (StyledButton[] pair : profileButtons) {
            method_37066(pair[0]);
            method_37066(pair[1]);
        }
        profileButtons.clear();
        profileList.clear();
        profileList.addAll(LanvoZo.profiles().store().list());
        for (ProfileStore.Profile p : profileList) {
            String name = p.name();
            boolean active = name.equals(activeProfile);
            // The active profile's apply button shows the badge label instead.
            StyledButton apply = method_37063(new StyledButton(0, 0, 70, 18,
                    class_2561.method_43471(active ? "lanvozo.profiles.badge" : "lanvozo.profiles.apply"),
                    b -> applyProfile(name), StyledButton.Kind.PRIMARY));
            // Applying the profile you are already on is a no-op; the button says so instead of
            // silently doing nothing.
            apply.field_22763 = !active;
            StyledButton delete = method_37063(new StyledButton(0, 0, 18, 18, class_2561.method_43470("×"),
                    b -> deleteProfile(name), StyledButton.Kind.DANGER));
            profileButtons.add(new StyledButton[] {apply, delete});
        }
    }

    /** Saving with an existing name overwrites, and the button has to say that. */
    private void updateSaveLabel() {
        if (profileSave == null) return; // the field can report before the save button exists
        String name = profileName.method_1882();
        // The overwrite wording is chosen from the trimmed name, while enabling depends on
        // ProfileStore.cleanName accepting the raw text.
        boolean exists = LanvoZo.profiles().store().get(name.trim()).isPresent();
        profileSave.method_25355(class_2561.method_43471(exists
                ? "lanvozo.profiles.overwrite" : "lanvozo.profiles.save"));
        profileSave.field_22763 = ProfileStore.cleanName(name).isPresent();
    }

    /**
     * saveCurrent receives the raw field text. An empty result leaves the field and labels
     * untouched.
     */
    private void saveProfile() {
        Optional<ProfileStore.Profile> saved =
                LanvoZo.profiles().saveCurrent(profileName.method_1882());
        if (saved.isEmpty()) return;
        profileName.method_1852("");
        // Re-read after saving so the header chip and the badges follow whatever the store now
        // reports as active.
        activeProfile = LanvoZo.profiles().active().orElse(null);
        rebuildProfileButtons();
        updateSaveLabel();
        showToast(class_2561.method_43469("lanvozo.toast.profile_saved", saved.get().name()), -12719200, null);
    }

    /**
     * The profile is fetched before removal so the undo can put back the same object.
     */
    private void deleteProfile(String name) {
        Optional<ProfileStore.Profile> removed = LanvoZo.profiles().store().get(name);
        if (removed.isEmpty() || !LanvoZo.profiles().store().remove(name)) return;
        activeProfile = LanvoZo.profiles().active().orElse(null);
        rebuildProfileButtons();
        updateSaveLabel();
        ProfileStore.Profile old = removed.get();
        // Deleting should not be the one action you cannot take back; the undo puts it back.
        showToast(class_2561.method_43469("lanvozo.toast.profile_deleted", old.name()), -495247,
                () -> {
                    LanvoZo.profiles().store().put(old);
                    rebuildRows();
                    if (profilesOpen) rebuildProfileButtons();
                });
    }

    /**
     * Applies a named profile. The card is closed and rows are rebuilt before the result is
     * examined, so the outcome is shown either way.
     */
    private void applyProfile(String name) {
        // The undo applies this snapshot, taken before the profile, back.
        Map<String, Boolean> before = LanvoZo.profiles().snapshot();
        Optional<ProfileResult> result =
                LanvoZo.profiles().apply(name, SwitchSource.USER);
        closeProfiles();
        rebuildRows();
        // An empty result ends silently with the card already closed.
        if (result.isEmpty()) return;
        ProfileResult r = result.get();
        if (!r.ok()) {
            lastErrors = r.errors();
            showError(r.errors());
            return;
        }
        if (r.nothingToDo()) {
            showToast(class_2561.method_43469("lanvozo.toast.profile_same", name), -12719200, null);
            return;
        }
        class_2561 text = class_2561.method_43469("lanvozo.toast.profile_applied",
                name, r.turnedOff().size(), r.turnedOn().size());
        if (r.needsRestart()) {
            text = text.method_27661().method_10852(class_2561.method_43471("lanvozo.toast.profile_restart"));
        }
        // The undo applies the snapshot with the same USER source and reports only errors; it
        // shows no toast of its own.
        showToast(text, r.needsRestart() ? -278748 : -7691009,
                () -> {
                    ProfileResult back =
                            LanvoZo.profiles().apply(before, SwitchSource.USER);
                    rebuildRows();
                    if (!back.ok()) showError(back.errors());
                });
    }

    /**
     * The card is up to 320 by 260 px, shrinks to keep 20 and 12 px side margins on small screens,
     * and is centred.
     */
    private int[] profilesBox() {
        int w = Math.min(320, this.field_22789 - 40);
        int h = Math.min(260, this.field_22790 - 24);
        return new int[] {(this.field_22789 - w) / 2, (this.field_22790 - h) / 2, w, h};
    }

    /**
     * Rows scroll between 46 px below the card top and 60 px above its bottom, clear of the
     * heading and the save row.
     */
    private int[] profileListArea() {
        int[] box = profilesBox();
        int top = box[1] + 44 + 2;          // below the heading
        int bottom = box[1] + box[3] - 60;  // above the name row
        return new int[] {top, bottom};
    }

    private int profileMaxScroll() {
        int[] area = profileListArea();
        // Example: six profiles take 6 * 29 - 3 = 171 px, so in a 120 px area the list can scroll
        // 51 px.
        return Math.max(0, profileList.size() * PROFILE_PITCH - 3 - (area[1] - area[0]));
    }

    private void drawProfiles(Gfx g, int mx, int my, float partialTick) {
        g.fill(0, 0, this.field_22789, this.field_22790, -1207630329);
        int[] box = profilesBox();
        int x = box[0], y = box[1], w = box[2], h = box[3];
        Ui.round(g, x, y + 2, w, h, 1610612736);
        Ui.round(g, x, y, w, h, -15065822);
        Ui.roundOutline(g, x, y, w, h, 520093695);
        g.fill(x + 2, y, x + w - 2, y + 2, -12719200);

        g.text(field_22793, class_2561.method_43470("▤ ")
                .method_10852(class_2561.method_43471("lanvozo.profiles.title"))
                .method_27694(s -> s.method_10982(true)), x + 12, y + 12, -789001, false);
        g.text(field_22793, field_22793.method_27523(
                        class_2561.method_43471("lanvozo.profiles.subtitle").getString(), w - 44),
                x + 12, y + 26, -9143161, false);
        g.widget(profileClose, mx, my, partialTick);

        int[] area = profileListArea();
        // Clamped on every frame because a deletion can shrink the list after the offset was set.
        profileScroll = Math.max(0, Math.min(profileScroll, profileMaxScroll()));
        if (profileList.isEmpty()) {
            Ui.dashed(g, x + 12, area[0], w - 24, Math.min(PROFILE_ROW + 18, area[1] - area[0]), 889192447);
            g.textWithWordWrap(field_22793, class_2561.method_43471("lanvozo.profiles.empty"),
                    x + 20, area[0] + 8, w - 40, -6051148);
        }

        g.scissor(x + 1, area[0], x + w - 1, area[1]);
        for (int i = 0; i < profileList.size(); i++) {
            ProfileStore.Profile p = profileList.get(i);
            StyledButton[] pair = profileButtons.get(i);
            // Rows step by 29 px, the same pitch the wheel handler uses.
            int ry = area[0] + i * PROFILE_PITCH - (int) Math.round(profileScroll);
            // A partly visible row is still painted, clipped by the scissor.
            boolean visible = ry + PROFILE_ROW > area[0] && ry < area[1];
            // Buttons only on rows that fit entirely, so a clipped row is never clickable.
            boolean fully = ry >= area[0] && ry + PROFILE_ROW <= area[1];
            pair[0].field_22764 = fully;
            pair[1].field_22764 = fully;
            if (!visible) continue;
            boolean active = p.name().equals(activeProfile);
            boolean hover = Ui.inside(mx, my, x + 12, ry, w - 24, PROFILE_ROW);
            Ui.round(g, x + 12, ry, w - 24, PROFILE_ROW,
                    active ? 1780368950 : hover ? 1547057988 : 1009397301);
            if (active) {
                Ui.roundOutline(g, x + 12, ry, w - 24, PROFILE_ROW, Ui.withAlpha(-12719200, 144));
                g.fill(x + 14, ry + 6, x + 16, ry + PROFILE_ROW - 6, -12719200);
            }
            // What is left for the name after the card margins, the 70 px apply button, the 18 px
            // delete button and the gaps between them.
            int textMax = w - 24 - 8 - 70 - 4 - 18 - 12;
            g.text(field_22793, field_22793.method_27523(p.name(), textMax),
                    x + 20, ry + 4, -789001, false);
            g.text(field_22793, class_2561.method_43469("lanvozo.profiles.counts",
                    p.onCount(), p.offCount()), x + 20, ry + 15, -9143161, false);
            // Buttons are repositioned on every frame from the scrolled row y: delete at the right
            // edge, apply 4 px to its left.
            pair[1].method_46421(x + w - 12 - 4 - 18);
            pair[1].method_46419(ry + 4);
            pair[0].method_46421(pair[1].method_46426() - 4 - 70);
            pair[0].method_46419(ry + 4);
            g.widget(pair[0], mx, my, partialTick);
            g.widget(pair[1], mx, my, partialTick);
            if (pair[1].method_49606()) tooltip(g,
                    class_2561.method_43471("lanvozo.profiles.delete_tooltip"), mx, my);
        }
        g.endScissor();

        // The "save current as…" row sits below the list, never inside it.
        int sy = y + h - 56;
        g.text(field_22793, class_2561.method_43471("lanvozo.profiles.save_label"),
                x + 12, sy, -6051148, false);
        // The field frame leaves the same 90 px on the right that the save button uses.
        int fieldW = w - 24 - 90;
        boolean focused = profileName.method_25370();
        Ui.round(g, x + 12, sy + 12, fieldW, 18, focused ? 1023410175 : 654311423);
        if (focused) Ui.roundOutline(g, x + 12, sy + 12, fieldW, 18, Ui.withAlpha(-12719200, 192));
        g.widget(profileName, mx, my, partialTick);
        g.widget(profileSave, mx, my, partialTick);
    }

    private static final int PROFILE_ROW = 26;
    /**
     * Distance between profile row tops, also the scroll step per wheel notch in the profile card.
     */
    private static final int PROFILE_PITCH = PROFILE_ROW + 3;

    // ============================================================ layout helpers

    private int listTop() {
        // Fixed at CONTENT_TOP, so the list and the details panel start right below the toolbar.
        return CONTENT_TOP;
    }

    private int listBottom() {
        // Example at height 240: 240 - 28 - 4 = 208, or 188 while the 16 px pending bar and its 4
        // px gap are shown.
        return field_22790 - FOOTER - (pending ? PENDING_BAR + 4 : 0) - 4;
    }

    private static final int ROW_H = 26;
    private static final int ROW_GAP = 3;
    /**
     * Distance between row tops: a 26 px card plus a 3 px gap.
     */
    private static final int PITCH = ROW_H + ROW_GAP;

    private int maxScroll() {
        // The last row has no gap after it. Example: ten rows take 287 px, so with a 149 px
        // visible area the list scrolls up to 138 px.
        int content = rows.size() * PITCH - ROW_GAP;
        return Math.max(0, content - (listBottom() - listTop()));
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int cardWidth() {
        // Cards narrow by 6 px only while a scrollbar is shown, leaving it a strip of its own.
        return listW - (maxScroll() > 0 ? 6 : 0);
    }

    private int rowY(int index) {
        // The scroll is rounded to whole pixels so cards and hit tests agree.
        return listTop() + index * PITCH - (int) Math.round(scroll);
    }

    /** Squared switch, right aligned inside the row with room for the scrollbar. */
    private Rect toggleRect(int index) {
        int y = rowY(index);
        // 24 by 12 px, 8 px in from the card's right edge and vertically centred in the 26 px row.
        return new Rect(listX + cardWidth() - 24 - 8, y + (ROW_H - 12) / 2, 24, 12);
    }

    /** The settings gear, to the left of the toggle; only mods that have settings offer it. */
    private Rect settingsRect(int index) {
        // Returns null for rows without a gear; callers then give that room to the name.
        Row r = rows.get(index);
        if (!showsSettings(r)) return null;
        Rect t = toggleRect(index);
        int w = Ui.pillWidth(field_22793, settingsLabel(compactSettings()));
        return new Rect(t.x() - w - 8, rowY(index) + (ROW_H - 14) / 2, w, 14);
    }

    /** Whether the row needs the shorter label: not every translation fits a narrow card. */
    private boolean compactSettings() {
        // Measured against the full label. If fewer than 150 px would remain after the switch, the
        // text indent and that label, only the gear glyph is shown.
        int space = cardWidth() - 24 - 32 - Ui.pillWidth(field_22793, settingsLabel(false));
        return space < 150;
    }

    private class_2561 settingsLabel(boolean compact) {
        return compact
                ? class_2561.method_43470("⚙")
                : class_2561.method_43470("⚙ ").method_10852(class_2561.method_43471("lanvozo.settings"));
    }

    /** Only switched-on mods offer a gear, and only those declaring settings. */
    private static boolean showsSettings(Row r) {
        // Pending and off rows never show the gear, even when ModSettings.has reports settings.
        return (r.state == ModSwitchService.State.ON || r.state == ModSwitchService.State.LOCKED)
                && ModSettings.has(r.mod.id());
    }

    /** Opens the mod's own settings, or says why it cannot rather than doing nothing. */
    private void openSettings(Row r) {
        click();
        // An empty result is reported with a toast instead of a silent click.
        Optional<class_437> screen = ModSettings.open(r.mod.id(), this);
        if (screen.isPresent()) {
            ClientCompat.setScreen(field_22787, screen.get());
        } else {
            showToast(class_2561.method_43469("lanvozo.settings.failed", r.mod.name()),
                    -495247, null);
        }
    }

    private Rect doneRect() {
        int w = 72;
        // Done is 72 by 20 px, 8 px from the right edge and 4 px below the footer's top line.
        return new Rect(field_22789 - 8 - w, field_22790 - FOOTER + 4, w, 20);
    }

    /** To the left of Done. */
    private Rect modrinthRect() {
        Rect done = doneRect();
        // Widths come from the translated label, so the footer arrangement changes per language.
        int w = field_22793.method_27525(class_2561.method_43471("lanvozo.modrinth.open")) + 20;
        return new Rect(done.x() - w - 6, done.y(), w, done.height());
    }

    /** To the left of the Modrinth button. */
    private Rect discordRect() {
        Rect m = modrinthRect();
        int w = field_22793.method_27525(class_2561.method_43471("lanvozo.discord")) + 20;
        return new Rect(m.x() - w - 6, m.y(), w, m.height());
    }

    /** Leftmost of the footer buttons. */
    private Rect optionsRect() {
        Rect d = discordRect();
        int w = field_22793.method_27525(class_2561.method_43471("lanvozo.options.open")) + 20;
        return new Rect(d.x() - w - 6, d.y(), w, d.height());
    }

    /** The libraries control, right-aligned in the toolbar. */
    private Rect librariesRect() {
        class_2561 label = class_2561.method_43471("lanvozo.libraries");
        // 10 px for the check box, then the label, then 12 px of padding.
        int w = 10 + field_22793.method_27525(label) + 12;
        return new Rect(field_22789 - 8 - w, TOOLBAR_Y, w, TOOLBAR_H);
    }

    private Rect helpRect() {
        return new Rect(field_22789 - 8 - 16, 7, 16, 16);
    }

    private Rect actionRect() {
        // Sits 26 px above the list bottom, so it moves up whenever the pending bar appears.
        return new Rect(detailsX + 8, listBottom() - 26, detailsW - 16, 18);
    }

    /** Tab pills in the toolbar, with counts when they fit. */
    private List<Rect> tabRects(boolean[] withCounts) {
        // Pills run from 6 px right of the search box to 6 px before the libraries control. The
        // first pass uses labels with counts; if the last pill would pass the end, the second pass
        // drops the counts and is accepted whatever its width, so the throw below is never
        // reached.
        int start = listX + searchW + 6;
        int end = librariesRect().x() - 6;
        for (boolean counted : new boolean[] {true, false}) {
            List<Rect> rects = new ArrayList<>();
            int x = start;
            for (Tab t : Tab.values()) {
                int w = Ui.pillWidth(field_22793, tabLabel(t, counted));
                rects.add(new Rect(x, TOOLBAR_Y, w, TOOLBAR_H));
                x += w + 3;
            }
            // Fall back to bare labels rather than spilling over into the libraries control.
            if (x - 3 <= end || !counted) {
                withCounts[0] = counted;
                return rects;
            }
        }
        throw new IllegalStateException();
    }

    private class_2561 tabLabel(Tab t, boolean counted) {
        class_2561 name = class_2561.method_43471("lanvozo.tab." + t.name().toLowerCase(Locale.ROOT));
        // Counts come from counts, so they reflect the last applyFilter.
        return counted ? name.method_27661().method_27693(" " + counts.getOrDefault(t, 0)) : name;
    }

    // ============================================================ background

    @Override
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, this.field_22789, this.field_22790, -401863151, -199878370);
    }

    @Override
    protected void draw(Gfx g, int mouseX, int mouseY, float partialTick) {
        // The draw order sets stacking: header, toolbar, search, list, details and footer, then
        // the toast layer, then the profile card, then any dialog.
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so easing does not jump after a long frame.
        // The first frame uses 1, which snaps every animation to its target.
        float dt = lastFrame == 0 ? 1f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        // Nothing behind a modal can be interacted with, so nothing behind it should react either.
        boolean modal = dialog != null || profilesOpen;
        // Moving the mouse far off screen makes every hover test behind a modal fail, without each
        // draw method having to check for modals.
        int mx = modal ? -10_000 : mouseX;
        int my = modal ? -10_000 : mouseY;

        drawHeader(g, mx, my);
        drawToolbar(g, mx, my);
        g.widget(search, mx, my, partialTick);
        drawList(g, mx, my, dt);
        if (detailsW > 0) drawDetails(g, mx, my, partialTick);
        drawFooter(g, mx, my, partialTick);

        // Above the list and the footer, but under modals.
        g.nextLayer();
        drawToast(g, mx, my, now);

        if (profilesOpen) {
            g.nextLayer();
            // When a dialog sits on top of the profile card, the card loses hover as well.
            int pmx = dialog == null ? mouseX : -10_000;
            int pmy = dialog == null ? mouseY : -10_000;
            drawProfiles(g, pmx, pmy, partialTick);
        }
        if (dialog != null) {
            g.nextLayer();
            // The dialog always gets the real mouse because it is the top layer.
            drawDialog(g, mouseX, mouseY, partialTick);
        }
    }

    private void drawHeader(Gfx g, int mx, int my) {
        g.fill(0, 0, field_22789, HEADER, 805306368);
        g.fill(0, HEADER, field_22789, HEADER + 1, 520093695);

        // The app mark: a capsule with a breathing pulse.
        float pulse = (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 600_000_000.0));
        // pulse swings between 0 and 1 over about 3.8 seconds (the sine of nanoseconds / 6e8) and
        // moves the fourth capsule's alpha between 48 and 112.
        Ui.capsule(g, 7, 9, 20, 12, Ui.withAlpha(-9728769, 96));
        Ui.capsule(g, 8, 10, 18, 10, -9728769);
        Ui.capsule(g, 9, 11, 16, 8, -15459789);
        Ui.capsule(g, 17, 11, 8, 8, Ui.withAlpha(-12719200, (int) (48 + 64 * pulse)));
        Ui.capsule(g, 18, 12, 6, 6, -12719200);
        g.push();
        g.translate(32.0F, 9.0F);
        g.scale(1.5f, 1.5f);
        g.text(field_22793, field_22785, 0, 0, -789001, false);
        g.pop();

        // The mode is worth a chip, but the long explanation lives in a tooltip.
        int x = 32 + (int) (field_22793.method_27525(field_22785) * 1.5f) + 10;
        // The chip and its tooltip both follow AgentBridge.canRedefine(). The restart tooltip adds
        // AgentBridge.problem() when one is reported.
        boolean live = AgentBridge.canRedefine();
        class_2561 chip = class_2561.method_43471(live ? "lanvozo.chip.live" : "lanvozo.chip.restart");
        int chipColor = live ? -7691009 : -278748;
        int chipW = Ui.pillWidth(field_22793, chip) + 8;
        Ui.round(g, x, 8, chipW, 14, Ui.withAlpha(chipColor, 34));
        Ui.roundOutline(g, x, 8, chipW, 14, Ui.withAlpha(chipColor, 80));
        Ui.capsule(g, x + 6, 13, 4, 4, chipColor);
        g.text(field_22793, chip, x + 14, 11, chipColor, false);
        if (Ui.inside(mx, my, x, 8, chipW, 14)) {
            class_2561 modeText = class_2561.method_43471(live ? "lanvozo.mode.live" : "lanvozo.mode.restart");
            if (!live && AgentBridge.problem() != null) {
                modeText = modeText.method_27661().method_27693("\n\n")
                        .method_10852(class_2561.method_43469("lanvozo.mode.reason", AgentBridge.problem()));
            }
            tooltip(g, modeText, mx, my);
        }

        // The active profile, or the way into the profile manager.
        int px = x + chipW + 6;
        // Shows the active profile's name, cut to 110 px, or the plain entry label when no profile
        // is active.
        class_2561 profileLabel = activeProfile != null
                ? class_2561.method_43469("lanvozo.profiles.active", activeProfile)
                : class_2561.method_43471("lanvozo.profiles");
        String profileText = "▤ " + field_22793.method_27523(profileLabel.getString(), 110);
        int pw = field_22793.method_1727(profileText) + 12;
        // Recorded for onClick, which opens the profile card on a left click inside it.
        this.profileChipRect = new Rect(px, 8, pw, 14);
        boolean profileHover = profileChipRect.contains(mx, my);
        int profileBg = activeProfile != null ? Ui.withAlpha(-12719200, profileHover ? 96 : 56)
                : profileHover ? 889192447 : 486539263;
        Ui.round(g, px, 8, pw, 14, profileBg);
        g.text(field_22793, profileText, px + 6, 11,
                activeProfile != null ? -789001 : -6051148, false);
        if (profileHover) tooltip(g, class_2561.method_43471("lanvozo.profiles.tooltip"), mx, my);
        // chipW now spans both chips, so the stats text below can test whether it has room.
        chipW += 6 + pw;

        Rect help = helpRect();
        boolean helpHover = help.contains(mx, my);
        // Dim by default, brighter on hover.
        Ui.capsule(g, help.x(), help.y(), help.width(), help.height(),
                helpHover ? Ui.withAlpha(-12719200, 80) : 889192447);
        g.centeredText(field_22793, "?", help.centerX() + 1, help.y() + 4, -789001);
        if (helpHover) tooltip(g, class_2561.method_43471("lanvozo.help"), mx, my);

        // Totals count allRows, so they ignore the query and tab but leave out hidden libraries.
        int total = allRows.size();
        int off = (int) allRows.stream()
                .filter(r -> r.state == ModSwitchService.State.OFF
                        || r.state == ModSwitchService.State.OFF_LIVE).count();
        class_2561 stats = class_2561.method_43469("lanvozo.stats", total, total - off, off);
        int sx = help.x() - 8 - field_22793.method_27525(stats);
        // Drawn only when it clears the chips by 8 px; on narrow screens it is dropped.
        if (sx > x + chipW + 8) {
            g.text(field_22793, stats, sx, 12, -9143161, false);
        }
    }

    private void drawToolbar(Gfx g, int mx, int my) {
        // Search field chrome; the edit box draws its own text on top.
        boolean focused = search.method_25370();
        Ui.round(g, listX, TOOLBAR_Y, searchW, TOOLBAR_H, focused ? 1023410175 : 654311423);
        if (focused) {
            Ui.roundOutline(g, listX, TOOLBAR_Y, searchW, TOOLBAR_H, Ui.withAlpha(-12719200, 192));
        }
        Ui.magnifier(g, listX + 5, TOOLBAR_Y + 5, focused ? -12719200 : -6051148);

        // Category pills; the active one is filled, the rest are quiet ghosts.
        boolean[] counted = new boolean[1];
        // counted[0] reports whether the pills fit with counts. tabLabel uses the same choice, so
        // the drawn text matches the measured width.
        List<Rect> tabs = tabRects(counted);
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = Tab.values()[i];
            Rect r = tabs.get(i);
            boolean hover = r.contains(mx, my);
            boolean selected = t == tab;
            int bg = selected ? Ui.withAlpha(-12719200, 44)
                    : hover ? 889192447 : 486539263;
            // An unselected Pending pill takes the pending accent while anything is pending, so
            // waiting restarts stand out whichever tab is selected.
            int fg = selected ? -12719200
                    : t == Tab.PENDING && counts.getOrDefault(t, 0) > 0 ? -278748
                    : hover ? -789001 : -6051148;
            Ui.pill(g, field_22793, tabLabel(t, counted[0]), r.x(), r.y(), TOOLBAR_H, bg, fg);
            if (selected) {
                Ui.roundOutline(g, r.x(), r.y(), r.width(), r.height(), Ui.withAlpha(-12719200, 112));
                g.fill(r.x() + 3, r.y() + r.height() - 2, r.x() + r.width() - 3, r.y() + r.height() - 1,
                        -12719200);
            }
        }

        // Libraries are hidden unless asked for.
        Rect lib = librariesRect();
        boolean hover = lib.contains(mx, my);
        Ui.round(g, lib.x(), lib.y(), lib.width(), lib.height(), hover ? 889192447 : 486539263);
        int bx = lib.x() + 6;
        int by = lib.y() + 5;
        // The check box is filled when libraries are shown and hollow otherwise.
        Ui.round(g, bx, by, 8, 8, showLibraries ? -12719200 : 1090519039);
        if (!showLibraries) Ui.round(g, bx + 1, by + 1, 6, 6, -15065822);
        if (showLibraries) {
            // Tiny check mark.
            g.fill(bx + 2, by + 4, bx + 3, by + 5, -16313073);
            g.fill(bx + 3, by + 5, bx + 4, by + 6, -16313073);
            g.fill(bx + 4, by + 2, bx + 5, by + 5, -16313073);
            g.fill(bx + 5, by + 1, bx + 6, by + 3, -16313073);
        }
        g.text(field_22793, class_2561.method_43471("lanvozo.libraries"),
                bx + 12, lib.y() + 5, showLibraries ? -789001 : -6051148, false);
        if (hover) tooltip(g, class_2561.method_43471("lanvozo.libraries.tooltip"), mx, my);
    }

    /** Multiply a colour's alpha by a 0..1 fade, leaving its hue untouched. */
    private static int fade(int color, float a) {
        // Scales the top byte by a fade clamped into 0..1. Example: alpha 128 at a = 0.5 gives 64.
        return Ui.withAlpha(color, Math.round((color >>> 24) * Math.max(0, Math.min(1, a))));
    }

    /**
     * Paints the rows, advances knob and hover easing, and picks at most one tooltip. Knobs are
     * eased for every row, including rows scrolled out of view, before the visibility test.
     */
    private void drawList(Gfx g, int mx, int my, float dt) {
        int top = listTop();
        int bottom = listBottom();
        // Cleared on every frame, so a click never hits a reset button that is no longer drawn.
        this.emptyResetRect = null;
        if (rows.isEmpty()) {
            int h = Math.min(70, bottom - top);
            Ui.dashed(g, listX, top, listW, h, 889192447);
            g.centeredText(field_22793, class_2561.method_43471("lanvozo.empty"),
                    listX + listW / 2, top + h / 2 - 12, -6051148);
            // The reset button appears only when a query or a non-ALL tab could be what emptied
            // the list.
            if (!query.isEmpty() || tab != Tab.ALL) {
                class_2561 reset = class_2561.method_43471("lanvozo.empty.reset");
                int w = Ui.pillWidth(field_22793, reset);
                emptyResetRect = new Rect(listX + (listW - w) / 2, top + h / 2 + 2, w, 16);
                boolean hover = emptyResetRect.contains(mx, my);
                Ui.pill(g, field_22793, reset, emptyResetRect.x(), emptyResetRect.y(), 16,
                        hover ? Ui.withAlpha(-12719200, 112) : Ui.withAlpha(-12719200, 64), -789001);
            }
            return;
        }

        int cardW = cardWidth();
        float elapsed = (System.nanoTime() - openedAt) / 1_000_000_000f;
        String q = query.trim().toLowerCase(Locale.ROOT);

        // Clipped to the list so rows scrolled partly out of it are cut at the edges.
        g.scissor(listX, top, listX + listW, bottom);
        boolean mouseInList = Ui.inside(mx, my, listX, top, listW, bottom - top);
        Row tooltipRow = null;
        boolean settingsTooltip = false;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // The knob eases toward the real state.
            float target = shownOn(r.state) ? 1f : 0f;
            float knob = knobs.getOrDefault(r.mod.id(), target);
            // Exponential easing at 14 per second: at 60 fps the knob covers about 22 percent of
            // the remaining distance per frame, and a frame of 0.1 s or more reaches the target at
            // once.
            knob += (target - knob) * Math.min(1f, dt * 14f);
            // Snapping the last hundredth stops the value from creeping toward the target forever.
            if (Math.abs(target - knob) < 0.01f) knob = target;
            knobs.put(r.mod.id(), knob);
            // Measure in unshifted coordinates: the stagger must not move the hit area, or a
            // click on a still-intro row would report that you clicked a different one.
            int baseY = rowY(i);
            // Rows entirely outside the list are skipped, but only after their knob was updated.
            if (baseY + ROW_H < top || baseY > bottom) continue;
            // Each row's intro starts 0.035 s later per pitch below the list top and lasts 0.22 s.
            // Example: a row 116 px down, four pitches, begins at 0.14 s and finishes at 0.36 s.
            float t = Math.max(0, Math.min(1f, (elapsed - Math.max(0, baseY - top) / (float) PITCH * 0.035f) / 0.22f));
            // Cubic ease-out: the row starts 10 px low and fully transparent, and slides up as
            // ease reaches 1.
            float ease = 1f - (1f - t) * (1f - t) * (1f - t);
            int y = baseY + Math.round((1f - ease) * 10);
            boolean selected = r.mod.id().equals(selectedId);
            boolean hover = mouseInList && Ui.inside(mx, my, listX, baseY, cardW, ROW_H);
            // Hover is animated too: the card brightens over a few frames instead of snapping.
            float h = hovers.getOrDefault(r.mod.id(), 0f);
            // Hover eases at 16 per second and is kept per mod id, so it carries over across
            // rebuilds.
            h += ((hover ? 1f : 0f) - h) * Math.min(1f, dt * 16f);
            hovers.put(r.mod.id(), h);
            // The selected card ignores hover; every other card blends between two fills by hover
            // strength.
            int card = selected ? 1780368950
                    : Ui.lerp(1009397301, 1547057988, h);
            Ui.round(g, listX, y, cardW, ROW_H, fade(card, ease));
            if (selected) {
                Ui.roundOutline(g, listX, y, cardW, ROW_H, fade(Ui.withAlpha(-12719200, 160), ease));
            } else if (h > 0.01f) {
                Ui.roundOutline(g, listX, y, cardW, ROW_H,
                        fade(Ui.withAlpha(-1, Math.round(34 * h)), ease));
            }
            g.fill(listX + 2, y + 6, listX + 4, y + ROW_H - 6, fade(r.color, ease));

            drawIcon(g, r.mod, listX + 8, y + (ROW_H - 18) / 2, 18);

            Rect tr = toggleRect(i);
            int textX = listX + 32;
            Rect sr = settingsRect(i);
            // The name stops 6 px before the gear when there is one, otherwise before the switch.
            int textMax = (sr != null ? sr.x() : tr.x()) - textX - 6;
            boolean dim = r.state == ModSwitchService.State.OFF
                    || r.state == ModSwitchService.State.OFF_LIVE;
            String name = field_22793.method_27523(r.mod.name(), textMax);
            // Highlight the part of the name that matched the search.
            int at = q.isEmpty() ? -1 : name.toLowerCase(Locale.ROOT).indexOf(q);
            // The match is searched in the truncated name, so a match that truncation cut off is
            // not highlighted, and the highlight width is clamped to the visible text.
            if (at >= 0) {
                int hx = textX + field_22793.method_1727(name.substring(0, at));
                int hw = field_22793.method_1727(name.substring(at, Math.min(name.length(), at + q.length())));
                g.fill(hx - 1, y + 4, hx + hw, y + 13, fade(Ui.withAlpha(-12719200, 88), ease));
            }
            g.text(field_22793, name, textX, y + 5, fade(dim ? -6051148 : -789001, ease), false);
            int subX = textX;
            // Locked rows get no bolt. Otherwise the subtitle starts right after it.
            if (r.live && r.state != ModSwitchService.State.LOCKED) {
                g.text(field_22793, "⚡", subX, y + 15, fade(-7691009, ease), false);
                subX += field_22793.method_1727("⚡") + 2;
            }
            boolean pendingRow = r.state == ModSwitchService.State.PENDING_OFF
                    || r.state == ModSwitchService.State.PENDING_ON;
            // Pending rows take the pending accent and off rows the dimmer tone.
            int subColor = pendingRow ? -278748 : dim ? -9143161 : -6051148;
            // Only fit what follows the bolt.
            g.text(field_22793, field_22793.method_27523(r.subtitle.getString(),
                            textMax - (subX - textX)), subX, y + 15, fade(subColor, ease), false);

            // A plain switch at the right edge.
            boolean toggleHover = mouseInList
                    && Ui.inside(mx, my, tr.x() - 3, tr.y() - 4, tr.width() + 6, tr.height() + 8);
            // Switch fill by state: every state other than locked and pending shares the default.
            int onColor = switch (r.state) {
                case LOCKED -> -11906983;
                case PENDING_OFF, PENDING_ON -> -278748;
                default -> -14239620;
            };
            // The switch follows the row's intro offset, so the whole row moves as one.
            Ui.toggle(g, tr.x(), tr.y() + (y - baseY), knob, onColor, r.state == ModSwitchService.State.LOCKED,
                    r.active, toggleHover);

            if (sr != null) {
                boolean settingsHover = mouseInList && sr.contains(mx, my);
                Ui.pill(g, field_22793, settingsLabel(compactSettings()), sr.x(), sr.y() + (y - baseY),
                        sr.height(), fade(settingsHover ? Ui.withAlpha(-12719200, 96) : 889192447, ease),
                        fade(-789001, ease));
                if (settingsHover) settingsTooltip = true;
            }
            // The hover tooltip comes from the switch, or from the text area when the row has
            // reasons. If several rows qualify, the last one in the loop wins.
            if (toggleHover || (hover && Ui.inside(mx, my, textX, baseY, textMax, ROW_H) && !r.reasons.isEmpty())) {
                tooltipRow = r;
            }
        }
        g.endScissor();

        // Scrollbar appears only when there is something to scroll.
        int max = maxScroll();
        if (max > 0) {
            int trackH = bottom - top;
            // The thumb is proportional to the visible share, with a 16 px minimum. Example: a 149
            // px track with max 138 gives 149 * 149 / 287 = 77 px.
            int thumbH = Math.max(16, trackH * trackH / (trackH + max));
            int thumbY = top + (int) ((trackH - thumbH) * (scroll / max));
            boolean barHover = Ui.inside(mx, my, listX + listW - 6, top, 8, trackH);
            Ui.round(g, listX + listW - 3, top, 3, trackH, 486539263);
            g.fill(listX + listW - 3, thumbY, listX + listW, thumbY + thumbH,
                    barHover ? -12719200 : 1627389951);
        }

        // The gear tooltip takes priority over a row's tooltip.
        if (settingsTooltip) {
            tooltip(g, class_2561.method_43471("lanvozo.tooltip.settings"), mx, my);
        } else if (tooltipRow != null) {
            tooltip(g, tooltipRow.tooltip, mx, my);
        }
    }

    /** On means on, including a mod waiting for a restart to be switched on. */
    private static boolean shownOn(ModSwitchService.State s) {
        // Target for the knob. ON, LOCKED and PENDING_ON show on; OFF, OFF_LIVE and PENDING_OFF
        // show off.
        return s == ModSwitchService.State.ON || s == ModSwitchService.State.LOCKED
                || s == ModSwitchService.State.PENDING_ON;
    }

    private void drawIcon(Gfx g, ModInfo mod, int x, int y, int size) {
        // Uses a texture when ModIcons has one for the mod.
        Optional<ModIcons.Icon> icon = ModIcons.get(mod);
        if (icon.isPresent()) {
            ModIcons.Icon i = icon.get();
            g.image(i.id(), x, y, size, i.width(), i.height());
            return;
        }
        // No icon: a stable colour tile with the initial.
        int hue = Math.floorMod(mod.id().hashCode(), 6);
        // The tile is picked by the id's hash through floorMod by 6, which stays non-negative for
        // negative hashes, so a mod gets the same tile every time.
        int[] colors = {-10781456, -15818792, -15488646, -2059765, -2405746, -8167192};
        Ui.round(g, x, y, size, size, colors[hue]);
        String letter = mod.name().isEmpty() ? "?" : mod.name().substring(0, 1).toUpperCase(Locale.ROOT);
        // Icons smaller than 12 px skip the letter.
        if (size >= 12) {
            g.centeredText(field_22793, letter, x + size / 2, y + (size - 8) / 2, -1);
        }
    }

    /**
     * Renders the selected mod's details and places the action and settings buttons from
     * actionRect on every frame. With no selection both buttons are hidden.
     */
    private void drawDetails(Gfx g, int mx, int my, float partialTick) {
        int top = listTop();
        int bottom = listBottom();
        Ui.round(g, detailsX, top, detailsW, bottom - top, 1343822881);
        Ui.roundOutline(g, detailsX, top, detailsW, bottom - top, 520093695);

        Row r = selectedRow();
        if (r == null) {
            actionButton.field_22764 = false;
            settingsButton.field_22764 = false;
            g.textWithWordWrap(field_22793, class_2561.method_43471("lanvozo.details.empty"),
                    detailsX + 10, top + 10, detailsW - 20, -6051148);
            return;
        }

        int x = detailsX + 8;
        int w = detailsW - 16;
        Rect action = actionRect();
        boolean settings = showsSettings(r);
        // Clip above the buttons so long text never runs under them.
        int limit = action.y() - 4 - (settings ? 20 : 0);
        // The clip ends 4 px above the action button, and 20 px higher still when the settings
        // button sits above it.
        g.scissor(detailsX, top, detailsX + detailsW, limit);
        drawIcon(g, r.mod, x, top + 8, 24);
        int nx = x + 30;
        int nameW = w - 30;
        List<class_5481> name = field_22793.method_1728(class_2561.method_43470(r.mod.name()), nameW);
        int ny = top + 9;
        // Shows at most two lines of the name; the version follows right after.
        for (int i = 0; i < Math.min(2, name.size()); i++) {
            g.text(field_22793, name.get(i), nx, ny, -789001, false);
            ny += 10;
        }
        g.text(field_22793, field_22793.method_27523(r.mod.version(), nameW), nx, ny + 1, -9143161, false);

        // Content starts at least 38 px below the top, even for one-line names.
        int y = Math.max(top + 38, ny + 16);
        g.fill(detailsX + 1, y - 6, detailsX + detailsW - 1, y - 5, 520093695);
        class_2561 status = class_2561.method_43471("lanvozo.status." + r.state.name().toLowerCase(Locale.ROOT));
        int pw = Ui.pill(g, field_22793,
                class_2561.method_43470("● ").method_10852(status), x, y, 14,
                Ui.withAlpha(r.color, 42), r.color);
        if (r.live && r.state != ModSwitchService.State.LOCKED) {
            Ui.pill(g, field_22793,
                    class_2561.method_43470("⚡ ").method_10852(class_2561.method_43471("lanvozo.badge.live")),
                    x + pw + 4, y, 14, Ui.withAlpha(-7691009, 34), -7691009);
        }
        y += 20;
        y = section(g, class_2561.method_43471("lanvozo.details.switching"), x, y);
        class_2561 how;
        int howColor;
        // The explanation follows the same precedence as the row flags: locked first, then live,
        // then not clickable, otherwise restart.
        if (r.state == ModSwitchService.State.LOCKED) {
            // Locked mods repeat the lock tooltip.
            how = r.tooltip;
            howColor = -7301213;
        } else if (r.live) {
            how = class_2561.method_43471("lanvozo.details.live");
            howColor = -7691009;
        } else if (!r.active) {
            how = class_2561.method_43471("lanvozo.details.cannot");
            howColor = -495247;
        } else {
            how = class_2561.method_43471("lanvozo.details.restart");
            howColor = -278748;
        }
        y = wrap(g, how, x, y, w, howColor, 3);
        // Up to three translated reasons follow as bullets, each wrapped to at most three lines.
        List<String> friendly = friendlyList(r.reasons);
        for (String reason : friendly.subList(0, Math.min(3, friendly.size()))) {
            y = wrap(g, class_2561.method_43470("• " + reason), x, y, w, -6051148, 3);
        }
        y += 5;

        // Sections skip rather than orphan a heading at the bottom of the card.
        String description = r.mod.description() != null && !r.mod.description().isBlank()
                ? r.mod.description()
                : class_2561.method_43471("lanvozo.details.no_description").getString();
        ModGraph graph = LanvoZo.fallback().graph();
        List<class_2561[]> sections = List.of(
                new class_2561[] {class_2561.method_43471("lanvozo.details.about"),
                        class_2561.method_43470(description)},
                new class_2561[] {class_2561.method_43471("lanvozo.details.needs"),
                        class_2561.method_43470(modNames(graph.dependenciesOf(r.mod.id())))},
                new class_2561[] {class_2561.method_43471("lanvozo.details.needed_by"),
                        class_2561.method_43470(modNames(graph.dependentsOf(r.mod.id())))});
        for (class_2561[] s : sections) {
            // 21 px is the heading's 11 plus one 10 px line of text. A section that cannot show
            // both is skipped, along with every later one.
            if (y + 21 > limit) break;
            y = section(g, s[0], x, y);
            // The section text gets as many lines as fit above the clip, from one to four.
            int lines = Math.max(1, Math.min(4, (limit - y) / 10));
            y = wrap(g, s[1], x, y, w, -6051148, lines) + 5;
        }
        g.endScissor();

        actionButton.field_22764 = true;
        actionButton.method_46421(action.x());
        actionButton.method_46419(action.y());
        actionButton.method_25358(action.width());
        // The switch has no default, so every State constant must have a label here.
        actionButton.method_25355(switch (r.state) {
            case LOCKED -> class_2561.method_43471("lanvozo.action.locked");
            case ON -> class_2561.method_43471("lanvozo.action.disable");
            case OFF_LIVE, OFF -> class_2561.method_43471("lanvozo.action.enable");
            case PENDING_OFF, PENDING_ON -> class_2561.method_43471("lanvozo.action.undo");
        });
        actionButton.setKind(switch (r.state) {
            case OFF_LIVE, OFF -> StyledButton.Kind.PRIMARY;
            case PENDING_OFF, PENDING_ON -> StyledButton.Kind.WARNING;
            default -> StyledButton.Kind.NEUTRAL;
        });
        // Re-derived on every frame, which is what reactivates the button after closeDialog or
        // closeProfiles.
        actionButton.field_22763 = r.active && dialog == null && !profilesOpen;
        g.widget(actionButton, mx, my, partialTick);

        // The gear sits just above the action: same column, so the pair reads as one control.
        settingsButton.field_22764 = settings;
        if (settings) {
            settingsButton.method_46421(action.x());
            settingsButton.method_46419(action.y() - 20);
            settingsButton.method_25358(action.width());
            settingsButton.method_25355(settingsLabel(false));
            settingsButton.field_22763 = dialog == null && !profilesOpen;
            g.widget(settingsButton, mx, my, partialTick);
        }
    }

    /**
     * Skips the minecraft, java and fabricloader ids. When nothing remains, the "none" text is
     * used.
     */
    private String modNames(List<String> ids) {
        List<String> shown = new ArrayList<>();
        for (String id : ids) {
            if (id.equals("minecraft") || id.equals("java") || id.equals("fabricloader")) continue;
            shown.add(displayName(id));
        }
        return shown.isEmpty() ? class_2561.method_43471("lanvozo.details.none").getString()
                : String.join(", ", shown);
    }

    /**
     * Draws a small accent bar and a bold heading, and returns the y 11 px below it for the
     * section's body.
     */
    private int section(Gfx g, class_2561 title, int x, int y) {
        g.fill(x, y + 1, x + 2, y + 8, Ui.withAlpha(-12719200, 176));
        g.text(field_22793, title.method_27661().method_27694(s -> s.method_10982(true)), x + 5, y, -9143161, false);
        return y + 11;
    }

    private int wrap(Gfx g, class_2561 text, int x, int y, int w, int color, int maxLines) {
        List<class_5481> lines = field_22793.method_1728(text, w);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.text(field_22793, lines.get(i), x, y, color, false);
            y += 10;
        }
        return y;
    }

    private void drawFooter(Gfx g, int mx, int my, float partialTick) {
        int fy = field_22790 - FOOTER;
        // The bar sits 4 px above the footer, matching the space listBottom reserves.
        if (pending) {
            int py = fy - PENDING_BAR - 4;
            Ui.round(g, listX, py, field_22789 - 16, PENDING_BAR, Ui.withAlpha(-278748, 38));
            g.fill(listX, py + 3, listX + 2, py + PENDING_BAR - 3, -278748);
            g.text(field_22793, class_2561.method_43470("⟳ ")
                            .method_10852(class_2561.method_43471("lanvozo.restart_hint")),
                    listX + 8, py + 4, -278748, false);
            class_2561 quit = class_2561.method_43471("lanvozo.quit_game");
            int qw = field_22793.method_27525(quit) + 14;
            // The quit control is recorded only while the bar is shown. Otherwise quitRect is
            // cleared so clicks in that spot fall through.
            this.quitRect = new Rect(field_22789 - 8 - qw - 2, py + 2, qw, PENDING_BAR - 4);
            boolean hover = quitRect.contains(mx, my) && dialog == null;
            Ui.round(g, quitRect.x(), quitRect.y(), quitRect.width(), quitRect.height(),
                    Ui.withAlpha(-278748, hover ? 112 : 56));
            g.text(field_22793, quit, quitRect.x() + 7, py + 4,
                    hover ? -15068155 : -278748, false);
            if (hover) {
                tooltip(g, class_2561.method_43471("lanvozo.quit_game.tooltip"), mx, my);
            }
        } else {
            this.quitRect = null;
        }
        g.fill(0, fy, field_22789, fy + 1, 520093695);
        Rect done = doneRect();
        g.widget(doneButton, mx, my, partialTick);
        g.widget(modrinthButton, mx, my, partialTick);
        g.widget(discordButton, mx, my, partialTick);
        g.widget(optionsButton, mx, my, partialTick);

        // The drop zone, drawn into the free space left of the footer buttons. It is only a
        // hint, not a button.
        int dropW = optionsRect().x() - listX - 6;
        // The drop hint fills the space left of the options button and is skipped when that space
        // is under 40 px wide.
        if (dropW >= 40) {
            Ui.dashed(g, listX, done.y(), dropW, done.height(), 889192447);
            // The hint says whether dropped jars can load live or only after a restart.
            class_2561 hint = class_2561.method_43471(AgentBridge.canRedefine()
                    ? "lanvozo.drop.hint" : "lanvozo.drop.hint_restart");
            g.text(field_22793, field_22793.method_27523("↓ " + hint.getString(), dropW - 12),
                    listX + 7, done.y() + 6, -9143161, false);
        }
    }

    /**
     * Expires the toast, animates it in and out, and records the undo rect for the click handler.
     */
    private void drawToast(Gfx g, int mx, int my, long now) {
        this.toastUndoRect = null;
        if (toastText == null) return;
        long age = now - toastAt;
        // Expiry happens here, during drawing, so a toast only goes away while the screen is being
        // drawn or when its undo is clicked.
        if (age > TOAST_NANOS) {
            toastText = null;
            return;
        }
        // Slide and fade in quickly, fade out over the last moments.
        float in = Math.min(1f, age / 150_000_000f);
        float out = Math.min(1f, (TOAST_NANOS - age) / 400_000_000f);
        // Example: 2 s in, both in and out are 1; 4.8 s in, out is 200 / 400 = 0.5.
        float a = Math.min(in, out);

        class_2561 undo = class_2561.method_43471("lanvozo.action.undo");
        int textW = field_22793.method_27525(toastText);
        // The undo part adds its label width plus 16. The whole toast is capped at the screen
        // width minus 20.
        int undoW = toastUndo == null ? 0 : field_22793.method_27525(undo) + 16;
        int w = Math.min(this.field_22789 - 20, 22 + textW + undoW + 8);
        int h = 20;
        int x = (this.field_22789 - w) / 2;
        // Sits 4 px above the pending bar while it is shown, otherwise just above the footer.
        int baseY = (pending ? field_22790 - FOOTER - PENDING_BAR - 8 : field_22790 - FOOTER - 4) - h - 4;
        int y = baseY + Math.round((1f - in) * 8);

        Ui.round(g, x, y + 2, w, h, fade(1879048192, a));
        Ui.round(g, x, y, w, h, fade(-232774871, a));
        Ui.roundOutline(g, x, y, w, h, fade(Ui.withAlpha(toastColor, 128), a));
        Ui.capsule(g, x + 7, y + 6, 8, 8, fade(toastColor, a));
        // Tiny check.
        g.fill(x + 9, y + 10, x + 10, y + 11, fade(-16313073, a));
        g.fill(x + 10, y + 11, x + 11, y + 12, fade(-16313073, a));
        g.fill(x + 11, y + 8, x + 12, y + 11, fade(-16313073, a));

        int tx = x + 20;
        int maxText = w - 22 - undoW - 8;
        g.text(field_22793, field_22793.method_27523(toastText.getString(), maxText),
                tx, y + 6, fade(-789001, a), false);

        if (toastUndo != null) {
            // Right-aligned inside the toast and recorded only while the toast is drawn.
            this.toastUndoRect = new Rect(x + w - undoW - 4, y + 3, undoW, h - 6);
            boolean hover = toastUndoRect.contains(mx, my);
            Ui.round(g, toastUndoRect.x(), toastUndoRect.y(), toastUndoRect.width(), toastUndoRect.height(),
                    fade(hover ? 889192447 : 486539263, a));
            g.text(field_22793, undo, toastUndoRect.x() + 8, y + 6, fade(-12719200, a), false);
        }
    }

    /**
     * Tooltip text wraps at 220 px.
     */
    private void tooltip(Gfx g, class_2561 text, int mx, int my) {
        g.tooltip(field_22793, field_22793.method_1728(text, 220), mx, my);
    }

    /**
     * Searches only the filtered rows, so a selection the filter hides yields null.
     */
    private Row selectedRow() {
        for (Row r : rows) {
            if (r.mod.id().equals(selectedId)) return r;
        }
        return null;
    }

    // ============================================================ input

    @Override
    protected boolean onClick(McScreen.Click event) {
        // Clicks are routed top-down: dialog, profile card, header chip, quit, toast undo,
        // widgets, and then the list-specific targets.
        if (dialog != null) {
            // Iterates over a copy because a button's action can close the dialog and clear
            // dialogButtons during the loop.
            for (StyledButton b : List.copyOf(dialogButtons)) {
                if (clickWidget(b, event)) return true;
            }
            return true; // modal: block everything behind
        }
        // Inside the card, widgets get the click. Either way the click is consumed.
        if (profilesOpen) {
            int[] box = profilesBox();
            if (!Ui.inside(event.x(), event.y(), box[0], box[1], box[2], box[3])) {
                closeProfiles(); // outside the card dismisses, like any other popup
                return true;
            }
            superClick(event);
            return true;
        }
        double mx = event.x();
        double my = event.y();
        // These hand-drawn controls are checked before widgets, using the rects from the last
        // frame.
        if (event.button() == Keys.MOUSE_LEFT && profileChipRect != null && profileChipRect.contains(mx, my)) {
            click();
            openProfiles();
            return true;
        }
        if (event.button() == Keys.MOUSE_LEFT && quitRect != null && quitRect.contains(mx, my)) {
            click();
            // An override replaces quitting the game, e.g. in tests.
            Runnable quit = quitOverride;
            if (quit != null) quit.run(); else field_22787.method_1592();
            return true;
        }
        if (event.button() == Keys.MOUSE_LEFT && toastUndoRect != null && toastUndoRect.contains(mx, my)) {
            Runnable undo = toastUndo;
            // The toast is cleared before the undo runs, so a toast that the undo itself shows is
            // not wiped.
            this.toastText = null;
            this.toastUndo = null;
            click();
            undo.run();
            return true;
        }
        // Widgets come first; after them only left clicks reach the list.
        if (superClick(event)) return true;
        if (event.button() != Keys.MOUSE_LEFT) return false;

        if (emptyResetRect != null && emptyResetRect.contains(mx, my)) {
            click();
            // The tab is set before clearing the search, because the search responder is what
            // reruns applyFilter.
            tab = Tab.ALL;
            search.method_1852("");
            return true;
        }

        if (librariesRect().contains(mx, my)) {
            click();
            // Toggling libraries needs a full rebuild, because hidden libraries are not in allRows
            // at all.
            showLibraries = !showLibraries;
            rebuildRows();
            return true;
        }

        boolean[] counted = new boolean[1];
        List<Rect> tabs = tabRects(counted);
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).contains(mx, my)) {
                click();
                tab = Tab.values()[i];
                // A new tab starts scrolled to the top.
                scroll = 0;
                applyFilter();
                return true;
            }
        }

        int top = listTop();
        int bottom = listBottom();
        if (!Ui.inside(mx, my, listX, top, listW, bottom - top)) return false;

        // The scrollbar takes precedence over the card under it.
        int max = maxScroll();
        // While there is a scrollbar, the rightmost 5 px of the list act as the scrollbar, even
        // over a card.
        if (max > 0 && mx >= listX + listW - 5) {
            // Jumps to the proportional position. Example: a click halfway down a list with max
            // 138 sets scroll to 69.
            scroll = (my - top) / (double) (bottom - top) * max;
            clampScroll();
            return true;
        }

        // Hit tests use rowY without the intro offset, which matches the drawn switch's hit area.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int y = rowY(i);
            if (!Ui.inside(mx, my, listX, y, cardWidth(), ROW_H)) continue;
            // Any click on a card selects it, even when the row is not active.
            selectedId = r.mod.id();
            Rect t = toggleRect(i);
            Rect s = settingsRect(i);
            if (s != null && s.contains(mx, my)) {
                openSettings(r);
                return true;
            }
            // A single click toggles only on the switch; a double click anywhere on the row toggles too.
            if (r.active && Ui.inside(mx, my, t.x() - 3, t.y() - 4, t.width() + 6, t.height() + 8)) {
                click();
                requestToggle(r.mod.id());
            } else if (event.doubleClick() && r.active) {
                requestToggle(r.mod.id());
            }
            // A click on a card is consumed even when it did nothing else.
            return true;
        }
        return false;
    }

    @Override
    protected boolean onDrag(McScreen.Click event, double dx, double dy) {
        if (dialog != null) return true; // modal: never scroll what is behind the dialog
        if (profilesOpen) return superDrag(event, dx, dy);
        int max = maxScroll();
        int top = listTop();
        int bottom = listBottom();
        // Dragging from 6 px left to 2 px right of the list's edge drives the scrollbar the same
        // way a click does.
        if (max > 0 && event.x() >= listX + listW - 6 && event.x() <= listX + listW + 2) {
            scroll = (event.y() - top) / (double) (bottom - top) * max;
            clampScroll();
            return true;
        }
        // Anything else must still drive widget dragging.
        return superDrag(event, dx, dy);
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        // With the card open and no dialog, the wheel only scrolls the profile list, one 29 px row
        // per notch.
        if (profilesOpen && dialog == null) {
            profileScroll = Math.max(0, Math.min(profileScroll - scrollY * PROFILE_PITCH,
                    profileMaxScroll()));
            return true;
        }
        // Over the list the wheel scrolls one row pitch per notch. Elsewhere the event falls
        // through, unless a dialog swallows it.
        if (dialog == null && Ui.inside(mx, my, listX, listTop(), listW, listBottom() - listTop())) {
            scroll -= scrollY * PITCH;
            clampScroll();
            return true;
        }
        return dialog != null || super.method_25401(mx, my, scrollX, scrollY);
    }

    @Override
    protected boolean onKey(McScreen.Key event) {
        int key = event.key();
        if (dialog != null) {
            if (key == Keys.ESCAPE) {
                closeDialog();
                return true;
            }
            // Other keys still reach the dialog's buttons.
            return superKey(event);
        }
        if (profilesOpen) {
            if (key == Keys.ESCAPE) {
                closeProfiles();
                return true;
            }
            // Enter saves only while the name field has focus.
            if ((key == Keys.ENTER || key == Keys.KP_ENTER)
                    && method_25399() == profileName) {
                saveProfile();
                return true;
            }
            return superKey(event);
        }
        if (event.control() && key == Keys.P) {
            openProfiles();
            return true;
        }
        if (event.control() && key == Keys.F) {
            method_25395(search);
            return true;
        }
        // Escape first clears a non-empty query. With an empty query it falls through to superKey.
        if (key == Keys.ESCAPE && !query.isEmpty()) {
            search.method_1852("");
            return true;
        }
        // The arrow keys move the selection by one, clamped to the ends of the list. If the
        // selection is not found, index stays 0, so Down lands on the second row.
        if ((key == Keys.DOWN || key == Keys.UP) && !rows.isEmpty()) {
            int index = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).mod.id().equals(selectedId)) index = i;
            }
            index = Math.max(0, Math.min(rows.size() - 1, index + (key == Keys.DOWN ? 1 : -1)));
            selectedId = rows.get(index).mod.id();
            // Scrolls just enough to bring the row fully into view. Example: row 7 starts at 203
            // px; with 149 px visible and scroll 0, scroll becomes 203 + 26 - 149 = 80.
            int y = index * PITCH;
            int visible = listBottom() - listTop();
            if (y < scroll) scroll = y;
            else if (y + ROW_H > scroll + visible) scroll = y + ROW_H - visible;
            clampScroll();
            return true;
        }
        // Enter toggles the selected row, unless a focused button takes the key itself.
        class_364 focused = method_25399();
        // A focused button handles Enter itself.
        boolean onButton = focused instanceof class_4185;
        if (!onButton && (key == Keys.ENTER || key == Keys.KP_ENTER)) {
            // Only active rows toggle on Enter.
            if (selectedRow() != null && selectedRow().active) {
                requestToggle(selectedId);
                return true;
            }
        }
        return superKey(event);
    }

    /**
     * Click feedback for hand-drawn controls that are not buttons.
     */
    private void click() {
        field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    // -------------------------------------------------------- test accessors

    public void setQuery(String text) {
        // Goes through the edit box so the responder refilters as if the text had been typed.
        search.method_1852(text);
    }

    /**
     * Bounds of the switch as laid out for the current scroll, or empty when the filter hides the
     * mod.
     */
    public Optional<Rect> toggleBounds(String modId) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).mod.id().equals(modId)) return Optional.of(toggleRect(i));
        }
        return Optional.empty();
    }

    public Optional<ModSwitchService.State> shownState(String modId) {
        return rows.stream().filter(r -> r.mod.id().equals(modId)).findFirst().map(Row::state);
    }

    public int visibleRows() {
        return rows.size();
    }

    public List<String> lastErrors() {
        return lastErrors;
    }

    public ModSwitchService.AddReport lastDrop() {
        return lastDrop;
    }

    public boolean profilesOpen() {
        return profilesOpen;
    }

    /** The apply button of a listed profile, while it is shown. */
    public Optional<Rect> profileApplyBounds(String name) {
        // Only buttons that are currently visible count, so a row clipped by scrolling reports
        // empty.
        for (int i = 0; i < profileList.size() && i < profileButtons.size(); i++) {
            StyledButton b = profileButtons.get(i)[0];
            if (profileList.get(i).name().equals(name) && b.field_22764) {
                return Optional.of(new Rect(b.method_46426(), b.method_46427(), b.method_25368(), b.method_25364()));
            }
        }
        return Optional.empty();
    }

    /** Where a toast's undo sits, so a click reaches the real hit rect instead of guessing. */
    public Optional<Rect> toastUndoBounds() {
        return Optional.ofNullable(toastUndoRect);
    }

    /** The profile the header chip shows. */
    public Optional<String> shownProfile() {
        return Optional.ofNullable(activeProfile);
    }

    public boolean dialogOpen() {
        return dialog != null;
    }

    /** Title, lines and mod names of the open dialog, for assertions. */
    public String dialogText() {
        if (dialog == null) return "";
        StringBuilder text = new StringBuilder(dialog.title().getString());
        for (class_2561 line : dialog.lines()) text.append('\n').append(line.getString());
        for (String id : dialog.mods()) text.append('\n').append(displayName(id));
        return text.toString();
    }

    /** Click targets on screen: toggles, rows, chips, tabs and visible widgets. */
    public List<int[]> testTargets() {
        // Collects the centres of everything clickable: the switches and text of visible rows, the
        // recorded rects, the tab pills and the visible widgets.
        List<int[]> out = new ArrayList<>();
        int top = listTop();
        int bottom = listBottom();
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            // Uses the same visibility rule as drawList.
            if (y + ROW_H < top || y > bottom) continue;
            Rect t = toggleRect(i);
            out.add(new int[] {t.x() + t.width() / 2, t.y() + t.height() / 2});
            out.add(new int[] {listX + 40, y + ROW_H / 2});
        }
        for (Rect r : new Rect[] {profileChipRect, toastUndoRect, emptyResetRect, quitRect}) {
            if (r != null) out.add(new int[] {r.x() + r.width() / 2, r.y() + r.height() / 2});
        }
        for (Rect r : tabRects(new boolean[1])) {
            out.add(new int[] {r.x() + r.width() / 2, r.y() + r.height() / 2});
        }
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 w && w.field_22764) {
                out.add(new int[] {w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2});
            }
        }
        return out;
    }

    /** Whether the community link button is shown. */
    public boolean hasDiscordButton() {
        return discordButton != null && discordButton.field_22764;
    }

    public String toastText() {
        return toastText == null ? "" : toastText.getString();
    }

    /**
     * Immutable description of a modal: title, text lines, mod ids shown as chips, accent colour,
     * and actions in left-to-right button order.
     */
    @Environment(EnvType.CLIENT)
    private record Dialog(class_2561 title, List<class_2561> lines, List<String> mods, int accent,
                          List<DialogAction> actions) {
    }

    /** One dialog button. */
    @Environment(EnvType.CLIENT)
    private record DialogAction(class_2561 label, StyledButton.Kind kind, Runnable run) {
    }
}
