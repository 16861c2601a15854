/*
 * Drives the Taoyuan route, pass and favorite DAOs against a local BusServer that has replies set
 * up only for TDX URLs, and checks that each DAO still builds its result from those replies. The
 * server is started once and shared by every test in the class. Results are read back through
 * Replies in the order the DAO delivers them.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.BusServer;
import com.evsafen.bus.Replies;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Taoyuan's own service is down here: every job falls back to TDX.
 */
class JieBusTaoyuanBackupTest {

    /**
     * Each reply below is registered against this prefix plus a path and query, which must match
     * the URLs the DAOs build, including the trailing '&' or '?'.
     */
    static final String TDX = "tdx.transportdata.tw/api/basic/v2/Bus/";
    static BusServer server;

    @BeforeAll
    static void start() throws Exception {
        // The stop name in the filters is the one that JieBusTaoyuanTest.stop sets, so the pass
        // test's stop reaches these replies.
        server = new BusServer()
                .reply("[{'RouteID':'101','RouteName':{'Zh_tw':'101'},'Direction':0},{'RouteID':'5001','RouteName':{'Zh_tw':'5001'},'Direction':1}]",
                        TDX + "StopOfRoute/City/Taoyuan?$filter=Stops/any(s:s/StopName/Zh_tw eq '桃園火車站')&")
                .reply("[{'RouteID':'101','Direction':0,'StopStatus':1},{'RouteID':'5001','Direction':1,'EstimateTime':150}]",
                        TDX + "EstimatedTimeOfArrival/City/Taoyuan?$filter=StopName/Zh_tw eq '桃園火車站'&")
                .reply("[{'RouteID':'101','Direction':0,'Stops':[{'StopUID':'2001','StopName':{'Zh_tw':'桃園火車站'},"
                        + "'StopPosition':{'PositionLat':24.99,'PositionLon':121.31},'StopSequence':1}]}]", TDX + "StopOfRoute/City/Taoyuan/101?")
                .reply("[{'StopUID':'2001','Direction':0,'EstimateTime':360}]", TDX + "EstimatedTimeOfArrival/City/Taoyuan/101?");
    }

    @Test
    void routeListFallsBackAndIsCached() throws Exception {
        Replies replies = new Replies();
        JieBusTaoyuanRouteDAO.getRouteList(replies);
        // No Route/City/Taoyuan reply exists yet, so the first call ends in this failure message.
        replies.nextFailure("無法取得路線資料");

        // Registering the route reply now lets the next call succeed, and its desc '桃園-機場' is
        // joined from the departure and destination names.
        server.reply("[{'RouteID':'101','RouteName':{'Zh_tw':'101'},'DepartureStopNameZh':'桃園','DestinationStopNameZh':'機場'}]",
                TDX + "Route/City/Taoyuan?");
        JieBusTaoyuanRouteDAO.getRouteList(replies);
        ArrayList<JieBusRoute> routeList = replies.next();
        JieBusRoute route = routeList.get(0);
        assertEquals(Arrays.asList("Taoyuan", "101", "101", "桃園-機場", "桃園", "機場"),
                Arrays.asList(route.city, route.id, route.name, route.desc, route.departureStopName, route.destinationStopName));
        // The info JSON carries a timetable link built from route id 101.
        assertTrue(route.info.contains("\"時刻表\":\"http://ebus.tycg.gov.tw/tybus/GetTimeTable1.php?useXno=1&route=101\""));

        // A third call delivers the very same list object, and both counts stay at two (the failed
        // call and the successful one), so the cached list is served without asking either source
        // again.
        JieBusTaoyuanRouteDAO.getRouteList(replies);
        assertSame(routeList, replies.next());
        assertEquals(2, server.count("Route/City/Taoyuan?"));
        assertEquals(2, server.count("QUERY_ROUTES"));
    }

    @Test
    void passListFallsBack() throws Exception {
        Replies replies = new Replies();
        JieBusTaoyuanPassDAO.getPassList(JieBusTaoyuanTest.stop("2001"), "Taoyuan", true, replies);
        // The first reply is the pass list from StopOfRoute, and the second holds the same routes
        // with statuses from EstimatedTimeOfArrival.
        assertEquals(2, replies.<ArrayList<JieBusPass>>next().size());
        ArrayList<JieBusPass> passList = replies.next();
        // Route 5001 with EstimateTime 150 seconds becomes '將進站' and comes first, while route 101,
        // which has StopStatus 1 and no estimate, becomes '未發車'.
        assertEquals(Arrays.asList("5001", "將進站", "101", "未發車"), Arrays.asList(passList.get(0).route.id,
                passList.get(0).stopStatus, passList.get(1).route.id, passList.get(1).stopStatus));
    }

    @Test
    void favoritesFallBack() throws Exception {
        JieBusFavorite favorite = new JieBusFavorite();
        favorite.routeId = "101";
        favorite.routeName = "101";
        favorite.stopId = "2001";
        ArrayList<JieBusFavorite> favoriteList = new ArrayList<>(Arrays.asList(favorite));
        Replies replies = new Replies();
        // Two replies arrive before the check, and the status is written into the favorite object
        // itself.
        JieBusTaoyuanFavoriteDAO.getFavoriteStatus(favoriteList, replies);
        replies.next();
        replies.next();
        // EstimateTime 360 seconds for stop 2001 on direction 0 gives 360 / 60 = 6, shown as '6分'.
        assertEquals("6分", favoriteList.get(0).stopStatus);
    }
}
