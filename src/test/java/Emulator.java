import org.microemu.app.Headless;

/**
 * Boots the real GameMidlet once per test JVM in MicroEmulator's headless host, which keeps the
 * record stores in memory.
 */
public final class Emulator {
    private static boolean booted;

    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "GameMidlet"});
        for (int i = 0; i < 500 && MainCanvas.instance == null; i++) {
            Thread.sleep(20);
        }
    }
}
