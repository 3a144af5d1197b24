/*
 * Holds the sampler's editing state, builds every control at fixed coordinates on a 1600 by 1000
 * design canvas, and maps that canvas to the screen. The large layout uses one uniform scale,
 * centered. The compact layout uses a list of Viewport objects, each showing a rectangle of the
 * canvas at its own origin, scale and scroll. layout() and setDisplay() set the screen size and
 * pixel density, which decide the layout family and the compact scales. computeCompact() rebuilds
 * the viewport list on each draw, touch-down and screenOf() call. Touches are captured per pointer
 * id and follow that widget until up or cancel. frame() reads the engine's counters, keeps sample
 * pinning and pending previews going, and returns the delay before the next frame.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;
import android.graphics.RectF;

import fr.mirafen.spectra.engine.Engine;
import fr.mirafen.spectra.engine.ParamDef;
import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.Sample;
import fr.mirafen.spectra.engine.SampleBank;
import fr.mirafen.spectra.engine.TrackPattern;
import fr.mirafen.spectra.engine.TrackType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The controller: owns the editing state (current track/step/page/tab), builds the widget tree on a
 * 1600x1000 design canvas, lays it out over the screen (scaled, or as compact pages) and routes touches.
 */
public final class Ui {
    // Design canvas size.
    public static final float W = 1600f, H = 1000f;
    // Track list : a single column of rows, top-to-bottom.
    public static final float TRK_L = 8f, TRK_R = 232f, ROWS_T = 126f, ROWS_B = 870f, ROW_H = 62f;
    // Step grid and its header.
    public static final float GRID_L = 240f, GRID_R = 1046f, COL_W = 50.375f; // COL_W = (GRID_R - GRID_L) / 16
    public static final float HEAD_T = 80f, HEAD_B = 120f;
    // Right editing panel.
    public static final float PAN_L = 1056f, PAN_T = 80f, PAN_R = 1592f, PAN_B = 870f;
    // Bottom performance strip.
    public static final float BOT_T = 884f, BOT_B = 990f;
    /**
     * Vertical band of the top bar in design units; the compact top viewports cover roughly y
     * 6..68.
     */
    public static final float TOP_T = 8f, TOP_B = 64f;
    // Page rail of the compact layout, placed below the design canvas.
    public static final float NAV_W = 104f, NAV_STEP = 80f, NAV_BH = 72f, NAV_Y = 1100f;
    /**
     * Values held by layoutPref; setLayoutPref clamps any input into 0..2, so an out-of-range
     * preference becomes auto or compact rather than failing.
     */
    public static final int LAYOUT_AUTO = 0, LAYOUT_LARGE = 1, LAYOUT_COMPACT = 2;
    /**
     * Sizes every per-pointer array below; the touch handlers ignore any pointer id outside 0..63.
     */
    public static final int MAX_POINTERS = 64;
    public static final int VIEW_GRID = 0, VIEW_PADS = 1;
    /**
     * Tab indices of the editing panel; setTab forwards them to the panel, which owns the switch.
     */
    public static final int TAB_SOUND = 0, TAB_STEP = 1, TAB_TRACK = 2, TAB_FX = 3, TAB_MOD = 4, TAB_SEQ = 5;
    // Compact pages.
    public static final int CP_GRID = 0, CP_EDIT = 1, CP_PADS = 2, CP_KEYS = 3, CP_LIVE = 4;
    /**
     * Indexed by the CP_* constants; buildNav makes one rail button per entry, in this order, and
     * pairs each with a five-entry color array, so adding a page means growing both.
     */
    public static final String[] CP_NAMES = {"GRILLE", "ÉDITION", "PADS", "CLAVIER", "LIVE"};

    // Identity.
    public final Theme th;
    public final Engine engine;
    public final Store store;
    /**
     * May stay null until setHost; every call through it below is guarded, so the controller works
     * headless.
     */
    private Host host;
    public Project prj;
    /**
     * Pattern being edited, which can differ from the one the engine plays (engine.uiPattern);
     * taken from prj.current at construction and in setProject, then changed by the pattern slots.
     */
    public int editPat;

    // Selection / navigation state.
    public int track = 0, step = -1, page;
    /**
     * With follow set, frame() moves page to the playing page. rec makes audition ask the engine
     * to record, but only while playing.
     */
    public boolean follow = true, lockMode, rec;
    public int view = VIEW_GRID;     // VIEW_GRID | VIEW_PADS
    public int tab = TAB_SOUND;      // TAB_SOUND .. TAB_SEQ
    /**
     * Step held down on the grid, -1 when none. lockStep honors it only when heldTrack is the
     * current track, and frame() will not turn pages while it is set.
     */
    public int heldStep = -1, heldTrack = -1;
    // Per-track note memory: a fresh tap re-activates a step with it.
    public final int[] lastNote = new int[TrackType.COUNT];
    /**
     * Reset by fitOctave to 0..7 each time the track or its sample changes.
     */
    public int octave = 3;           // keyboard base octave
    // Copy-paste clipboard.
    public TrackPattern clipTrack; public Project.Pattern clipPattern; public int clipTrackType = -1;
    /**
     * Set by layout() through wantCompact(); it switches draw() and the touch handlers between the
     * viewport path and the single scaled canvas.
     */
    public boolean compact;
    // Widget captured per pointer, and knobs currently grabbed.
    private final W[] capture = new W[MAX_POINTERS];
    /**
     * Maintained by knobGrab as knobs report being grabbed or released.
     */
    private final ArrayList<Knob> grabbed = new ArrayList<>();
    /**
     * Current compact page, one of CP_*; it only changes what is drawn while compact is set.
     */
    public int cpage = CP_GRID;
    public int layoutPref = LAYOUT_AUTO; // 0 = auto by screen size, 1 = large, 2 = compact
    /**
     * Set by computeCompact: the full track count when the grid fits, else as many 62-unit rows as
     * the height allows, at least one.
     */
    public int rowsShown = TrackType.COUNT; // rows shown on the compact grid page
    /**
     * Kept in 0..COUNT-rowsShown by scrollRows and computeCompact.
     */
    public int rowFirst;             // first visible row
    /**
     * Row range for the current drawing pass; drawCompact narrows it for the rows viewport and
     * restores the full range after each viewport.
     */
    int rowFrom = 0, rowTo = TrackType.COUNT; // rows drawn by the current viewport pass
    /**
     * Last track frame() scrolled into view, so the scroll to the selected row happens once per
     * track change and not on every frame.
     */
    private int rowTrackSeen = -1;
    /**
     * Scroll offset of the rows viewport in design units. It follows the finger freely while
     * dragging, and scrollRows snaps it to rowFirst * ROW_H.
     */
    private float rowScroll;
    // Transient toast.
    private String toast; private long toastUntil;
    // Sample waiting to load before it is previewed; last sample pinning time.
    int pendingPreview = -1; private long lastPin = -1000L;
    // Confirmation dialog: shown above everything, cancelled by back.
    private String confirmText; private Runnable confirmAction;
    /**
     * All timing here (toasts, tap tempo, flashes, sample pinning) reads this field rather than a
     * clock, and the constants it is compared with are milliseconds.
     */
    public long now;

    // Widget tree.
    private final Group root, top, bottom, nav, modal;
    public final TrackList tracks;
    public final Grid grid;
    public final Pads pads;
    public final Panel panel;
    public final Browser browser;
    public final Menu menu;

    // Widgets shown by each compact viewport.
    private W[] itTop, itGrid, itHead, itPanel, itPads, itBottom, itBrowser, itMenu, itModal, itNav;

    // Large layout: the design canvas scaled and centered on the screen.
    private float scale = 1f, offX, offY;
    /**
     * Start at 1 so the scale divisions never divide by zero before layout(); setLayoutPref also
     * reads scrW > 1 as the sign that a screen size is known.
     */
    private int scrW = 1, scrH = 1;
    /**
     * Default equals 320 dpi: 320 / 25.4 = 12.598425 pixels per millimeter, replaced by
     * setDisplay.
     */
    private float pxPerMm = 12.598425f;
    // Compact layout: base scale and margin, in pixels.
    private float compactScale = 1f, compactMargin = 4f;
    /**
     * Viewports of the current compact page in drawing order; later entries are drawn above and
     * win hit tests in vpAt.
     */
    private final ArrayList<Viewport> vps = new ArrayList<>();
    private final Viewport vTopL = new Viewport(), vTopR = new Viewport(), vRail = new Viewport();
    private final Viewport vHead = new Viewport(), vRows = new Viewport();
    private final Viewport vEdit1 = new Viewport(), vEdit2 = new Viewport(), vPads = new Viewport();
    private final Viewport vKeyHead = new Viewport(), vKeys = new Viewport();
    private final Viewport vLive1 = new Viewport(), vLive2 = new Viewport();
    private final Viewport vBrowser = new Viewport(), vMenu = new Viewport(), vConfirm = new Viewport();
    /**
     * The viewport each pointer went down in, kept so its moves and up map through the same
     * transform even if the finger leaves it.
     */
    private final Viewport[] vpOf = new Viewport[MAX_POINTERS]; // viewport a pointer went down in
    private final boolean[] scrolling = new boolean[MAX_POINTERS]; // pointer scrolling its viewport
    private final float[] downX = new float[MAX_POINTERS], downY = new float[MAX_POINTERS], lastY = new float[MAX_POINTERS];
    /**
     * spans holds top/bottom pairs of panel widgets for panelSplit; 1024 floats allow 512 widgets,
     * and further ones are dropped from the split cost.
     */
    private int spanCount; private float spanLow;
    private final float[] spans = new float[1024];

