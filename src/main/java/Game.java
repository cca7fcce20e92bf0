/*
 * A thread started by start calls tick and repaint every 50 ms while pages holds the art. Keys
 * arrive on the UI thread, and start, startRace, tick, keyPressed and keyReleased all lock the
 * canvas, so a key never lands mid-frame. startRace turns the track words into segments and ten
 * cars; each tick moves the nine opponents, then the player, and order re-ranks them. paintRace
 * walks the segments forward from the player depth by depth, and championship points build up in
 * the PermutationTable that showMenu replaces after 19 races.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: the championship menu, a race, its results and the track editor. One frame
 * lasts 50 ms, and lapTime counts frames.
 */
public class Game extends Canvas implements Runnable {

    public static final int MENU = 0;
    public static final int RACE = 1;
    public static final int RESULTS = 2;
    public static final int EDITOR = 3;

    // Each depth step is this many units of track ahead of the player.
    public static final int DEPTH_UNIT = 8;

    /**
     * Speed levels 0-110 narrow the steering range: at the top level it is 45 - 13.
     */
    public static int[] steerLimits = new int[111];
    // sin and cos x 100 of each whole degree 0-45
    public static int[] sinTable = new int[46];
    public static int[] cosTable = new int[46];
    public static byte[] stunOffsets = {0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1};
    public static int[] skidOffsets = {0, 2, 4, 6};
    public static int[] boostLeftX = {-8, -6, -3, 0};
    public static int[] boostRightX = {8, 9, 10, 11};
    // Screen rows above screenBaseY of each depth; 4 * spriteDepth stays below 226.
    public static int[] spriteDepth = new int[100];
    // Championship points for places 1-10.
    public static byte[] placePoints = {10, 8, 6, 5, 4, 3, 2, 1, 0, 0};

