import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Registration, ranking tables and the error paths against the stand-in server
 * stubs/RankServer.java, started here on a free loopback port; its log shows each request the game
 * sent and the answer it got. The tests run in name order on one game: no stats yet, a taken name,
 * registration, ranking, server down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends GameHarness {
    /** Users the server knows before the game registers: name careerPoints wins strokesOverPar longestShot. */
    static final String[] USERS = {
        "ACE 120 2 -5 310", "BOB 80 1 3 250", "CAT 80 0 -5 280", "DAN 40 0 0 190",
        "EVE 200 3 -8 330", "FAY 15 0 6 120", "GUS 60 1 2 240", "HAL 95 0 -1 205",
        "IVY 30 0 4 160", "JOE 5 0 9 100", "KIM 60 0 2 180"};

    static Process server;
    static File log;
    static boolean played;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        File data = File.createTempFile("ranking", ".txt");
        data.deleteOnExit();
        Files.write(data.toPath(), (String.join("\n", USERS) + "\n").getBytes("US-ASCII"));
        log = File.createTempFile("rankserver", ".log");
        log.deleteOnExit();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
                String.valueOf(port), data.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new AssertionError("stand-in server did not start: " + new String(Files.readAllBytes(log.toPath())));
                }
                Thread.sleep(100);
            }
        }
        start("Cheat_Support: ON", "URL: http://127.0.0.1:" + port + "/rank");
        toMainMenu();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** No stats: straight from the start the four stats are 0, so Online shows 93. */
    @Test
    public void a_noStatsShowsNoticeAndBackToMenu() throws Exception {
        press('g');
        screen(54);
        press(FIRE);
        press(FIRE);
        screen(93);
        press(FIRE);
        screen(3);
        assertArrayEquals(new int[4], new int[] {GameCanvas.careerPoints, GameCanvas.wins, GameCanvas.strokesOverPar, GameCanvas.longestShot});
        assertEquals("no request", 0, exchanges().size());
    }

    /** Taken name: ACE is known, 92 blinks, Enter goes back to 91; F2 cancels to the menu. */
    @Test
    public void b_takenNameBlinksAndReturnsToNameEntry() throws Exception {
        playOneHole();
        openOnline();
        screen(91);
        typeName("ACE");
        press(SOFT_LEFT);
        screen(92);
        waitUntil("the taken name to be reported", () -> GameCanvas.nameTaken);
        assertEquals(2, ConnectionStatus.code);
        short phase = GameCanvas.blinkPhase;
        waitUntil("92 to blink", () -> GameCanvas.blinkPhase != phase);
        assertEquals(92, GameCanvas.screenId);
        press(FIRE);
        screen(91);
        assertFalse(GameCanvas.nameTaken);
        assertEquals("", GameCanvas.dialog.text());
        press(SOFT_RIGHT);
        screen(3);
        assertEquals(List.of("/rank?op=reg&name=ACE -> 2|"), exchanges());
        assertEquals("", readName());
    }

    /** Registration of the name BEA; the mistakes (an extra letter, accepting an empty name) are undone on 91. */
    @Test
    public void c_registrationSavesNameOnServerAndInRecord4() throws Exception {
        playOneHole();
        openOnline();
        screen(91);
        press(SOFT_LEFT); // empty name: not accepted
        frames(2);
        assertEquals(91, GameCanvas.screenId);
        typeName("BEAZ");
        moveTo(36); // DEL deletes the Z
        press(FIRE);
        assertEquals("BEA", GameCanvas.dialog.text());
        moveTo(42); // OK
        press(FIRE);
        screen(56);
        assertEquals("BEA     ", readName());
        // registered, then the ranking asked for with the stats of record 3
        List<String> sent = exchanges();
        assertEquals(3, sent.size());
        assertEquals("/rank?op=reg&name=BEA -> 0|", sent.get(1));
        assertTrue(sent.get(2), sent.get(2).startsWith(rankRequest()));
        press(FIRE);
        screen(3);
    }

    /** With the saved name Online goes straight to the tables; they hold what the server answered. */
    @Test
    public void d_rankingTablesHoldTheServersAnswer() throws Exception {
        assertEquals("BEA     ", readName());
        openOnline();
        screen(56);
        List<String> sent = exchanges();
        assertEquals(4, sent.size());
        String last = sent.get(3);
        assertTrue(last, last.startsWith(rankRequest()));
        StringBuilder shown = new StringBuilder("0|" + GameCanvas.entryCount + "|");
        for (int t = 0; t < 4; t++) {
            shown.append(GameCanvas.myRanks[t]).append(' ').append(GameCanvas.myScoreTotals[t]).append('|');
            for (int i = 0; i < GameCanvas.entryCount; i++) {
                shown.append(GameCanvas.rankNames[t][i]).append(' ').append(GameCanvas.rankTotals[t][i]).append('|');
            }
        }
        assertEquals(last.substring(rankRequest().length()), shown.toString());
        for (int t = 0; t < 4; t++) {
            assertEquals(t, GameCanvas.rankTableIndex);
            for (int i = 0; i < 4; i++) {
                press(DOWN);
            }
            assertEquals(3, GameCanvas.listOffset);
            press(UP);
            assertEquals(2, GameCanvas.listOffset);
            press(RIGHT);
            assertEquals(0, GameCanvas.listOffset);
        }
        assertEquals(0, GameCanvas.rankTableIndex);
        press(LEFT);
        assertEquals(3, GameCanvas.rankTableIndex);
        press(FIRE);
        screen(3);
    }

    /** Server down: the request fails, 57, Enter back to the menu. */
    @Test
    public void e_serverDownShowsFailure() throws Exception {
        server.destroy();
        server.waitFor();
        openOnline();
        screen(57);
        assertEquals(1, ConnectionStatus.code);
        press(FIRE);
        screen(3);
    }

    /** Main menu entry 4, then Enter twice on 54 (the first only shows the records). */
    static void openOnline() throws Exception {
        press('g');
        screen(54);
        press(FIRE);
        press(FIRE);
    }

    /**
     * Once per game: new game, first hole, skip it with the cheat key 'v' (scored), through the
     * leaderboard to the next hole and back to the menu by the pause menu.
     */
    static void playOneHole() throws Exception {
        if (played) {
            return;
        }
        played = true;
        toWorldMap();
        toFirstShot();
        press('v');
        screen(26);
        toNextHole();
        press(SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press('f');
        press(FIRE);
        screen(3);
        int[] stats = readStats();
        assertTrue(stats[0] != 0 || stats[1] != 0 || stats[2] != 0 || stats[3] != 0);
    }

    /** Types a name on the 12 x 4 grid: the cursor walks to each letter, Enter types it. */
    static void typeName(String name) throws Exception {
        for (int i = 0; i < name.length(); i++) {
            moveTo(name.charAt(i) - 'A');
            press(FIRE);
        }
        assertTrue(GameCanvas.dialog.text().endsWith(name));
    }

    static void moveTo(int cell) throws Exception {
        while (GameCanvas.nameCursor / 12 != cell / 12) {
            press(DOWN);
        }
        while (GameCanvas.nameCursor != cell) {
            press(GameCanvas.nameCursor < cell ? RIGHT : LEFT);
        }
    }

    static String readName() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] r = store.getRecord(4);
        store.closeRecordStore();
        return new String(r, 0, 8, "US-ASCII").replace('\0', ' ').trim().isEmpty() ? "" : new String(r, 0, 8, "US-ASCII");
    }

    /** Record 3: careerPoints (int), wins, strokesOverPar, longestShot (shorts), big-endian. */
    static int[] readStats() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] r = store.getRecord(3);
        store.closeRecordStore();
        return new int[] {(r[0] & 0xff) << 24 | (r[1] & 0xff) << 16 | (r[2] & 0xff) << 8 | r[3] & 0xff,
            (short) ((r[4] & 0xff) << 8 | r[5] & 0xff), (short) ((r[6] & 0xff) << 8 | r[7] & 0xff),
            (short) ((r[8] & 0xff) << 8 | r[9] & 0xff)};
    }

    /** The exchanges in the server's log, "request -> answer", each line of the answer ended by '|'. */
    static List<String> exchanges() throws IOException {
        List<String> sent = new ArrayList<>();
        for (String line : Files.readAllLines(log.toPath())) {
            if (line.contains(" -> ")) {
                sent.add(line);
            }
        }
        return sent;
    }

    /** The ranking request for BEA with the stats of record 3, as the log shows it. */
    static String rankRequest() throws Exception {
        int[] s = readStats();
        return "/rank?op=rank&name=BEA&s0=" + s[0] + "&s1=" + s[1] + "&s2=" + s[2] + "&s3=" + s[3] + " -> ";
    }
}