    // Last trigger counters seen per track, and the time each track last flashed.
    private int[] lastTrig = new int[TrackType.COUNT];
    /**
     * Time each track last triggered or was auditioned; frame() keeps animating for 200 ms after
     * it so the flash can fade.
     */
    public final long[] flash = new long[TrackType.COUNT];

    /**
     * Builds the tree in z-order: later children of root draw above earlier ones, which is why the
     * browser and menu come after the panels and the confirm group comes last.
     */
    public Ui(Theme th, Engine engine, Project prj, Store store) {
        this.th = th; this.engine = engine; this.store = store;
        this.prj = prj;
        // Every track starts from its type's default note, the same reset setProject applies.
        for (int i = 0; i < TrackType.COUNT; i++) lastNote[i] = TrackType.defaultNote(i);
        editPat = prj.current;

        root = new Group(this);
        root.at(0, 0, W, H);
        top = root.add(new Group(this)); top.at(0, 0, 1600, 74);
        tracks = root.add(new TrackList(this));
        grid = root.add(new Grid(this));
        pads = root.add(new Pads(this));
        panel = root.add(new Panel(this));
        browser = root.add(new Browser(this));
        bottom = root.add(new Group(this)); bottom.at(0, 880, 1600, 1000);
        menu = root.add(new Menu(this));
        modal = root.add(new Confirm(this)); // last: the dialog sits above everything else

        buildTop();
        buildBottom();
        // Placed at y 1100, below the 1000-unit canvas, so the large layout, which only draws
        // root, never shows the page rail.
        nav = new Group(this); nav.at(0, NAV_Y, NAV_W, NAV_Y + 560);
        buildNav();

        // Widget lists drawn by each compact viewport; several viewports share one list and show
        // different parts of it by their source rectangles.
        itTop = new W[] {top};
        itGrid = new W[] {tracks, grid};
        itHead = new W[] {grid};
        itPanel = new W[] {panel};
        itPads = new W[] {pads};
        itBottom = new W[] {bottom};
        itBrowser = new W[] {browser};
        itMenu = new W[] {menu};
        itModal = new W[] {modal};
        itNav = new W[] {nav};
    }

    public void setHost(Host host) { this.host = host; }
    public Host host() { return host; }

    public void setProject(Project prj) {
        // track and rowFirst are kept across projects, while the step selection, page and note
        // memory are reset and the browser is closed.
        this.prj = prj; engine.setProject(prj); editPat = prj.current;
        step = -1; heldStep = -1; page = 0;
        for (int i = 0; i < TrackType.COUNT; i++) lastNote[i] = TrackType.defaultNote(i);
        browser.close();
        panel.rebuild(); redraw();
    }

    // Accessors used by widgets.
    public Project.Pattern pat() { return prj.patterns[editPat]; }
    /**
     * Track pattern of the current track inside the edited pattern, not the playing one.
     */
    public TrackPattern tp() { return pat().t[track]; }
    public Project.Track trk() { return prj.tracks[track]; }
    public boolean playing() { return engine.uiPlaying; }
    /**
     * True only when the engine is playing the very pattern under edit, which gates page following
     * in frame().
     */
    public boolean editIsPlaying() { return playing() && engine.uiPattern == editPat; }
    /** Step held on the current track, or the selected step in lock mode, else -1. */
    public int lockStep() { return heldStep >= 0 && heldTrack == track ? heldStep : lockMode && step >= 0 ? step : -1; }

    public void setTab(int t) { panel.setTab(t); }

    // Selection / navigation.
    public void select(int track) {
        // Re-selecting the current track returns early, so a tap on it keeps the selected step.
        if (track == this.track) return;
        this.track = track; this.step = -1; browser.trackChanged(); fitOctave(); panel.rebuild(); redraw();
    }

    // Sample of a track (P1); the per-step sample honors P1 p-locks.
    public Sample sampleOf(int trk) {
        // Reads the track's sample parameter and turns that stored value into a bank index before
        // lookup.
        return SampleBank.get(SampleBank.index(prj.tracks[trk].p[TrackType.SAMPLE]));
    }
    public Sample stepSample(int trk, int s) {
        TrackPattern tp = pat().t[trk];
        // Reads the step's lock on parameter 0 with -1 as the default, so a negative result means
        // no sample lock; a negative step skips the lookup and also falls back to the track's
        // sample.
        float v = s >= 0 ? tp.lockValue(s, 0, -1f) : -1f;
        return v >= 0 ? SampleBank.get(SampleBank.index(v)) : sampleOf(trk);
    }
    public Sample shownSample() {
        int ls = lockStep();
        return ls >= 0 ? stepSample(track, ls) : sampleOf(track);
    }
    // Parameter value as shown: the locked value of the lock step if there is one.
    public float shownParam(int di) {
        // base is the track value; with a lock step, lockValue returns that step's lock on
        // parameter di, or base when the step has none.
        float base = prj.tracks[track].p[di];
        int ls = lockStep();
        return ls >= 0 ? tp().lockValue(ls, di, base) : base;
    }

    // Note mapping : keyboard key => note relative to the track sample's root.
    public static int refNote(Sample s) { return s != null && s.root >= 0 ? s.root : 60; }
    /**
     * Maps a key to a note so that key 60 plays the sample at its root. With a root of 48, key 60
     * gives 60 + 60 - 48 = 72, clamped to 0..127; refNote falls back to 60 when the sample or its
     * root is unknown.
     */
    public int keyToNote(int track, int key) {
        return Math.max(0, Math.min(127, 60 + key - refNote(sampleOf(track))));
    }
    public static String noteText(Sample s, int n) {
        int dif = n - 60;
        // Without a known root the text is the offset from 60 ("+5", "-3", "0"); with one it is a
        // note name. n = 65 with root 48 names note 53.
        return s == null || s.root < 0 ? dif == 0 ? "0" : dif > 0 ? "+" + dif : String.valueOf(dif)
            : ParamDef.noteName(Math.max(0, Math.min(127, dif + s.root)));
    }
    /** Keyboard base octave: two octaves below the track sample's reference note, within 0..7. */
    public void fitOctave() {
        // Root 60 gives 60 / 12 - 2 = 3; root 24 gives 0; root 127 gives 8, clamped to 7.
        octave = Math.max(0, Math.min(7, refNote(sampleOf(track)) / 12 - 2));
    }
    public String trackName(int t) { return prj.tracks[t].name; }
    // Previews a bank sample, loading it first if needed (frame() starts it once loaded).
    public void previewSample(int idx) {
        // Unknown bank indices are ignored.
        Sample s = SampleBank.get(idx);
        if (s == null) return;
        // When the sample is not loaded yet, any running preview is stopped, the index is
        // remembered and a load is requested; frame() starts the preview once the sample reports
        // loaded.
        if (s.loaded()) { pendingPreview = -1; engine.preview(idx); }
        else { engine.preview(-1); pendingPreview = idx; SampleBank.request(idx); redraw(); }
    }

    /** Assign a bank sample as a P1 p-lock on a step (step >= 0), matching the step's loop mode to the
     * sample, or as the track's sample (step < 0). */
    public void assignSample(int track, int step, int idx) {
        // A negative step writes the track's own sample; a step of 0 or more writes a per-step
        // lock and may also lock that step's mode.
        Sample s = SampleBank.get(idx);
        if (s == null) return;
        if (step >= 0) {
            TrackPattern tp = pat().t[track];
            // setLock returns false when the step can take no more locks; the toast reports it and
            // the mode is left untouched.
            if (!tp.setLock(step, TrackType.SAMPLE, SampleBank.value(idx))) { toast("4 p-locks au maximum par pas"); return; }
            // Effective mode of the step: its lock on parameter 4 when present (non-negative),
            // converted to a mode index, else the track's mode.
            float lm = tp.lockValue(step, 4, -1f);
            int cur = lm >= 0 ? TrackType.DEFS[TrackType.MODE].index(lm) : TrackType.mode(prj.tracks[track].p);
            // A looping sample forces a loop mode and a one-shot sample forces the one-shot mode,
            // and only when the current mode disagrees, so a compatible mode the user chose is
            // kept.
            if (s.loop && !TrackType.loopMode(cur)) tp.setLock(step, TrackType.MODE, TrackType.DEFS[TrackType.MODE].ofIndex(TrackType.M_LOOP));
            else if (!s.loop && TrackType.loopMode(cur)) tp.setLock(step, TrackType.MODE, TrackType.DEFS[TrackType.MODE].ofIndex(TrackType.M_ONE));
        } else {
            float[] p = prj.tracks[track].p;
            TrackType.setSample(p, idx, true);
            // The octave follows the current track's sample only, so other tracks' changes leave
            // it alone.
            if (track == this.track) fitOctave();
        }
        redraw();
    }

