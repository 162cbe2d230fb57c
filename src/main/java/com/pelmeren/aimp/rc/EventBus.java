/*
 * Provides one Otto Bus, created when the class loads and shared through the static getBus.
 */
package com.pelmeren.aimp.rc;

import com.squareup.otto.Bus;

public class EventBus {

    private static EventBus instance = new EventBus();

    private final Bus bus;

    public static Bus getBus() {
        return instance.bus;
    }

    private EventBus() {
        bus = new Bus();
    }
}
