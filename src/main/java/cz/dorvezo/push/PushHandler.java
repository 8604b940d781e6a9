package cz.dorvezo.push;

/**
 * Gets the application its push token and hands it on, so that pushes can be sent to it.
 */
public interface PushHandler
{
    /**
     * Gets the token and passes it on. DummyPushHandler gets none.
     */
    void register();
}