    // Step editing.
    public void selectStep(int track, int step) {
        // Changing track rebuilds the panel for the new track type; staying on the same track only
        // refreshes it.
        if (track != this.track) {
            this.track = track; browser.trackChanged(); fitOctave(); panel.rebuild();
        }
        this.step = step;
        panel.refresh(); redraw();
    }

    public void setStep(int track, int step, boolean on) {
        TrackPattern tp = pat().t[track];
        // Only indices 0..63 are written; others are silently ignored.
        if (step >= 0 && step < 64) {
            // A step re-activated with the default note and no locks takes the last played note.
            if (on && !tp.on(step) && tp.note[step] == TrackType.defaultNote(track)
                && !tp.hasLocks(step)) tp.note[step] = (byte) lastNote[track];
            // The note copy happens before the flag is set because it tests !tp.on(step), which is
            // only true while the step is still off.
            tp.setFlag(step, TrackPattern.ON, on);
        }
    }

    // Audition through the engine; with REC on during playback it is recorded.
    public void audition(int track, int note, int vel) {
        // The last argument is true only while REC is armed and the transport runs, so auditions
        // while stopped are never recorded.
        engine.noteOn(track, note, vel, rec && playing());
        flash[track] = now;
    }

    public void auditionOff(int track) { engine.noteOff(track); }

    // Host plumbing used by widgets.
    public void redraw() { if (host != null) host.redraw(); }
    /**
     * Every host call is skipped when no host is attached.
     */
    public void haptic() { if (host != null) host.haptic(); }
    public void request(int code, int arg) { if (host != null) host.request(code, arg); }
    /**
     * The toast lasts 2600 ms from now; frame() clears it afterwards.
     */
    public void toast(String s) { toast = s; toastUntil = now + 2600; redraw(); }
    /**
     * A non-null text makes the Confirm group visible; its first line is drawn as a title and the
     * rest, split on newlines, in smaller text.
     */
    public void confirm(String text, Runnable action) { confirmText = text; confirmAction = action; redraw(); }

    /**
     * remove() drops one occurrence, so a knob grabbed twice must be released twice.
     */
    void knobGrab(Knob k, boolean on) { if (on) grabbed.add(k); else grabbed.remove(k); }

    // Top bar : title, transport, tempo, swing, pattern slots, chain, rec, view switch, load meter, menu.
    private void buildTop() {
        // Hidden in compact mode; its position (x 14..226) also lies outside both compact top
        // viewports.
        top.add(new W(this) {
            public boolean visible() { return !compact; }
            public void draw(Canvas c, Theme t) {
                t.text(c, "SPECTRA", r.left, r.centerY() - 1, 25, Theme.TEXT, true, -1);
                t.text(c, "12", t.width("SPECTRA", 25, true) + r.left + 6, r.centerY() - 1, 25, Theme.ACID, true, -1);
                t.text(c, "KESTREL · SAMPLER", r.left + 2, r.bottom + 6, 11, Theme.DIM, false, -1);
            }
        }).at(14, 8, 226, 56);
        top.add(new Btn(this, null) {
            public boolean on() { return playing(); }
            public void tap() { if (playing()) engine.stop(); else engine.play(); redraw(); }
            // The icon is chosen at draw time, so it follows transport changes made elsewhere.
            public void draw(Canvas c, Theme t) { icon = playing() ? ICON_STOP : ICON_PLAY; super.draw(c, t); }
        }.icon(Btn.ICON_PLAY)).at(236, 8, 316, 64);
        top.add(new Bpm(this)).at(326, 8, 446, 64);
        top.add(new Btn(this, "TAP") {
            public void press() { tapTempo(); }
        }.size(17)).at(452, 8, 508, 64);
        top.add(new Swing(this)).at(518, 8, 608, 64);
        // Eight slots at a 49-unit pitch, each 44 wide: slot i spans x 620+49i to 664+49i, so the
        // last ends at 1007.
        for (int i = 0; i < 8; i++) top.add(new PatSlot(this, i)).at(i * 49 + 620, 8, i * 49 + 620 + 44, 64);
        top.add(new Btn(this, "CHAÎNE") {
            public boolean on() { return prj.chainOn; }
            public void tap() {
                prj.chainOn = !prj.chainOn;
                toast(prj.chainOn ? "Chaîne active : les patterns s'enchaînent (éditer dans SEQ)"
                    : "Chaîne coupée : le pattern choisi tourne en boucle");
            }
        }.size(16).color(Theme.CYAN)).at(1018, 8, 1100, 64);
        top.add(new Btn(this, "REC") {
            public boolean on() { return rec; }
            public boolean blink() { return rec && playing(); }
            public void tap() {
                rec = !rec;
                toast(rec ? "Enregistrement : les pads et le clavier écrivent dans le pattern pendant la lecture"
                    : "Enregistrement coupé");
            }
        }.icon(Btn.ICON_REC).size(16).color(Theme.RED)).at(1108, 8, 1186, 64);
        // Label and highlight both read view, so the button always names the view it would switch
        // to.
        top.add(new Btn(this, "PADS") {
            public boolean on() { return view == VIEW_PADS; }
            public String text() { return view == VIEW_PADS ? "GRILLE" : "PADS"; }
            public void tap() {
                view = view == VIEW_PADS ? VIEW_GRID : VIEW_PADS;
                // Gestures in progress on both views are cancelled so a held step or pad does not
                // stay active while its view is hidden.
                grid.cancelAll(); pads.cancelAll(); redraw();
            }
        }.size(17).color(Theme.VIOLET)).at(1194, 8, 1296, 64);
        // Sample loading progress while pinned samples load, else the DSP load and underruns.
        top.add(new W(this) {
            // While pinned samples are still loading the meter shows progress; otherwise it shows
            // the host's DSP load and any underrun count.
            public void draw(Canvas c, Theme t) {
                t.fillRR(c, r, 8, Theme.SURF);
                t.strokeRR(c, r, 8, 1.2f, Theme.LINE);
                if (SampleBank.pinnedPending() > 0) {
                    int total = SampleBank.pinnedCount();
                    // done counts pinned samples already loaded: 10 pinned with 3 pending gives 7
                    // / 10.
                    int done = total - SampleBank.pinnedPending();
                    String err = SampleBank.error();
                    t.text(c, err != null ? "ERREUR" : "SAMPLES", 12 + r.left, 17 + r.top, 13,
                        err != null ? Theme.RED : Theme.DIM, false, -1);
                    t.text(c, done + " / " + total, r.right - 12, r.top + 17, 16, Theme.AMBER, false, 1);
                    float x0 = r.left + 12, x1 = r.right - 12, y = r.bottom - 15;
                    t.line(c, x0, y, x1, y, 6, Theme.FAINT);
                    // The bar is only drawn when total is positive, which avoids dividing by zero.
                    if (total > 0) t.line(c, x0, y, x0 + (x1 - x0) * done / total, y, 6, Theme.AMBER);
                } else {
                    float load = host != null ? host.dspLoad() : 0f;
                    // Colour steps: below 50 % load, below 80 %, and anything higher.
                    int col = load < .5f ? Theme.ACID : load < .8f ? Theme.AMBER : Theme.RED;
                    t.text(c, "DSP", r.left + 12, r.top + 17, 13, Theme.DIM, false, -1);
                    t.text(c, String.format(Locale.ROOT, "%.0f %%", 100f * load), r.right - 12, r.top + 17, 18, col, false, 1);
                    float x0 = r.left + 12, x1 = r.right - 12, y = r.bottom - 15;
                    t.line(c, x0, y, x1, y, 6, Theme.FAINT);
                    // The fill is clamped to the track length even when the load passes 100 %.
                    t.line(c, x0, y, x0 + (x1 - x0) * Math.min(1f, load), y, 6, col);
                    int underruns = host != null ? host.underruns() : 0;
                    if (underruns > 0) t.text(c, "décroch. " + underruns, r.centerX(), r.bottom + 7, 11, Theme.AMBER, false, 0);
                }
            }
        }).at(1304, 8, 1440, 64);
        top.add(new Btn(this, "MENU") {
            public void tap() { openMenu(Menu.SEC_PROJECTS); }
        }.icon(Btn.ICON_MENU).size(17)).at(1450, 8, 1592, 64);
    }

