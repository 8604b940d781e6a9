package cz.dorvezo.push;

import cz.dorvezo.ali.Log;

/**
 * The push handler when push is disabled or unavailable: nothing gets registered.
 */
public class DummyPushHandler implements PushHandler
{
    private static final Log LOG = new Log(DummyPushHandler.class);

    @Override
    public void register()
    {
        // Only logs, so register() never fails here.
        LOG.info("Push is disabled, no push token registered");
    }
}
