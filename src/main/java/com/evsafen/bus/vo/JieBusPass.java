package com.evsafen.bus.vo;

/**
 * A route passing a stop, in one direction, with its status there.
 */
public class JieBusPass {
    public JieBusRoute route;
    public int stopDirection;
    public String stopStatus = "載入中";
}