    /** Hardware back : close dialogs top-down; true = consumed. */
    public boolean back() {
        // Layers close top-down, one per press: dialog, picker, browser, then menu. Closing the
        // dialog drops its action without running it, and false lets the host handle the press.
        if (confirmText != null) { confirmText = null; confirmAction = null; redraw(); }
        else if (panel.picker.visible()) panel.picker.close();
        else if (browser.visible()) browser.close();
        else if (menu.isOpen()) menu.close();
        else return false;
        return true;
    }
    /**
     * Touches are cancelled first so no widget under the menu keeps a captured pointer.
     */
    public void openMenu(int page) { cancelAllTouches(); menu.open(page); redraw(); }

    /**
     * Ring buffer of the last five tap times; nTaps keeps counting and is taken modulo 5 for
     * indexing.
     */
    private final long[] taps = new long[5]; private int nTaps;
    void tapTempo() {
        long t = now;
        // A gap over 2000 ms since the previous tap starts a fresh measurement.
        if (nTaps > 0 && t - taps[(nTaps - 1) % taps.length] > 2000) nTaps = 0; // pause => restart
        taps[nTaps % taps.length] = t; nTaps++;
        // n taps give n-1 intervals; with the five-slot buffer at most four intervals are
        // averaged.
        int n = Math.min(nTaps, taps.length); // mean of the last n-1 intervals (at least 3 taps)
        if (n >= 3) {
            // t0 is the oldest tap kept and t1 the newest, so the mean is the total span divided
            // by n-1.
            long t0 = taps[(nTaps - n) % taps.length], t1 = taps[(nTaps - 1) % taps.length];
            float ivl = (t1 - t0) / (float) (n - 1);
            // 600000 / interval is tenths of BPM. Taps 500 ms apart give 1200, rounded and divided
            // by 10 to 120.0 BPM, clamped to 60..250.
            if (ivl > 0) { prj.bpm = Math.max(60, Math.min(250, Math.round(600000f / ivl) / 10f)); redraw(); }
        }
    }

    // Rolls (held) ; filter sweep ; dub throws REV / DLY ; pump depth ; volume.
    private void buildBottom() {
        // Label cell for the roll buttons, showing the current track's name in its colour, shrunk
        // to fit.
        bottom.add(new W(this) {
            public void draw(Canvas c, Theme t) {
                t.text(c, "ROLL", r.centerX(), r.top + 20, 14, Theme.DIM, false, 0);
                String name = trackName(track);
                t.text(c, name, r.centerX(), r.bottom - 22, t.fit(name, 15, r.width() - 4, false),
                    TrackType.COLORS[track], false, 0);
            }
        }).at(12, 884, 76, 990);
        final String[] rl = {"1/4", "1/8", "1/16", "1/32"};
        // Tick counts paired by index with the labels; each division halves the previous one.
        final int[] rt = {96, 48, 24, 12};
        for (int i = 0; i < 4; i++) {
            final int k = i;
            bottom.add(new Btn(this, rl[i]) {
                public boolean on() { return engine.rollTicks == rt[k]; }
                // A roll applies to the current track only, through a single-bit mask.
                public void press() { engine.rollMask = 1 << track; engine.rollTicks = rt[k]; }
                // Only the button whose length is still active clears the roll, so releasing an
                // older button after a newer one was pressed leaves the newer roll running.
                public void release() { if (engine.rollTicks == rt[k]) { engine.rollTicks = 0; engine.rollMask = 0; } }
            }.size(19).color(Theme.MAGENTA)).at(82 + i * 82, 884, 76 + 82 + i * 82, 990);
        }
        // LP ‹ › HP filter, with a dead zone around the center.
        bottom.add(new Slider(this, new Val() {
            // Maps the bipolar filter -1..1 onto the slider's 0..1: -1 gives 0, 0 gives .5.
            public float get() { return (prj.fx.filter + 1f) * .5f; }
            // Inverse mapping with a dead zone: v = .51 gives f = .02, below .03, so the filter
            // snaps to exactly 0.
            public void set(float v) { float f = 2f * v - 1f; prj.fx.filter = Math.abs(f) < .03f ? 0 : f; }
            public float def() { return .5f; }
            public boolean bipolar() { return true; }
            public int color() { return Theme.CYAN; }
            public String label() { return "FILTRE  LP ‹ › HP"; }
            public String text() {
                // Shows the open state near zero, else the side and amount: -.4 reads "LP 40%".
                float f = prj.fx.filter;
                return Math.abs(f) < .005f ? "OUVERT" : (f < 0 ? "LP " : "HP ") + Math.round(Math.abs(f) * 100) + "%";
            }
        })).at(420, 884, 800, 990);
        // Two throw buttons side by side, reverb first, then delay.
        bottom.add(new Throw(this, false)).at(812, 884, 914, 990);
        bottom.add(new Throw(this, true)).at(922, 884, 1024, 990);
        bottom.add(new Slider(this, new Val() {
            public float get() { return prj.fx.pumpDepth; }
            public void set(float v) { prj.fx.pumpDepth = v; }
            public float def() { return .6f; }
            public int color() { return Theme.MAGENTA; }
            public String label() { return "POMPE"; }
            public String text() { return Math.round(prj.fx.pumpDepth * 100) + "%"; }
        })).at(1036, 884, 1290, 990);
        bottom.add(new Slider(this, new Val() {
            public float get() { return prj.fx.volume; }
            public void set(float v) { prj.fx.volume = v; }
            public float def() { return 1f; }
            public String label() { return "VOLUME"; }
            public String text() {
                // Shows 40 * log10(v) in dB: v = .5 gives -12.0 dB, and values below .002 show
                // minus infinity.
                float v = prj.fx.volume;
                return v < .002f ? "-∞" : String.format(Locale.ROOT, "%.1f dB", 20f * (float) Math.log10(v) * 2f);
            }
        })).at(1302, 884, 1592, 990);
    }

    // Held throw : pushes the track's reverb or delay send to full, restored on release.
    static final class Throw extends Btn {
        /**
         * saved and savedTrack remember the send value and the track it came from between press
         * and release.
         */
        final boolean delay; private float saved; private int savedTrack = -1;
        /**
         * Fixed amber colour and size 18 are set here rather than by the caller.
         */
        Throw(Ui u, boolean delay) { super(u, delay ? "DLY ↑" : "REV ↑"); this.delay = delay; color = Theme.AMBER; size = 18; }
        public boolean on() { return pressed(); }
        public void press() {
            // The track is captured at press, so release restores the same track even if the
            // selection changed meanwhile.
            savedTrack = ui.track; Project.Track t = ui.prj.tracks[savedTrack];
            saved = delay ? t.dly : t.rev;
            if (delay) t.dly = 1f; else t.rev = 1f;
        }
        public void release() {
            // A release without a matching press does nothing, since savedTrack stays -1.
            if (savedTrack < 0) return;
            Project.Track t = ui.prj.tracks[savedTrack];
            if (delay) t.dly = saved; else t.rev = saved;
            savedTrack = -1;
        }
        public void draw(Canvas c, Theme t) { super.draw(c, t);
            t.text(c, "maintenir", r.centerX(), r.bottom - 12, 11, Theme.DIM, false, 0); }
    }

    // Tempo display : vertical drag changes it by 1/6 BPM per unit, horizontal drag finely.
    static final class Bpm extends W {
        /**
         * acc holds fractional BPM not yet applied; pid is the one pointer allowed to drag, -1
         * when idle.
         */
        private float acc, lx, ly; private int pid = -1;
        Bpm(Ui ui) { super(ui); }
        public boolean down(int pid, float lx, float ly) {
            // A second finger is refused while one already drags.
            if (this.pid >= 0) return false;
            this.pid = pid; this.lx = lx; this.ly = ly; acc = 0;
            return true;
        }
        public void move(int id, float lx, float ly) {
            if (id != pid) return;
            // dy is positive when the finger moves up, so upward drags raise the tempo.
            float dy = this.ly - ly, dx = lx - this.lx;
            this.lx = lx; this.ly = ly;
            acc = dy / 6f + dx / 60f + acc;
            // Only whole tenths are applied and the remainder stays in acc. A 3-unit upward move
            // adds .5, applied as 5 tenths; acc = -.25 gives -2 tenths (the cast truncates toward
            // zero), leaving -.05.
            int tenths = (int) (acc * 10);
            if (tenths != 0) {
                acc -= tenths / 10f;
                // Rounding keeps exactly one decimal; this drag allows 40..300, wider than tap
                // tempo's 60..250.
                ui.prj.bpm = Math.max(40, Math.min(300, Math.round(tenths + ui.prj.bpm * 10) / 10f));
                ui.redraw();
            }
        }
        public void up(int id, float x, float y) { if (id == pid) pid = -1; }
        public void draw(Canvas c, Theme t) {
            t.fillRR(c, r, 8, pid >= 0 ? Theme.SURF2 : Theme.SURF);
            t.strokeRR(c, r, 8, 1.2f, pid >= 0 ? Theme.ACID : Theme.LINE);
            t.text(c, String.format(Locale.ROOT, "%.1f", ui.prj.bpm), r.centerX(), r.top + 22, 24, Theme.TEXT, true, 0);
            t.text(c, "BPM ↕", r.centerX(), r.bottom - 10, 11, Theme.DIM, false, 0);
        }
    }

