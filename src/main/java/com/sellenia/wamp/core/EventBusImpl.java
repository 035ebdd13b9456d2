package com.sellenia.wamp.core;

import de.greenrobot.event.EventBus;

/**
 * Static front for the default EventBus. Subscribers declare onEventMainThread(XxxEvent) methods,
 * so events posted from any thread are delivered on the main thread.
 */
public class EventBusImpl
{
    public static void post(Object event)
    {
        EventBus.getDefault().post(event);
    }

    public static void register(Object subscriber)
    {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber)
    {
        EventBus.getDefault().unregister(subscriber);
    }
}
