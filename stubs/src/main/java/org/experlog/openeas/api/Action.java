package org.experlog.openeas.api;

/**
 * Stand-in for the OpenEAS application server's Action, which cannot be had here: the host
 * instantiates an Action by its class name and calls service with the user's session and request.
 */
public abstract class Action {

    public Action()
    {
    }

    public abstract boolean serverSide();

    public abstract boolean service(Session s, ServletRequest r, Object info) throws Exception;
}