    static {
        for (int i = 0; i < 111; i++) {
            steerLimits[i] = i / 8;
        }
        for (int a = 0; a < 46; a++) {
            // Adding 0.5 before floor rounds to the nearest whole: cos 45 degrees, 70.71, is
            // stored as 71.
            sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 100 + 0.5);
            cosTable[a] = (int) Math.floor(Math.cos(Math.toRadians(a)) * 100 + 0.5);
        }
        // A car at depth d is 100 / (100 + 8d) of its near size.
        for (int d = 0; d < 100; d++) {
            // Rises toward 452 / 8 = 56.5 without reaching it: d = 10 gives 4520 / 180 = 25, d =
            // 99 gives 44748 / 892 = 50. 226 - 4 * spriteDepth[d] comes to 22600 / (100 + 8d),
            // which paintRace uses as scale.
            spriteDepth[d] = 452 * d / (100 + DEPTH_UNIT * d);
        }
    }

    public RaidersMIDlet midlet;
    public Thread thread;
    public int state = MENU;
    public Random random = new Random();
    /**
     * permutation orders the season's tracks, index is the next race and scores holds points by
     * slot, slot 9 being the player.
     */
    public PermutationTable table = new PermutationTable();
    public boolean championship;
    /**
     * Also the pause flag: run ticks only while it is non-null.
     */
    public Image[] pages;
    public Image[] carFrames = new Image[4];
    public Image[] skidImages = new Image[4];
    public Image[] boostImages = new Image[4];
    public Image[][] carSprites = new Image[3][5];
    public TrackData track;
    /**
     * trackPoints without its first five words. Segments are numbered 1, 4, 7 and so on, with
     * length, corner and aux in the three words after the number; a -1 where the next length would
     * be ends the list.
     */
    public int[] segments;
    public int trackLength;
    public Racer player;
    public Unit[] racers = new Unit[9];
    public byte[] raceOrder = new byte[10];
    public byte[] slotPlaces = new byte[10];
    public int[] slotDepths = new int[10];
    public byte steerInput = 0;
    public byte gasInput = 0;
    public int lapTime;
    public int bestLapTime;
    public int totalLaps = 3;
    public int finalLapTimer;
    public int playerScreenX;
    public int screenBaseY;
    public int[] spriteOffsetX = new int[100];
    public TrackData editTrack;
    public int editIndex;
    public int editPoint;

    public Game(RaidersMIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    /**
     * Loads the art when it was dropped, shows the canvas and starts the frame loop unless it
     * runs. Outside a race it opens the menu.
     */
    public synchronized void start() {
        if (this.pages == null) {
            Image[] art = new Image[27];
            // Slots 0-3 hold car frames, 4-7 skids, 8-11 boosts and 12-26 the 3 x 5 sprites; each
            // image also goes into its own array.
            try {
                for (int i = 0; i < 4; i++) {
                    this.carFrames[i] = art[i] = Image.createImage("/car" + i + ".png");
                    this.skidImages[i] = art[4 + i] = Image.createImage("/skid" + i + ".png");
                    this.boostImages[i] = art[8 + i] = Image.createImage("/boost" + i + ".png");
                }
                for (int i = 0; i < 15; i++) {
                    // i / 5 is the row and i % 5 the column: i = 7 loads /sprite12.png into
                    // carSprites[1][2].
                    this.carSprites[i / 5][i % 5] = art[12 + i] = Image.createImage("/sprite" + i / 5 + i % 5 + ".png");
                }
            } catch (Exception e) {
            }
            this.pages = art;
        }
        if (this.state != RACE) {
            this.showMenu();
        }
        this.midlet.display.setCurrent(this);
        // thread is never cleared in this class, so later starts reuse the loop already running.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * The frame loop; it stands still while the art is dropped (paused).
     */
    public void run() {
        while (true) {
            if (this.pages != null) {
                this.tick();
                this.repaint();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * HttpFetcher's reply; method 1 is the licence lock's request.
     */
    public void handleResponse(String response, int method) {
        // Other method numbers are ignored; method 1 needs the MIDlet to be a lock_gprs, or the
        // cast throws ClassCastException.
        if (method == 1) {
            ((lock_gprs) this.midlet).proccessMsg(response);
        }
    }

    /**
     * The menu shows the championship's next race; after the 19th a new season starts.
     */
    public void showMenu() {
        // endRace sets index to 19 after the season's last race, so the menu then starts a fresh
        // table.
        if (this.table.index == 19) {
            this.table = new PermutationTable();
        }
        this.track = new TrackData(this.table.permutation[this.table.index]);
        this.state = MENU;
        this.repaint();
    }

    /**
     * Lines the player up at the back of the grid, the 9 opponents ahead in three lanes.
     */
    public synchronized void startRace(TrackData t, boolean championship) {
        this.track = t;
        this.championship = championship;
        // segments[i] is trackPoints[i + 5]: the words 15, 0, 0, 0, 200, 0, 0, 100, 0, 0, 300,
        // 125, 1, -1 give segments 0, 0, 100, 0, 0, 300, 125, 1, -1.
        this.segments = new int[t.trackPoints.length - 5];
        for (int i = 0; i < this.segments.length; i++) {
            this.segments[i] = t.trackPoints[i + 5];
        }
        this.trackLength = 0;
        // Every third word from index 2 up to the -1: 100 + 300 = 400 for the segments above.
        for (int i = 2; this.segments[i] != -1; i += 3) {
            this.trackLength += this.segments[i];
        }
        this.lapTime = 0;
        this.bestLapTime = 0;
        this.finalLapTimer = 0;
        this.steerInput = 0;
        this.gasInput = 0;
        this.player = new Racer(this, 10, (byte) 9, 1, (byte) 0, 10, 3);
        for (int i = 0; i < 9; i++) {
            this.racers[i] = new Unit(this, 100 - 10 * i, (byte) i, (i + 1) % 3, (byte) 0, 10, 20, 150 + 40 * i, 100);
            this.raceOrder[i] = (byte) i;
        }
        this.raceOrder[9] = 9;
        // Ranked before state becomes RACE, so the first paint already has places and depths.
        this.order();
        this.state = RACE;
    }

    public Racer car(int slot) {
        return slot == 9 ? this.player : this.racers[slot];
    }

    /**
     * Sorts raceOrder, leader first, and sets each slot's place and depth.
     */
    public void order() {
        // Insertion sort by posY, highest first. It swaps only on a strict lead, so tied cars keep
        // their last order, and raceOrder carries over between ticks, so it is nearly sorted
        // already.
        for (int i = 1; i < 10; i++) {
            for (int j = i; j > 0 && this.car(this.raceOrder[j]).posY > this.car(this.raceOrder[j - 1]).posY; j--) {
                byte b = this.raceOrder[j];
                this.raceOrder[j] = this.raceOrder[j - 1];
                this.raceOrder[j - 1] = b;
            }
        }
        for (int i = 0; i < 10; i++) {
            this.slotPlaces[this.raceOrder[i]] = (byte) i;
        }
        for (int i = 0; i < 9; i++) {
            // Wrapped by lap length: with trackLength 400, an opponent at 10 and the player at 390
            // give 20, depth 2; the other way round gives -20, behind, depth 100.
            int gap = this.wrapDelta(this.racers[i].prevY - this.player.prevY, this.trackLength);
            this.slotDepths[i] = gap < 0 ? 100 : gap / DEPTH_UNIT;
        }
    }

    public synchronized void tick() {
        if (this.state != RACE) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            this.car(i).resetPrev();
        }
        // Only opponents get update; the player's physics and contact run after all nine have
        // moved.
        for (int i = 0; i < 9; i++) {
            this.racers[i].update();
            this.racers[i].updatePhysics();
            this.racers[i].updateContact();
        }
        this.player.updatePhysics();
        this.player.updateContact();
        this.player.computeLane();
        this.order();
        ++this.lapTime;
        if (this.finalLapTimer > 0) {
            --this.finalLapTimer;
        }
        // Only the player's lap ends the race; endRace leaves RACE, so it runs once and later
        // ticks return at once.
        if (this.player.lap >= this.totalLaps) {
            this.endRace();
        }
    }

    /**
     * In the championship every car's points for its place go into the table's scores, and the
     * next race comes up.
     */
    public void endRace() {
        this.state = RESULTS;
        if (this.championship) {
            // Place i's points go to slot raceOrder[i]; one race hands out 10 + 8 + 6 + 5 + 4 + 3
            // + 2 + 1 = 39.
            for (int i = 0; i < 10; i++) {
                this.table.scores[this.raceOrder[i]] += placePoints[i];
            }
            ++this.table.index;
        }
    }

    /**
     * Opens the editor on the track at index, 19 and up; past the stored tracks it wraps to
     * index 19.
     */
    public void openEditor(int index) {
        // A null trackPoints means nothing is stored at that index; the editor then opens index
        // 19.
        this.editTrack = new TrackData(index);
        if (this.editTrack.trackPoints == null) {
            index = 19;
            this.editTrack = new TrackData(index);
        }
        this.editIndex = index;
        this.editPoint = 0;
        this.state = EDITOR;
    }

    protected synchronized void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (this.state == RACE) {
            if (action == LEFT) {
                this.steerInput = -1;
            } else if (action == RIGHT) {
                this.steerInput = 1;
            } else if (action == UP) {
                this.gasInput = 1;
            } else if (action == DOWN) {
                this.gasInput = -1;
            } else if (action == FIRE && this.player.boostTimer == 0) {
                this.player.boostTimer = 100;
            }
        } else if (this.state == RESULTS) {
            this.showMenu();
        } else if (this.state == MENU) {
            if (keyCode == KEY_NUM1) {
                // a new UNTITLED track, one past the stored ones
                int i = 19;
                // The first index from 19 with no record: with one track stored at 19 it opens 20.
                while (new TrackData(i).recordId != 0) {
                    i++;
                }
                this.openEditor(i);
            } else if (keyCode == KEY_NUM0) {
                this.midlet.quit();
            } else if (action == FIRE) {
                this.startRace(this.track, true);
            }
        } else {
            this.editKey(keyCode, action);
        }
        this.repaint();
    }

    /**
     * The editor's keys, as its screen lists them.
     */
    public void editKey(int keyCode, int action) {
        TrackData t = this.editTrack;
        // Points are 3-word groups after 8 other words: 14 words give (14 - 8) / 3 = 2. Counted
        // before the key acts, so it is stale after an insert or removal.
        int groups = (t.pointCount - 8) / 3;
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            t.adjustCorner(this.editPoint, keyCode == KEY_NUM1 ? -5 : 5);
        } else if (keyCode == KEY_NUM7) {
            int aux = t.getAuxIndex(this.editPoint);
            t.trackPoints[aux] = (short) ((t.trackPoints[aux] + 1) % (16 * t.sectorCount));
        } else if (keyCode == KEY_NUM9) {
            t.insertPoint(this.editPoint++);
        } else if (keyCode == KEY_STAR && groups > 1) {
            t.removePoint(this.editPoint);
            // groups - 2 is the new last index: removing index 2 of 3 points selects index 1.
            this.editPoint = Math.min(this.editPoint, groups - 2);
        } else if (keyCode == KEY_NUM0) {
            t.save();
        } else if (keyCode == KEY_POUND) {
            // An unsaved track goes to index 19, a stored one to the next index; openEditor wraps
            // past the last stored track to 19.
            this.openEditor(t.recordId == 0 ? 19 : this.editIndex + 1);
        } else if (keyCode == KEY_NUM5) {
            this.startRace(t, false);
        } else if (action == LEFT || action == RIGHT) {
            this.editPoint = this.wrap(this.editPoint + (action == LEFT ? -1 : 1), groups);
        } else if (action == UP || action == DOWN) {
            // Changes the point's SPEED word by 50, the word a race reads as that segment's
            // length.
            t.adjustSpeed(this.editPoint, action == UP ? 50 : -50);
        } else if (action == FIRE) {
            this.showMenu();
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == LEFT || action == RIGHT) {
            this.steerInput = 0;
        } else if (action == UP || action == DOWN) {
            this.gasInput = 0;
        }
    }

    /**
     * Segment s has its length at s+1, corner at s+2 and aux at s+3; after the last one the
     * track starts again at segment 1.
     */
    public int nextSegment(int s) {
        // segments[s + 4] is the next length slot; a -1 there makes s the last. With segments 0,
        // 0, 100, 0, 0, 300, 125, 1, -1, nextSegment(4) returns 1.
        return this.segments[s + 4] == -1 ? 1 : s + 3;
    }

    /**
     * The road centre's x: a corner c moves it c/125 of a unit sideways per unit travelled, and
     * each lap adds one whole lap's drift. segmentDist counts down to the segment's end.
     */
    public int computeTrackX(int segment, int segmentDist, int lap) {
        int drift = 0;
        int x = 0;
        for (int s = 1; ; s += 3) {
            // At the given segment, x is the earlier segments' drift plus the corner times the
            // distance covered so far, length - segmentDist.
            if (s == segment) {
                x = drift + this.segments[s + 2] * (this.segments[s + 1] - segmentDist);
            }
            drift += this.segments[s + 2] * this.segments[s + 1];
            if (this.segments[s + 4] == -1) {
                // Example: lengths 100 and 300 with corners 0 and 125 drift 37500 in all; at
                // segment 4 with segmentDist 100 on lap 0, x = 125 * 200 = 25000, giving 200, and
                // each lap adds 300.
                return (x + lap * drift) / 125;
            }
        }
    }

    public int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /**
     * d brought into -len/2..len/2, so gaps across the lap line stay short.
     */
    public int wrapDelta(int d, int len) {
        d = this.wrap(d, len);
        return d > len / 2 ? d - len : d;
    }

    /**
     * value mod n, never negative.
     */
    public int wrap(int value, int n) {
        // % keeps the dividend's sign, hence adding n: wrap(-1, 5) is (-1 + 5) % 5 = 4. An n of 0
        // throws ArithmeticException.
        return (value % n + n) % n;
    }

    public String time(int frames) {
        // 20 frames make a second and 2 frames a tenth: 47 frames show 2.3.
        return frames / 20 + "." + frames % 20 / 2;
    }

    public void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int line = font.getHeight();
        if (this.state == MENU) {
            g.drawString("RACE " + (this.table.index + 1) + "/19", 4, 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.track.trackName, 4, 4 + line, Graphics.TOP | Graphics.LEFT);
            g.drawString("POINTS " + this.table.scores[9], 4, 4 + 2 * line, Graphics.TOP | Graphics.LEFT);
            g.drawString("FIRE: RACE  1: EDITOR  0: QUIT", 4, h - line - 4, Graphics.TOP | Graphics.LEFT);
        } else if (this.state == RESULTS) {
            for (int i = 0; i < 10; i++) {
                int slot = this.raceOrder[i];
                String points = this.championship ? "+" + placePoints[i] + " = " + this.table.scores[slot] : "";
                g.drawString(i + 1 + ". " + (slot == 9 ? "YOU" : "CAR " + (slot + 1)) + "  " + points, 4, 4 + i * line, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("BEST LAP " + this.time(this.bestLapTime), 4, 4 + 10 * line, Graphics.TOP | Graphics.LEFT);
        } else if (this.state == EDITOR) {
            TrackData t = this.editTrack;
            g.drawString(t.trackName + "  POINT " + (this.editPoint + 1) + "/" + (t.pointCount - 8) / 3, 4, 4, Graphics.TOP | Graphics.LEFT);
            // Point p's words are p * 3 + 7 to p * 3 + 9, the words editKey changes.
            g.drawString("SPEED " + t.trackPoints[this.editPoint * 3 + 7], 4, 4 + line, Graphics.TOP | Graphics.LEFT);
            g.drawString("CORNER " + t.trackPoints[this.editPoint * 3 + 8], 4, 4 + 2 * line, Graphics.TOP | Graphics.LEFT);
            g.drawString("AUX " + t.trackPoints[t.getAuxIndex(this.editPoint)], 4, 4 + 3 * line, Graphics.TOP | Graphics.LEFT);
            g.drawString("</> POINT  ^/v SPEED  1/3 CORNER", 4, h - 3 * line - 4, Graphics.TOP | Graphics.LEFT);
            g.drawString("7 AUX  9 INSERT  * REMOVE  0 SAVE", 4, h - 2 * line - 4, Graphics.TOP | Graphics.LEFT);
            g.drawString("# NEXT TRACK  5 RACE  FIRE MENU", 4, h - line - 4, Graphics.TOP | Graphics.LEFT);
        } else if (this.pages != null) {
            this.paintRace(g, w, h, line);
        }
    }

    /**
     * The road row by row from the depth tables, the cars far to near with the player last, then
     * the HUD. The view follows the road centre under the player.
     */
    public void paintRace(Graphics g, int w, int h, int line) {
        Racer p = this.player;
        this.screenBaseY = h - 8;
        this.playerScreenX = w / 2 + p.posX - p.trackX;
        g.setColor(0x4060C0);
        g.fillRect(0, 0, w, this.screenBaseY - spriteDepth[99]);
        int s = p.segment;
        int dist = p.segmentDist;
        int lap = p.lap;
        for (int d = 0; d < 100; d++) {
            // dist counts down to the segment's end; past it the next segment's length is added,
            // and wrapping to segment 1 counts a lap, so computeTrackX adds that lap's drift.
            while (dist < 0) {
                s = this.nextSegment(s);
                lap += s == 1 ? 1 : 0;
                dist += this.segments[s + 1];
            }
            // Equals 22600 / (100 + 8d): 226 pixels of road at depth 0, 126 at depth 10.
            int scale = 226 - 4 * spriteDepth[d];
            // As 4 * spriteDepth is 226 - scale, this is minus the player's offset from the road
            // centre times (226 - scale) / 226: 0 at depth 0, nearly all of it far away.
            this.spriteOffsetX[d] = -(p.posX - p.trackX) * 4 * spriteDepth[d] / 226;
            int x = w / 2 + (this.computeTrackX(s, dist, lap) - p.trackX) * scale / 226;
            int y = this.screenBaseY - spriteDepth[d];
            // Depth 0 fills to the screen bottom; further depths fill the gap to the previous row,
            // often 0 rows far away.
            int rows = d == 0 ? h - y : spriteDepth[d] - spriteDepth[d - 1];
            // Shading flips every 40 units of track, and posY makes the stripes move as the player
            // advances.
            boolean stripe = (p.posY + DEPTH_UNIT * d) / 40 % 2 == 0;
            g.setColor(stripe ? 0x208020 : 0x30A030);
            g.fillRect(0, y, w, rows);
            g.setColor(stripe ? 0x606060 : 0x707070);
            g.fillRect(x - 113 * scale / 226, y, scale, rows);
            dist -= DEPTH_UNIT;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Far to near, so nearer cars overdraw farther ones; opponents at depth 100 or more are
        // never drawn, and the player goes on top.
        for (int d = 99; d >= 0; d--) {
            for (int i = 0; i < 9; i++) {
                if (this.slotDepths[i] == d) {
                    this.racers[i].render(dg);
                }
            }
        }
        p.render(dg);
        g.setColor(0xFFFFFF);
        g.drawString("LAP " + Math.min(p.lap + 1, this.totalLaps) + "/" + this.totalLaps + "  POS " + (this.slotPlaces[9] + 1) + "/10", 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("TIME " + this.time(this.lapTime) + "  BEST " + this.time(this.bestLapTime), 2, 2 + line, Graphics.TOP | Graphics.LEFT);
        if (this.finalLapTimer > 0) {
            g.drawString("FINAL LAP", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
