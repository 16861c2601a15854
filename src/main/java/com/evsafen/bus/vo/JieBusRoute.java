package com.evsafen.bus.vo;

public class JieBusRoute {
    public String city;
    public String id;
    public String name;
    public String desc;
    /**
     * A JSON object string of label to URL.
     */
    public String info;
    public String departureStopName = "";
    public String destinationStopName = "";
}
