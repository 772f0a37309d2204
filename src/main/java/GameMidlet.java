/*
 * MIDlet entry point that also holds the global registries. register gives each handler a fresh id
 * and stores it in spriteRegistry, which Battler uses to resolve attackers by key. registerLayer
 * indexes actors by positive layer id. startApp builds the single GameScreen on first start and
 * ticks it on every start; destroyApp drops the sprite registry and the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static int nextId = 1;
    static IntHashtable spriteRegistry;
    static IntHashtable layerRegistry;
    public static GameScreen game;
    private static boolean running;
    
    public GameMidlet() {
        Timers.elapsed = System.currentTimeMillis();
        DebugConsole.init(10);
    }
    
    /**
     * Ids start at 1 and only grow, so 0 never names a registered handler.
     */
    public static final int register(final Handler handler) {
        final int id = GameMidlet.nextId;
        ++GameMidlet.nextId;
        handler.setId(id);
        GameMidlet.spriteRegistry.put(id, handler);
        return id;
    }
    
    public static final void registerLayer(final Actor actor) {
        if (actor == null) {
            return;
        }
        final int layerId = actor.layerId;
        // Actors with a layer id of 0 or below are not indexed.
        if (layerId > 0) {
            GameMidlet.layerRegistry.put(layerId, actor);
        }
    }
    
    public static int lookupValue(final int n) {
        return EngineCanvas.lookup(n);
    }
    
    public static void resetAll() {
        EngineCanvas.reset();
    }
    
    protected void destroyApp(final boolean unconditional) {
        // layerRegistry is left as it is.
        GameMidlet.spriteRegistry = null;
        GameMidlet.game = null;
        GameMidlet.running = false;
    }
    
    protected void pauseApp() {
        GameMidlet.game.pause();
    }
    
    protected void startApp() {
        if (!GameMidlet.running) {
            GameMidlet.running = true;
        }
        // A resumed app reuses the existing screen and only ticks it.
        if (GameMidlet.game == null) {
            GameMidlet.game = new GameScreen(this, Display.getDisplay(this));
        }
        GameMidlet.game.onTick();
    }
    
    static {
        spriteRegistry = new IntHashtable();
        layerRegistry = new IntHashtable();
        GameMidlet.running = false;
    }
}
