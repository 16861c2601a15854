/*
 * A saved route and stop in one direction, with status text; getRoute builds a new JieBusRoute
 * holding only its city, id and name.
 */
package com.evsafen.bus.vo;

public class JieBusFavorite {
    public String city;
    public String routeId;
    public String routeName;
    public String stopId;
    public int stopDirection;
    public String stopStatus = "載入中";

    public JieBusRoute getRoute() {
        JieBusRoute route = new JieBusRoute();
        route.city = city;
        route.id = routeId;
        route.name = routeName;
        return route;
    }
}
