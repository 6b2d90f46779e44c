package net.torrario.avg.aqua_gp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Plays the game from its real start by a steps file:
 * mvn -q test -Dtest=Play -Dplay.steps=FILE -Dplay.out=DIR [-Dplay.game=GAME_DIR]
 * Steps, one a line: wait MS, tap X Y, hold X Y, fling up|down|left|right, menu, back, button TEXT,
 * shot NAME, # comment. After each step it prints the phase, message, top dialog and latest toast.
 */
public class Play extends Host {
    @Test
    public void play() throws Exception {
        File out = new File(System.getProperty("play.out", "target/play"));
        String game = System.getProperty("play.game", "");
        // Without play.game, no server is started and no setting is written.
        if (!game.isEmpty()) serve(new File(game));
        start();
        run(100);
        for (String line : Files.readAllLines(new File(System.getProperty("play.steps")).toPath(), StandardCharsets.UTF_8)) {
            // A command word and the rest of the line.
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "wait": run(Long.parseLong(arg)); break;
                case "tap": tap(x(arg, 0), x(arg, 1)); break;
                case "hold": hold(x(arg, 0), x(arg, 1)); break;
                case "fling": fling(arg); break;
                case "menu": menu(); break;
                case "back": back(); break;
                case "button": button(arg); break;
                case "shot": shot(new File(out, arg + ".png")); break;
                // Unknown words, blank lines and # lines are skipped without printing.
                default: continue;
            }
            System.out.println(line.trim() + " -> " + status());
        }
    }

    private static float x(String arg, int i) {
        // Coordinate i of "X Y".
        return Float.parseFloat(arg.split("\\s+")[i]);
    }
}