    // Swing display : dragged up or right to increase.
    static final class Swing extends W {
        /**
         * Swing uses only the last position, with no accumulator, since its value is a float and
         * is changed continuously.
         */
        private float lx, ly; private int pid = -1;
        Swing(Ui ui) { super(ui); }
        public boolean down(int pid, float lx, float ly) {
            if (this.pid >= 0) return false;
            this.pid = pid; this.lx = lx; this.ly = ly;
            return true;
        }
        public void move(int id, float lx, float ly) {
            if (id != pid) return;
            // Upward and rightward motion add; 250 design units of combined travel change swing by
            // 1 before Val.clamp.
            float d = this.ly - ly + (lx - this.lx);
            this.lx = lx; this.ly = ly;
            ui.prj.swing = Val.clamp(d / 250f + ui.prj.swing);
            ui.redraw();
        }
        public void up(int id, float x, float y) { if (id == pid) pid = -1; }
        public void draw(Canvas c, Theme t) {
            t.fillRR(c, r, 8, pid >= 0 ? Theme.SURF2 : Theme.SURF);
            t.strokeRR(c, r, 8, 1.2f, pid >= 0 ? Theme.ACID : Theme.LINE);
            // Shown as 50 % plus 25 % per unit of swing: 0 reads 50 %, 1 reads 75 %.
            t.text(c, String.format(Locale.ROOT, "%.0f%%", 50f + ui.prj.swing * 25f), r.centerX(), r.top + 22, 21,
                ui.prj.swing > .01f ? Theme.TEXT : Theme.DIM, false, 0);
            t.text(c, "SWING", r.centerX(), r.bottom - 10, 11, Theme.DIM, false, 0);
        }
    }

    // Pattern slot A..H : selects the edited pattern and, without chaining, queues it.
    static final class PatSlot extends Btn {
        final int i;
        /**
         * Label is the character 65 + i, so slots read A through H.
         */
        PatSlot(Ui ui, int i) { super(ui, String.valueOf((char) (i + 65))); this.i = i; display = true; size = 19; }
        public boolean on() { return ui.editPat == i; }
        public boolean blink() { return ui.engine.queuedPattern() == i; }
        /**
         * Always selects the slot for editing; with chaining off it also queues it in the engine,
         * and while stopped makes it current so playback starts there.
         */
        public void tap() {
            ui.editPat = i; ui.step = -1; ui.page = 0;
            if (!ui.prj.chainOn) {
                ui.engine.queuePattern(i);
                if (!ui.playing()) ui.prj.current = i;
            }
            ui.panel.refresh(); ui.redraw();
        }
        public void draw(Canvas c, Theme t) {
            // A bar marks the slot the engine is playing; otherwise a dot marks a slot whose
            // pattern has content.
            boolean live = ui.playing() && ui.engine.uiPattern == i;
            super.draw(c, t);
            if (live) t.fillRR(c, r.left + 6, r.bottom - 7, r.right - 6, r.bottom - 3, 2, Theme.ACID);
            else if (!ui.prj.patterns[i].empty()) t.fillCircle(c, r.centerX(), r.bottom - 6, 2.5f, Theme.DIM);
        }
    }

    // Confirmation dialog above everything, swallowing touches.
    final class Confirm extends Group {
        /**
         * Covers the whole canvas and swallows touches, so nothing beneath reacts while it is
         * shown.
         */
        Confirm(Ui u) {
            super(u);
            at(0, 0, 1600, 1000);
            add(new Btn(u, "CONFIRMER") {
                public void tap() {
                    // The action is copied and the fields cleared before running it, so an action
                    // that opens another confirm keeps it open.
                    Runnable action = Ui.this.confirmAction;
                    Ui.this.confirmText = null; Ui.this.confirmAction = null;
                    if (action != null) action.run();
                    Ui.this.redraw();
                }
            }.color(Theme.ACID).size(20)).at(560, 560, 790, 630);
            add(new Btn(u, "ANNULER") {
                public void tap() { Ui.this.confirmText = null; Ui.this.confirmAction = null; Ui.this.redraw(); }
            }.size(20)).at(810, 560, 1040, 630);
        }
        public boolean visible() { return Ui.this.confirmText != null; }
        protected boolean swallow() { return true; }
        public void draw(Canvas c, Theme t) {
            // Dims the whole canvas with a translucent colour before drawing the box.
            t.fillRect(c, 0, 0, 1600, 1000, 0xC0050604);
            t.fillRR(c, 500, 340, 1100, 660, 16, Theme.PANEL);
            t.strokeRR(c, 500, 340, 1100, 660, 16, 2, Theme.ACID);
            // Lines are spaced 34 units from y 400; only the first is large and bright.
            String[] lines = Ui.this.confirmText.split("\n");
            for (int i = 0; i < lines.length; i++) {
                t.text(c, lines[i], 800, i * 34 + 400, i == 0 ? 22 : 17, i == 0 ? Theme.TEXT : Theme.DIM, false, 0);
            }
            super.draw(c, t);
        }
    }

    /**
     * Non-positive sizes are floored to 1.
     */
    public void layout(int widthPx, int heightPx) {
        scrW = Math.max(1, widthPx); scrH = Math.max(1, heightPx);
        // Uniform fit: a 2400x1080 screen gives min(1.5, 1.08) = 1.08, a 1728x1080 canvas with
        // offX = 336 and offY = 0.
        scale = Math.min(scrW / W, scrH / H);
        offX = (scrW - scale * W) / 2f; offY = (scrH - scale * H) / 2f;
        boolean wasCompact = compact;
        compact = wantCompact();
        // Only a change of family cancels touches; on entering compact the page is picked from the
        // current view, pads or grid.
        if (compact != wasCompact) { // layout family changed: drop touches in progress
            cancelAllTouches();
            if (compact) cpage = view == VIEW_PADS ? CP_PADS : CP_GRID;
        }
        if (compact) computeCompact();
        redraw();
    }

    /**
     * Screen density from the measured dpi, or from the system density when the measure is
     * implausible or far from it, with 320 dpi as last resort.
     */
    public void setDisplay(float xdpi, float ydpi, float bootDensity) {
        // dec is the mean measured dpi, dex the dpi implied by the system density (160 per density
        // unit).
        float dec = (xdpi + ydpi) / 2f;
        float dex = 160f * bootDensity;
        // The measure is kept if it lies within 60..1000 dpi and within 45 % of dex. 400/410 dpi
        // with density 2.625 gives 405 against 420, kept, so pxPerMm = 15.94.
        if (dec > 60f && dec < 1000f && !(dex > 0 && Math.abs(dec - dex) > .45f * dex)) {
            // Measured density is plausible and agrees with the system density.
        } else if (dex > 0) {
            dec = dex;
        } else {
            dec = 320f;
        }
        pxPerMm = dec / 25.4f;
    }

    /** Layout preference: 0 auto, 1 large, 2 compact. */
    public void setLayoutPref(int pref) {
        layoutPref = Math.max(0, Math.min(2, pref));
        // Before the first layout() only the preference is stored.
        if (scrW > 1) layout(scrW, scrH); // apply immediately once the screen is known
    }

    /**
     * Explicit preferences win; auto mode needs pxPerMm set first for a meaningful result.
     */
    private boolean wantCompact() {
        if (layoutPref == LAYOUT_LARGE) return false;
        if (layoutPref == LAYOUT_COMPACT) return true;
        // Auto: compact when the large layout would be too small physically.
        return Math.min(scrW / W, scrH / H) / pxPerMm < .118f;
    }

