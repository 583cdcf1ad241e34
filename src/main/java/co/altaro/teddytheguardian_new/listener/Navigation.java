package co.altaro.teddytheguardian_new.listener;

/**
 * The screens the host activity can show.
 */
public enum Navigation {
    HOME, EVENTS, PROFILE, ADD_EVENT
}
