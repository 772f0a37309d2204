import org.junit.Test;

public class StartTest {
    @Test
    public void newGameReachesThePrologue() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
    }
}