    /**
     * Five page buttons, 72 tall at an 80-unit pitch, then two scroll buttons in slots 5 and 6;
     * the last ends 6 * 80 + 72 = 552 units down, the rail height computeCompact shows.
     */
    private void buildNav() {
        int[] cols = {Theme.ACID, Theme.ACID, Theme.VIOLET, Theme.VIOLET, Theme.MAGENTA};
        for (int i = 0; i < CP_NAMES.length; i++) {
            final int pg = i;
            nav.add(new Btn(this, CP_NAMES[i]) {
                public boolean on() { return cpage == pg; }
                public void tap() { setPage(pg); }
            }.size(15).color(cols[i])).at(0, i * NAV_STEP + NAV_Y, NAV_W, i * NAV_STEP + NAV_Y + NAV_BH);
        }
        for (int s = 0; s < 2; s++) {
            final int dir = s == 0 ? -1 : 1; // scroll the rows by one screenful
            nav.add(new Btn(this, s == 0 ? "▲" : "▼") {
                public boolean visible() { return cpage == CP_GRID && rowsShown < TrackType.COUNT; }
                // Each arrow is disabled at its end of the row list.
                public boolean enabled() { return dir < 0 ? rowFirst > 0 : rowFirst + rowsShown < TrackType.COUNT; }
                public void tap() { scrollRows(dir * rowsShown); }
            }.size(22)).at(0, (5 + s) * NAV_STEP + NAV_Y, NAV_W, (5 + s) * NAV_STEP + NAV_Y + NAV_BH);
        }
    }

    /** Switches the compact page. */
    public void setPage(int pg) {
        // Pads and keyboard pages switch view to pads; the others switch it to the grid.
        if (pg == cpage) return;
        cpage = pg;
        view = pg == CP_PADS || pg == CP_KEYS ? VIEW_PADS : VIEW_GRID;
        grid.cancelAll(); pads.cancelAll(); // gestures in progress are abandoned on page change
        if (compact) computeCompact();
        redraw();
    }

    /**
     * Clamps to 0..COUNT-rowsShown, so with all rows shown rowFirst is always 0, and rowScroll
     * snaps to a whole row boundary.
     */
    public void scrollRows(int dif) {
        rowFirst = Math.max(0, Math.min(TrackType.COUNT - rowsShown, rowFirst + dif));
        rowScroll = rowFirst * ROW_H;
        redraw();
    }

    // ── Compact layout viewports ──────────────────────────────────

    /** A region of the design canvas (src) drawn at a screen origin with its own scale, optionally scrolled. */
    static final class Viewport {
        /**
         * src is the design rectangle shown, placed at originX/originY and scaled by scale.
         */
        final RectF src = new RectF(); float originX, originY, scale = 1f;
        W target;                          // widget receiving the touches
        float scrollMaxX;                  // vertical drags scroll only left of this design x
        float scroll, viewH;               // scroll offset and visible height, in design units
        boolean modal;                     // only modal viewports take touches while one is shown
        boolean scrollable; W[] items;
        int background; float bgBottom;    // backing color (0 = none) and optional backing bottom
        /**
         * Resets the per-layout flags on every recompute, but not scroll, so scroll positions
         * survive the recomputation on each frame.
         */
        Viewport set(float l, float t, float r, float b, float x, float y, float s) {
            src.set(l, t, r, b); originX = x; originY = y; scale = s;
            viewH = b - t;
            scrollable = false; modal = false; scrollMaxX = Float.MAX_VALUE;
            background = Theme.PANEL; bgBottom = 0;
            return this;
        }
        float width() { return src.width() * scale; }
        float height() { return viewH * scale; }
        /**
         * Zero when the whole source height fits in viewH.
         */
        float maxScroll() { return Math.max(0, src.height() - viewH); }
        boolean contains(float sx, float sy) {
            return sx >= originX && sx < originX + width() && sy >= originY && sy < originY + height();
        }
        float localX(float sx) { return src.left + (sx - originX) / scale; }
        /**
         * Screen to design including scroll: src.top 126, scroll 62, scale .5, originY 100 maps
         * screen y 150 to 126 + 62 + 100 = 288.
         */
        float localY(float sy) { return src.top + scroll + (sy - originY) / scale; }
        boolean shows(float dx, float dy) {
            return dx >= src.left && dx <= src.right && dy >= src.top + scroll && dy <= src.top + scroll + viewH;
        }
    }

    /**
     * Appending makes list order both drawing order and hit-test priority.
     */
    private Viewport use(Viewport v, W target, W[] items) {
        v.target = target; v.items = items;
        vps.add(v);
        return v;
    }

    // Places the viewports of the current compact page: top bar, page rail, page content and overlays.
    private void computeCompact() {
        // Cleared and rebuilt from scratch on every call.
        vps.clear();
        float ppm = pxPerMm, sw = scrW, sh = scrH;
        // k is 0.135 mm per design unit expressed in pixels, kMin 0.085 mm the smallest readable
        // scale, and m a margin of 1.2 mm, at least 3 px.
        float k = .135f * ppm, kMin = .085f * ppm, m = Math.max(3f, ppm * 1.2f);
        compactScale = k; compactMargin = m;
        // The two top pieces are 958 + 296 = 1254 units wide; kTop shrinks below k when they plus
        // three margins exceed the width.
        float kTop = Math.min(k, (sw - 3f * m) / 1254f);
        use(vTopL.set(232, 6, 1190, 68, m, m, kTop), root, itTop).background = 0;
        // The right piece is aligned to the right margin.
        use(vTopR.set(1300, 6, 1596, 68, sw - m - 296f * kTop, m, kTop), root, itTop).background = 0;
        // Content starts below the 62-unit-tall top bar plus two margins.
        float y0 = 62f * kTop + m + m;
        float availH = sh - y0 - m;
        float kRail = Math.min(k, availH / 552f);
        use(vRail.set(0, NAV_Y, NAV_W, 552 + NAV_Y, m, y0, kRail), nav, itNav).background = 0;
        // Page content starts right of the 104-unit rail plus two margins.
        float x0 = 104f * kRail + m + m;
        float availW = sw - m - x0;
        switch (cpage) {
            case CP_GRID: {
                // When the grid block fits at kMin or more it is scaled to fit, capped at 1.15 k,
                // and all rows are shown.
                float fit = Math.min(availW / 1044f, availH / 794f), s;
                if (fit >= kMin) {
                    s = Math.min(fit, 1.15f * k);
                    rowsShown = TrackType.COUNT;
                } else { // too small for all rows: keep the scale readable and scroll the rows
                    s = Math.max(kMin, Math.min(k, availW / 1044f));
                    // Otherwise rows scroll: with availH = 600 px and s = .5, (1200 - 50) / 62
                    // gives 18 rows, capped at the track count.
                    rowsShown = Math.max(1, Math.min(TrackType.COUNT, (int) ((availH / s - 50f) / ROW_H)));
                }
                rowFirst = Math.max(0, Math.min(TrackType.COUNT - rowsShown, rowFirst));
                // Skipped while a finger scrolls, because this runs on every draw and would snap
                // the rows mid-drag.
                if (!anyScrolling()) rowScroll = rowFirst * ROW_H;
                float x = x0 + Math.max(0, (availW - 1044f * s) / 2f);
                Viewport head = use(vHead.set(6, 76, 1050, 126, x, y0, s), root, itHead);
                // Header and rows share x and scale, and the rows sit 50 scaled units lower, the
                // header's height.
                Viewport rows = use(vRows.set(6, 126, 1050, 872, x, y0 + 50f * s, s), root, itGrid);
                rows.viewH = rowsShown * ROW_H;
                rows.scroll = Math.max(0, Math.min(rows.maxScroll(), rowScroll));
                rows.scrollable = rowsShown < TrackType.COUNT;
                // Vertical drags scroll only when they start over the track list (design x below
                // 232), leaving vertical gestures on the step grid to the grid.
                rows.scrollMaxX = TRK_R;
                rows.background = 0;
                // The header's backing extends down behind the rows, which draw none of their own.
                head.bgBottom = rows.originY + rows.height();
                break;
            }
            case CP_EDIT: { // the panel split in two columns
                float split = panelSplit(), low = spanLow;
                // Two 544-unit columns side by side; the height to fit is the taller of the halves
                // above and below the split.
                float s = Math.min(1.15f * k, Math.min((availW - m) / 1088f, availH / Math.max(split - 76f, low - split)));
                float x = x0 + Math.max(0, (availW - m - 1088f * s) / 2f);
                use(vEdit1.set(1052, 76, 1596, split, x, y0, s), root, itPanel);
                use(vEdit2.set(1052, split, 1596, low, 544f * s + x + m, y0, s), root, itPanel);
                break;
            }
            case CP_PADS: {
                // The pad area is 810 by 524 units, centered in the available width.
                float s = Math.min(1.3f * k, Math.min(availW / 810f, availH / 524f));
                use(vPads.set(238, 76, 1050, 600, x0 + Math.max(0, (availW - 810f * s) / 2f), y0, s), root, itPads);
                break;
            }
            case CP_KEYS: {
                // A 48-unit header strip and a 274-unit key area stacked with a margin: 322 units
                // plus m in height.
                float s = Math.min(1.6f * k, Math.min(availW / 810f, (availH - m) / 322f));
                float x = x0 + Math.max(0, (availW - 810f * s) / 2f);
                use(vKeyHead.set(238, 76, 1050, 124, x, y0, s), root, itPads);
                use(vKeys.set(238, 600, 1050, 874, x, 48f * s + y0 + m, s), root, itPads);
                break;
            }
            default: { // live: the bottom strip split in two rows
                // The bottom strip, 1590 units wide, is cut into halves of 800 and 790 stacked as
                // two 118-unit rows.
                float s = Math.min(1.5f * k, Math.min(availW / 800f, (availH - m) / 236f));
                float x = x0 + Math.max(0, (availW - 800f * s) / 2f);
                use(vLive1.set(6, 878, 806, 996, x, y0, s), root, itBottom);
                use(vLive2.set(806, 878, 1596, 996, x, 118f * s + y0 + m, s), root, itBottom);
                break;
            }
        }
        if (browser.visible()) {
            float s = Math.max(kMin, Math.min(k, (sw - 2f * m) / 1358f));
            Viewport v = use(vBrowser.set(238, 76, 1596, 874, Math.max(m, (sw - 1358f * s) / 2f), y0, s), root, itBrowser);
            // The browser shows as much height as is left below the top bar and scrolls only when
            // more than one unit is hidden.
            v.viewH = Math.min(v.src.height(), availH / s);
            v.scrollable = v.viewH < v.src.height() - 1f;
            v.scroll = Math.max(0, Math.min(v.maxScroll(), v.scroll));
        } else {
            // A closed browser resets its scroll, so it reopens at the top.
            vBrowser.scroll = 0;
        }
        if (menu.visible()) {
            float s = Math.min(k, (sw - 2f * m) / 1528f);
            Viewport v = use(vMenu.set(36, 26, 1564, 974, Math.max(m, (sw - 1528f * s) / 2f), m, s), root, itMenu);
            // Modal, so only it, or another modal viewport, takes touches while it is open.
            v.modal = true;
            v.viewH = Math.min(v.src.height(), (sh - 2f * m) / s);
            v.scrollable = v.viewH < v.src.height() - 1f;
            v.scroll = Math.max(0, Math.min(v.maxScroll(), v.scroll));
        } else {
            vMenu.scroll = 0;
        }
        if (modal.visible()) {
            float s = Math.min(1.2f * k, Math.min((sw - 2f * m) / 608f, (sh - 2f * m) / 328f));
            // Centered on the screen and modal.
            use(vConfirm.set(496, 336, 1104, 664, (sw - 608f * s) / 2f, (sh - 328f * s) / 2f, s), root, itModal).modal = true;
        }
    }

