package com.evsafen.bus.data;

import com.evsafen.bus.data.city.keelung.JieBusKeelungRouteDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;

import java.util.ArrayList;

public class JieBusRouteDAO {

    /**
     * The first route with that id among the route lists loaded so far, or null.
     */
    public static JieBusRoute getRouteById(String id) {
        ArrayList<ArrayList<JieBusRoute>> routeLists = new ArrayList<>();
        routeLists.add(JieBusKeelungRouteDAO.getRouteList());
        routeLists.add(JieBusTaoyuanRouteDAO.getRouteList());
        for (ArrayList<JieBusRoute> routeList : routeLists) {
            if (routeList == null) continue;
            for (JieBusRoute route : routeList) {
                if (route.id.equals(id)) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * A new list of the routes whose name contains query, in list order.
     */
    public static ArrayList<JieBusRoute> queryRouteList(String query, ArrayList<JieBusRoute> routeList) {
        ArrayList<JieBusRoute> result = new ArrayList<>();
        for (JieBusRoute route : routeList) {
            if (route.name.contains(query)) {
                result.add(route);
            }
        }
        return result;
    }
}
