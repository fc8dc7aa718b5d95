/**
 * Startup and routing helpers: init must run before Config.loadMenu because it creates Config's
 * per-slot arrays, and dispatch hands command codes to GameEngine.handler.
 */
public final class Resources {

    private Resources() {}

    public static final void init() {
        AssetLoader.initCaches();
        Config.initArrays();
    }

    public static final EventHandler createHandler() {
        return new EventHandler();
    }

    public static final void dispatch(int code, Object owner) {
        GameEngine.handler.onCommand(code, owner);
    }
}