    private boolean anyScrolling() {
        for (boolean s : scrolling) if (s) return true;
        return false;
    }

    /** Y where the panel is split in two columns, near the middle and crossing as few widgets as possible. */
    private float panelSplit() {
        // spanLow starts at 120 and grows to the lowest visible panel widget bottom.
        spanCount = 0; spanLow = 120f;
        collectSpans(panel);
        // Eight units of padding, then clamped to 376..874.
        spanLow = Math.min(874f, Math.max(300f + 76f, spanLow + 8));
        float target = (76f + spanLow) / 2f, best = target, bestCost = Float.MAX_VALUE;
        // Search the middle 30%..70% of the panel height, 2 units at a time.
        for (float mid = 76f + .3f * (spanLow - 76f); mid <= .7f * (spanLow - 76f) + 76f; mid += 2) {
            // Counts widgets the candidate line cuts through; the 10000 weight makes fewer
            // crossings always beat closeness to the middle.
            int crossed = 0;
            for (int i = 0; i < spanCount; i += 2) {
                if (mid > spans[i] && mid < spans[i + 1]) crossed++;
            }
            float cost = crossed * 10000f + Math.abs(mid - target);
            if (cost < bestCost) { bestCost = cost; best = mid; }
        }
        return best;
    }

    // Records the vertical extent of each visible leaf widget of the panel.
    private void collectSpans(W w) {
        if (!w.visible()) return;
        // Groups are walked into; only leaves are recorded.
        if (w instanceof Group) { Group g = (Group) w; for (int i = 0; i < g.kids.size(); i++) collectSpans(g.kids.get(i)); return; }
        // Widgets above y 70 or starting left of the grid's right edge lie outside the panel.
        if (w.r.top < 70f || w.r.left < GRID_R) return;   // outside the panel area
        if (w.r.height() > 700) return;                     // widgets spanning the whole panel
        // Tops are inset by 1 and bottoms by 1, so with the strict comparisons a split on a
        // widget's edge does not count as crossing it.
        if (spanCount + 2 <= spans.length) { spans[spanCount++] = w.r.top + 1; spans[spanCount++] = w.r.bottom - 1; }
        spanLow = Math.max(spanLow, w.r.bottom);
    }

    /** Viewport under a screen point (topmost wins; only modal ones while a modal is shown). */
    private Viewport vpAt(float sx, float sy) {
        // Modal viewports are searched first; if any exists, a touch outside them hits nothing.
        boolean modal = false;
        for (int i = vps.size() - 1; i >= 0; i--) {
            Viewport v = vps.get(i); if (!v.modal) continue; modal = true;
            if (v.contains(sx, sy)) return v;
        }
        if (modal) return null;
        for (int i = vps.size() - 1; i >= 0; i--) if (vps.get(i).contains(sx, sy)) return vps.get(i);
        return null;
    }

    /**
     * Recomputed at each draw so overlays opened since the last layout get their viewports.
     */
    private void drawCompact(Canvas c) {
        computeCompact();
        c.drawColor(Theme.BG);
        boolean backdrop = false;
        for (int i = 0; i < vps.size(); i++) {
            Viewport v = vps.get(i);
            // One dimming layer is drawn just before the first modal viewport, covering everything
            // drawn earlier.
            if (v.modal && !backdrop) { th.fillRect(c, 0, 0, scrW, scrH, 0xC0050604); backdrop = true; }
            if (v.background != 0) th.fillRR(c, v.originX - 3, v.originY - 3,
                v.originX + v.width() + 3, (v.bgBottom > 0 ? v.bgBottom : v.originY + v.height()) + 3, 10, v.background);
            // Screen = origin + scale * (design - src corner - scroll), with drawing clipped to
            // the viewport.
            c.save();
            c.clipRect(v.originX, v.originY, v.originX + v.width(), v.originY + v.height());
            c.translate(v.originX, v.originY); c.scale(v.scale, v.scale);
            c.translate(-v.src.left, -(v.src.top + v.scroll));
            // Visible design window : children of the bars entirely outside it are skipped.
            float topY = v.src.top + v.scroll, botY = topY + v.viewH;
            // Row culling: scroll 124 with viewH 310 gives rows 2 to ceil(434 / 62) = 7.
            if (v == vHead) rowTo = 0; // header pass draws no rows
            else if (v == vRows) {
                rowFrom = Math.max(0, (int) (v.scroll / ROW_H));
                rowTo = Math.min(TrackType.COUNT, (int) Math.ceil((v.scroll + v.viewH) / ROW_H));
            }
            for (W w : v.items) {
                if (!w.visible()) continue;
                // Children of these groups are culled one by one against the visible window, so
                // the row and strip pieces outside it are not drawn.
                if (w == top || w == tracks || w == bottom) {
                    Group g = (Group) w;
                    for (int k = 0; k < g.kids.size(); k++) {
                        W kid = g.kids.get(k);
                        if (kid.visible() && kid.r.right >= v.src.left && kid.r.left <= v.src.right
                            && kid.r.bottom >= topY && kid.r.top <= botY) kid.draw(c, th);
                    }
                } else w.draw(c, th);
            }
            // Restored after each viewport so rows drawn by other passes are not limited.
            rowFrom = 0; rowTo = TrackType.COUNT; // row culling applies to the viewport pass only
            c.restore();
            // Scrollbar thumb proportional to the visible share, at least 24 px, placed by scroll
            // / maxScroll.
            if (v.scrollable) {
                float maxS = v.maxScroll(), bx = v.originX + v.width() - 5f;
                float tt = v.originY + 4, bb = v.originY + v.height() - 4;
                float thumb = Math.max(24, (bb - tt) * v.viewH / v.src.height());
                float ty = tt + (maxS > 0 ? v.scroll / maxS : 0) * (bb - tt - thumb);
                th.line(c, bx, tt, bx, bb, 3f, Theme.FAINT);
                th.line(c, bx, ty, bx, ty + thumb, 5f, Theme.CYAN);
            }
        }
        if (toast != null) {
            // Toast pinned at the bottom margin of the screen.
            float s = Math.min(compactScale, (scrW - 2 * compactMargin) / 1140f);
            // The toast box spans design y 812..862, so mapping (800, 810) to 56 * s above the
            // bottom margin puts its lower edge 4 * s above that margin.
            c.save();
            c.translate(scrW / 2f, scrH - compactMargin - 56 * s);
            c.scale(s, s);
            c.translate(-800, -810);
            drawToast(c);
            c.restore();
        }
    }

