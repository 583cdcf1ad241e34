package co.altaro.teddytheguardian_new.listener;

import co.altaro.teddytheguardian_new.model.Event;
import co.altaro.teddytheguardian_new.model.User;

import java.util.List;

/**
 * What the screens ask of the host activity's storage: the current user, readings and events.
 */
public interface DatabaseListener {
    User getCurrentUser();

    String getMeasurementScale();

    void postAmbientData(double value, int manual);

    void postObjectData(double value, int manual);

    List<Event> getAllEvents();

    void deleteEvent(Event event);

    void onEventUpdated(Event event);

    void onUserUpdated(User user);
}
