/*
 * One stop of a route in one direction: its order, position, bus plate number and status text.
 */
package com.evsafen.bus.vo;

public class JieBusStop {
    public String city;
    public String routeId;
    public String id;
    public String name;
    public int direction;
    public int sequence;
    public double lat;
    public double lng;
    public String plateNumber;
    public String status = "載入中";
}
