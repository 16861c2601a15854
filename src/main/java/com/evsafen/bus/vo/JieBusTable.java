/*
 * A route's stops split into go and back lists, plus an update time.
 */
package com.evsafen.bus.vo;

import java.util.ArrayList;

public class JieBusTable {
    public JieBusRoute route;
    public ArrayList<JieBusStop> goStopList = new ArrayList<>();
    public ArrayList<JieBusStop> backStopList = new ArrayList<>();
    public String updateTime;
}
