import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the last row of the main menu ends the MIDlet; it runs in its own class as it ends the game. */
public class ExitTest {
    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // From the row the menu opens on, UP reaches the last row.
        GameDriver.press(GameDriver.UP);
        // The key is sent without waiting for frames: the loop ends with the frame that takes it.
        GameDriver.display().keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the loop to end", new GameDriver.Condition() {
            public boolean holds() {
                return !EngineCanvas.isActive; // set as the loop thread ends
            }
        });
        // -1 is the next state the loop ends on when the game exits.
        assertEquals(-1, EngineCanvas.nextState);
        GameDriver.waitFor("notifyDestroyed", new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