    /**
     * Scroll of the browser viewport in design units, zero when closed.
     */
    public float browserScroll() { return vBrowser.scroll; }

    /** Screen position of a design point, or null if no compact viewport shows it. */
    public float[] screenOf(float x, float y) {
        // Topmost viewport wins; in the large layout a point is always returned.
        if (compact) {
            computeCompact();
            for (int i = vps.size() - 1; i >= 0; i--) {
                Viewport v = vps.get(i);
                if (v.shows(x, y)) {
                    return new float[] {v.originX + (x - v.src.left) * v.scale, v.scale * (y - v.src.top - v.scroll) + v.originY};
                }
            }
            return null;
        }
        return new float[] {offX + scale * x, offY + scale * y};
    }

    /**
     * Inverse of the large layout transform used in draw().
     */
    public float toX(float sx) { return (sx - offX) / scale; }
    public float toY(float sy) { return (sy - offY) / scale; }

    // Touch routing.
    public void touchDown(int id, float x, float y) {
        // Out-of-range ids are ignored.
        if (id < 0 || id >= MAX_POINTERS) return;
        // A pointer id that goes down again without an up first ends its earlier gesture.
        if (capture[id] != null || vpOf[id] != null) touchUp(id, x, y);
        if (compact) {
            computeCompact();
            Viewport v = vpAt(x, y);
            vpOf[id] = v; scrolling[id] = false;
            downX[id] = x; downY[id] = y; lastY[id] = y;
            // The widget gets coordinates local to the viewport, and only a widget that accepts
            // the down captures the pointer.
            if (v != null && v.target.down(id, v.localX(x), v.localY(y))) capture[id] = v.target;
        } else {
            if (root.down(id, toX(x), toY(y))) capture[id] = root;
        }
        redraw();
    }

    public void touchMove(int id, float x, float y) {
        if (id < 0 || id >= MAX_POINTERS) return;
        if (compact) {
            Viewport v = vpOf[id];
            if (v == null) return;
            float dy = y - downY[id];
            // A clearly vertical drag in a scrollable viewport becomes a scroll and cancels the widget.
            if (!scrolling[id] && v.scrollable && Math.abs(dy) > 1.6f * pxPerMm
                && Math.abs(dy) > Math.abs(x - downX[id]) && v.localX(downX[id]) < v.scrollMaxX) {
                // A clear vertical drag, over 1.6 mm and more vertical than horizontal, in a
                // scrollable viewport turns into scrolling and cancels the captured widget.
                W w = capture[id];
                capture[id] = null;
                if (w != null) w.cancel(id);
                scrolling[id] = true; lastY[id] = y;
            }
            if (scrolling[id]) {
                // d is in design units; scroll decreases as the finger moves down, so content
                // follows the finger.
                float d = (y - lastY[id]) / v.scale;
                lastY[id] = y;
                v.scroll = Math.max(0, Math.min(v.maxScroll(), v.scroll - d));
                if (v == vRows) rowScroll = v.scroll;
                redraw();
            } else if (capture[id] != null) capture[id].move(id, v.localX(x), v.localY(y));
        } else if (capture[id] != null) capture[id].move(id, toX(x), toY(y));
    }

    public void touchUp(int id, float x, float y) {
        if (id < 0 || id >= MAX_POINTERS) return;
        Viewport v = vpOf[id];
        vpOf[id] = null;
        if (scrolling[id]) {
            scrolling[id] = false;
            // The rows snap to the nearest row: rowScroll 100 rounds to row 2, so rowScroll
            // becomes 124.
            if (v == vRows) scrollRows(Math.round(rowScroll / ROW_H) - rowFirst); // snap to a row
            redraw();
        } else if (capture[id] != null) {
            W w = capture[id];
            capture[id] = null;
            // Uses the viewport of the down, even if the finger ended elsewhere.
            if (compact && v != null) w.up(id, v.localX(x), v.localY(y));
            else w.up(id, toX(x), toY(y));
            redraw();
        }
    }

    /**
     * Widgets get cancel() rather than up(), and a scroll in progress is snapped to a row as on
     * release.
     */
    public void touchCancelAll() {
        for (int i = 0; i < MAX_POINTERS; i++) {
            vpOf[i] = null;
            if (scrolling[i]) {
                scrolling[i] = false;
                scrollRows(Math.round(rowScroll / ROW_H) - rowFirst);
            }
            if (capture[i] != null) {
                W w = capture[i];
                capture[i] = null;
                w.cancel(i);
            }
        }
        redraw();
    }

    /**
     * Same as touchCancelAll; openMenu reaches it through this package-level name.
     */
    void cancelAllTouches() { touchCancelAll(); }

    /** Per-frame update; returns the delay before the next frame in ms, or -1 when idle. */
    public long frame() {
        root.hold(now);
        for (int t = 0; t < TrackType.COUNT; t++) {
            int trig = engine.uiTrig[t];
            // Only a change in a track's trigger counter matters, not its value, and it restarts
            // the track's flash.
            if (trig != lastTrig[t]) { lastTrig[t] = trig; flash[t] = now; }
        }
        // Follow the playing page.
        if (follow && editIsPlaying()) {
            int len = pat().length, gs = engine.uiGlobalStep;
            if (len > 16 && gs >= 0) {
                // Pages are 16 steps long, the last one possibly partial. For example, length 64
                // and global step 37 give page 2, never beyond the last page.
                int pg = Math.min((len + 15) / 16 - 1, gs / 16);
                // The page is not moved while a step is held or the grid is busy, so editing is
                // not pulled away mid-gesture.
                if (pg != page && heldStep < 0 && !grid.busy()) page = pg;
            }
        }
        // Keep the selected track's row visible.
        if (track != rowTrackSeen) {
            rowTrackSeen = track;
            // The selected track is centered when outside view: track 10 with 6 rows shown from
            // row 0 scrolls by 10 - 0 - 3 = 7.
            if (track < rowFirst || track >= rowFirst + rowsShown) scrollRows(track - rowFirst - rowsShown / 2);
        }
        // Samples used by the project are re-pinned at most every 250 ms.
        if (now - lastPin > 250) {
            lastPin = now;
            SampleBank.pin(SampleBank.usedBy(prj));
        }
        // A preview waiting for a load starts once loaded, or is dropped if the index no longer
        // resolves.
        if (pendingPreview >= 0) {
            Sample s = SampleBank.get(pendingPreview);
            if (s == null) pendingPreview = -1;
            else if (s.loaded()) { engine.preview(pendingPreview); pendingPreview = -1; }
        }
        // Animation continues while anything moves: playback, a queued pattern, a toast, a menu
        // animation, loading, previews, playheads, held pointers, meters or fading flashes.
        boolean animate = playing() || engine.queuedPattern() >= 0 || toast != null || menu.animating()
            || SampleBank.busy() || pendingPreview >= 0 || engine.uiPreview >= 0;
        for (int t = 0; t < TrackType.COUNT; t++) if (engine.uiPos(t) >= 0f) animate = true;
        for (int p = 0; p < MAX_POINTERS; p++) if (capture[p] != null) animate = true;
        for (int t = 0; t < TrackType.COUNT; t++) if (engine.uiMeter[t] > .002f || now - flash[t] < 200) animate = true;
        // The toast is cleared after animate was computed, so one more frame is drawn to erase it.
        if (toast != null && now > toastUntil) toast = null;
        // 16 ms between frames while animating.
        return animate ? 16L : -1L;
    }

    public void draw(Canvas c) {
        if (compact) { drawCompact(c); return; }
        c.drawColor(Theme.BG);
        c.save();
        c.translate(offX, offY);
        c.scale(scale, scale);
        // Backing panels for the top bar, grid, editing panel and bottom strip, drawn under the
        // widgets.
        th.fillRR(c, 6, 4, 1594, 70, 12, Theme.PANEL);
        th.fillRR(c, 6, 76, 1050, 874, 12, Theme.PANEL);
        th.fillRR(c, 1052, 76, 1594, 874, 12, Theme.PANEL);
        th.fillRR(c, 6, 880, 1594, 994, 12, Theme.PANEL);
        root.draw(c, th);
        if (toast != null) drawToast(c);
        c.restore();
    }

    private void drawToast(Canvas c) {
        // The box fits the text plus 60 units, at most 1100, and the text is shrunk to fit inside.
        float w = Math.min(1100f, th.width(toast, 18, false) + 60);
        th.fillRR(c, 800 - w / 2f, 812, 800 + w / 2f, 862, 12, 0xF0161B11);
        th.strokeRR(c, 800 - w / 2f, 812, 800 + w / 2f, 862, 12, 1.5f, Theme.ACID);
        th.text(c, toast, 800, 837, th.fit(toast, 18, w - 30, false), Theme.TEXT, false, 0);
    }

    boolean gridVisible() { return view == VIEW_GRID; }
    boolean padsVisible() { return view == VIEW_PADS; }
}
