import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real GameMidlet in MicroEmulator's headless host, which keeps the record stores in
 * memory, and presses its keys. Each test class runs in a JVM of its own (see pom.xml), so each
 * starts from a fresh MIDlet.
 */
public final class Emulator {
    /**
     * Raw key codes as the emulator device sends them; digit keys are passed as their characters,
     * e.g. '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean booted;

    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        // This is set before the start, so a start that throws is not tried again by later calls.
        booted = true;
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "GameMidlet"});
        // The loop clears the keys once after the start-up question is put up
        waitFor(() -> MainCanvas.confirmPending, 10000);
        // Lets that one clearing pass, so the first key pressed is not wiped out by it.
        Thread.sleep(300);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainCanvas.midlet).getDisplayAccess();
    }

    // Presses and releases a key (raw key code), then lets the game loop take it
    public static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void hold(int code, long ms) throws InterruptedException {
        display().keyPressed(code);
        // The loop takes the press before the hold time starts, so ms counts from when the game
        // saw the key.
        settle();
        Thread.sleep(ms);
        display().keyReleased(code);
        settle();
    }

    // Key events reach the canvas through the emulator's event thread, then wait in its queue
    public static void settle() throws InterruptedException {
        // Gives the event thread time to queue the key; checking at once could find an empty queue
        // and return early.
        Thread.sleep(50);
        waitFor(() -> MainCanvas.keyQueueSize == 0, 5000);
        // The last key has left the queue but may not have been acted on yet.
        Thread.sleep(100);
    }

    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // Fails only once the deadline has passed, with the game's state in the message.
            assertTrue("timed out in menu " + MainCanvas.currentMenu + ", intro " + MainCanvas.introMode + ", prompt "
                    + MainCanvas.confirmPending + ", in game " + MainCanvas.inGame + ", state " + MainCanvas.gameState + ", player " + MainCanvas.currentPlayer
                    + ", balls " + MainCanvas.ballsLeft + ", extra " + MainCanvas.extraBalls,
                    System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // Answers the start-up question with yes, skips the intro and backs out to the main menu
    public static void toMainMenu() throws Exception {
        boot();
        if (MainCanvas.introMode) {
            if (MainCanvas.confirmPending) {
                press(FIRE);
            }
            waitFor(() -> MainCanvas.introInitialized, 5000);
            press(FIRE);
        }
        // At most three Back presses; the loop stops as soon as menu 8 is shown.
        for (int i = 0; i < 3 && MainCanvas.currentMenu != 8; i++) {
            press(SOFT_RIGHT);
        }
        waitFor(() -> MainCanvas.currentMenu == 8, 5000);
    }

    // Selects row row of the current list menu; fails if Down does not reach it within 20 presses
    public static void select(int row) throws InterruptedException {
        for (int i = 0; MainCanvas.selectedIndex != row; i++) {
            assertTrue("row " + row + " not reached in menu " + MainCanvas.currentMenu, i < 20);
            press(DOWN);
        }
        press(FIRE);
    }

    // From the main menu: New game for the given number of players, then the start key
    public static void newGame(int players) throws Exception {
        toMainMenu();
        select(0);
        // The digit key for the count: 2 players sends '2', code 50.
        press('0' + players);
        waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1500, 5000);
        press(FIRE);
        waitFor(() -> MainCanvas.gameState == 2, 5000);
    }

    // Holds ball 0 while it is moved, so the game loop never sees half of the change
    public static void placeBall(double x, double y, int vx, int vy) throws InterruptedException {
        MainCanvas.ballHold[0] = 1000000;
        // Lets a frame already running finish before the fields change.
        Thread.sleep(100);
        MainCanvas.plungerCatch = 0;
        setBall(x, y, vx, vy);
        MainCanvas.ballHold[0] = -1;
    }

    // Ball 0 at (x, y) px on the playfield layer, with a velocity in the game's units
    public static void setBall(double x, double y, int vx, int vy) {
        int[] ball = MainCanvas.balls;
        // Both axes use 65536 units per 176 px, so x = 88 gives 32768.
        ball[0] = (int) (x * 65536 / 176);
        ball[1] = (int) (y * 65536 / 176);
        ball[2] = vx;
        ball[3] = vy;
        ball[4] = 0;
    }

    public static double ballY() {
        // Divides by a double so fractions of a pixel are kept.
        return MainCanvas.balls[1] * 176 / 65536.0;
    }
}
