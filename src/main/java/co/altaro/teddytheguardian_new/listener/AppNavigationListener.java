/*
 * Lets fragments ask the host activity to show another screen or to open an event for editing.
 */
package co.altaro.teddytheguardian_new.listener;

import co.altaro.teddytheguardian_new.model.Event;

public interface AppNavigationListener {
    void navigate(Navigation where);

    void editEvent(Event event);
}
