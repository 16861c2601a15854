/*
 * Runs one city's bus lookups in order and prints every reply, each step using the result of the
 * one before. For Keelung and Taoyuan it loads the route list and searches by the first route's
 * name; Taichung builds its route from the arguments. Then it loads a stop table (Taoyuan instead
 * asks for a timetable link and takes its stop from the arguments), lists the routes passing that
 * stop, and asks for the status of one favourite built from them. Each DAO answers through the
 * shared Printer, whose queue gathers replies from callbacks. Every call is followed by
 * printer.last(), so one step's replies are used up before the next step starts.
 */
import com.evsafen.bus.data.city.keelung.*;
import com.evsafen.bus.data.city.taichung.*;
import com.evsafen.bus.data.city.taoyuan.*;
import com.evsafen.bus.vo.*;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import java.util.*;
import java.util.concurrent.*;

/**
 * Runs one city's jobs and prints each reply. Keelung needs no arguments; Taoyuan takes the stop
 * (its id and name), which no Taoyuan DAO finds; Taichung takes a route (its id and name):
 * java BusExample.java Keelung | Taoyuan STOP_ID STOP_NAME | Taichung ROUTE_ID ROUTE_NAME
 * Printer.last() waits for a call's replies, prints them and gives the last one.
 */
public class BusExample {
    public static void main(String[] args) throws Exception {
        String city = args[0];
        Printer printer = new Printer();
        JieBusRoute route = new JieBusRoute();
        JieBusStop stop = new JieBusStop();
        // City names are matched exactly and case-sensitively. Taichung skips the route list, so
        // its route comes only from the arguments.
        if (city.equals("Taichung")) {
            route.city = city;
            route.id = args[1];
            route.name = args[2];
        } else {
            if (city.equals("Keelung")) JieBusKeelungRouteDAO.getRouteList(printer); else JieBusTaoyuanRouteDAO.getRouteList(printer);
            // last() returns the final reply of the burst, and get(0) is its first route.
            // Searching by that route's own full name returns at least that route whenever the
            // search matches on contains, as JieBusRouteDAO.queryRouteList does.
            String query = printer.<ArrayList<JieBusRoute>>last().get(0).name;
            System.out.println("== 搜尋 " + query);
            if (city.equals("Keelung")) JieBusKeelungRouteDAO.queryRouteList(query, printer); else JieBusTaoyuanRouteDAO.queryRouteList(query, printer);
            route = printer.<ArrayList<JieBusRoute>>last().get(0);
        }
        if (city.equals("Taoyuan")) {
            JieBusTaoyuanRouteDAO.getCovidTimeTableUrl(route, printer);
            // The timetable-link reply is drained here so it is not mixed into the pass step's
            // replies, and a failure stops the run with status 1.
            printer.last();
            stop.id = args[1];
            stop.name = args[2];
        } else {
            if (city.equals("Keelung")) new JieBusKeelungTableDAO().getTable(route, printer); else new JieBusTaichungTableDAO().getTable(route, printer);
            // This is the first outbound stop of the last table reply. If the status reply arrives
            // within the drain window, that reply is the same table with status filled in.
            stop = printer.<JieBusTable>last().goStopList.get(0);
        }
        if (city.equals("Keelung")) JieBusKeelungPassDAO.getPassList(stop, city, printer);
        if (city.equals("Taichung")) JieBusTaichungPassDAO.getPassList(stop, city, printer);
        if (city.equals("Taoyuan")) JieBusTaoyuanPassDAO.getPassList(stop, city, true, printer);
        // When a pass DAO replies twice (list, then status), the last reply is the ordered list,
        // so get(0) is the soonest arrival.
        JieBusPass pass = printer.<ArrayList<JieBusPass>>last().get(0);
        JieBusFavorite favorite = new JieBusFavorite();
        favorite.city = city;
        // For Taoyuan, the route from the search above is not tied to the stop given in the
        // arguments, so the favourite takes its route and direction from the pass found at that
        // stop.
        favorite.routeId = city.equals("Taoyuan") ? pass.route.id : route.id;
        favorite.routeName = city.equals("Taoyuan") ? pass.route.name : route.name;
        favorite.stopId = stop.id;
        favorite.stopDirection = city.equals("Taoyuan") ? pass.stopDirection : stop.direction;
        // The list is mutable because the favourite DAOs shown write each updated favourite back
        // with set; List.of alone would throw.
        ArrayList<JieBusFavorite> favoriteList = new ArrayList<>(List.of(favorite));
        if (city.equals("Keelung")) JieBusKeelungFavoriteDAO.getFavoriteStatus(favoriteList, printer);
        if (city.equals("Taichung")) JieBusTaichungFavoriteDAO.getFavoriteStatus(favoriteList, printer);
        if (city.equals("Taoyuan")) JieBusTaoyuanFavoriteDAO.getFavoriteStatus(favoriteList, printer);
        printer.last();
        // Exits explicitly, so the run does not wait on any HTTP callback still pending.
        System.exit(0);
    }

    /**
     * Callbacks may run on other threads; the blocking queue is the only state they share with
     * main.
     */
    static class Printer extends JieResponse {
        private final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Object value, JiePassObject passObject) {
            replies.add(value);
        }

        @Override
        public void onFailure(String reason, JiePassObject passObject) {
            // A failure is queued as a String, which last() treats as the end of the run.
            replies.add("失敗：" + reason);
        }

        @SuppressWarnings("unchecked")
        <T> T last() throws InterruptedException {
            // The first reply may take up to 10 s; each later one must follow within 1 s. For
            // example, replies at 0.5 s and 1.2 s are both printed and the second is returned. A
            // reply coming 2 s after the previous one stays queued for the next call.
            Object last = replies.poll(10, TimeUnit.SECONDS);
            for (Object reply = last; reply != null; reply = replies.poll(1, TimeUnit.SECONDS)) {
                print(last = reply);
            }
            // The run exits with status 1 if nothing arrived within 10 s or the final reply was a
            // failure. An earlier failure followed by a success does not end the run.
            if (last == null || last instanceof String) System.exit(1);
            return (T) last;
        }
    }

    static void print(Object reply) {
        // Lists are printed item by item through recursion. A type that matches none of these
        // checks prints nothing.
        if (reply instanceof List) for (Object item : (List<?>) reply) print(item);
        if (reply instanceof String) System.out.println(reply);
        if (reply instanceof JieBusRoute) System.out.println("路線 " + ((JieBusRoute) reply).id + " " + ((JieBusRoute) reply).name
                + "：" + ((JieBusRoute) reply).desc + " " + ((JieBusRoute) reply).info);
        if (reply instanceof JieBusTable) {
            System.out.println("路線 " + ((JieBusTable) reply).route.name + " 動態，更新於 " + ((JieBusTable) reply).updateTime);
            for (JieBusStop stop : ((JieBusTable) reply).goStopList) System.out.println("  去程 " + stop.id + " " + stop.name + "：" + stop.status);
            for (JieBusStop stop : ((JieBusTable) reply).backStopList) System.out.println("  返程 " + stop.id + " " + stop.name + "：" + stop.status);
        }
        if (reply instanceof JieBusPass) System.out.println("經過 " + ((JieBusPass) reply).route.name
                + "（方向 " + ((JieBusPass) reply).stopDirection + "）：" + ((JieBusPass) reply).stopStatus);
        if (reply instanceof JieBusFavorite) System.out.println("最愛 " + ((JieBusFavorite) reply).routeName
                + " 站 " + ((JieBusFavorite) reply).stopId + "：" + ((JieBusFavorite) reply).stopStatus);
    }
}
