/*
 * Checks the Taoyuan DAOs against the city's own GraphQL endpoints served by a local BusServer:
 * route list parsing, caching and search, the covid timetable link, the two-step pass list and the
 * status of each favorite. Each reply is keyed by endpoint, operation name and, where given, a
 * fragment of the variables such as the station or route id. Because of that key, each stop id
 * sent gets its own canned estimates. The node helper builds estimate edges, and stop builds the
 * stop that both these tests and JieBusTaoyuanBackupTest use.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.BusServer;
import com.evsafen.bus.Replies;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JieBusTaoyuanTest {

    /**
     * Main GraphQL endpoint, while the covid timetable is served from the separate strapi
     * endpoint.
     */
    static final String GRAPHQL = "ebus.tycg.gov.tw/ebus/graphql";
    static BusServer server;

    @BeforeAll
    static void start() throws Exception {
        // Station 2001 also lists route 9999, which is absent from the route reply, so the pass
        // test can show it is dropped.
        server = new BusServer()
                .reply("{'data':{'routes':{'edges':[{'node':{'id':101,'seq':1,'name':'101','opType':0,'description':'桃園(總站) － 中壢→機場[快線]'}},"
                        + "{'node':{'id':5001,'seq':2,'name':'5001','opType':0,'description':'環狀線'}}]}}}", GRAPHQL, "QUERY_ROUTES")
                .reply("{'data':{'covidPreventionTimeTables':[{'xno':101,'timeTableData':{'url':'/uploads/101.pdf','__typename':'UploadFile'}}]}}",
                        "ebus.tycg.gov.tw/ebus/strapi/graphql", "QUERY_COVID_TIME_TABLE", "\"routeId\":101}")
                .reply("{'data':{'station':{'routes':{'edges':[{'goBack':1,'node':{'id':101}},{'goBack':2,'node':{'id':5001}},"
                        + "{'goBack':1,'node':{'id':9999}}]}}}}", GRAPHQL, "QUERY_STATION")
                .reply("{'data':{'stationEstimates':{'edges':[" + node(2001, 1, "14:05", true, true, "") + ","
                        + node(2001, 2, "14:05", false, true, "{'etaTime':3}") + "]}}}", GRAPHQL, "QUERY_PASSED_ROUTES_ESTIMATE_TIMES", "\"stationId\":2001,")
                .reply("{'data':{'stationEstimates':{'edges':[" + node(2002, 1, "", false, true, "{'etaTime':3}") + "]}}}",
                        GRAPHQL, "QUERY_PASSED_ROUTES_ESTIMATE_TIMES", "\"stationId\":2002,")
                .reply("{'data':{'route':{'estimateTimes':{'edges':[" + node(2001, 1, "14:05", true, false, "{'etaTime':8}") + ","
                        + node(2002, 1, "14:05", true, false, "") + "," + node(2003, 1, "14:05", true, true, "") + ","
                        + node(2004, 2, "14:05", false, true, "") + "]}}}}", GRAPHQL, "QUERY_ESTIMATE_TIMES", "\"routeId\":101}");
    }

    @Test
    void routeListSplitsDescAndIsCachedAndSearched() throws Exception {
        Replies replies = new Replies();
        JieBusTaoyuanRouteDAO.getRouteList(replies);
        ArrayList<JieBusRoute> routeList = replies.next();
        JieBusRoute route = routeList.get(0);
        // '桃園(總站) － 中壢→機場[快線]' has its separators turned into '-', and the end names lose '(總站)'
        // and '[快線]', leaving departure '桃園' and destination '機場'.
        assertEquals(Arrays.asList("Taoyuan", "101", "桃園(總站)-中壢-機場[快線]", "桃園", "機場"),
                Arrays.asList(route.city, route.id, route.desc, route.departureStopName, route.destinationStopName));
        assertTrue(route.info.contains("\"票價表\":\"https://ebus.tycg.gov.tw/ebus/fare/101\""));
        // A description with no separator is kept whole as the desc and leaves the departure name
        // empty.
        assertEquals(Arrays.asList("環狀線", ""), Arrays.asList(routeList.get(1).desc, routeList.get(1).departureStopName));

        // Searching '50' matches only route 5001 and returns the cached object, and QUERY_ROUTES
        // was requested once in total.
        JieBusTaoyuanRouteDAO.queryRouteList("50", replies);
        ArrayList<JieBusRoute> found = replies.next();
        assertEquals(1, found.size());
        assertSame(routeList.get(1), found.get(0));
        assertEquals(1, server.count("QUERY_ROUTES"));
    }

    @Test
    void covidTimeTableIsAddedToInfo() throws Exception {
        JieBusRoute route = new JieBusRoute();
        route.id = "101";
        // getRouteInfo builds the base info JSON, and the covid link is later appended to it as
        // its last key.
        route.info = JieBusTaoyuanRouteDAO.getRouteInfo(route);
        Replies replies = new Replies();
        JieBusTaoyuanRouteDAO.getCovidTimeTableUrl(route, replies);
        assertSame(route, replies.next());
        // The relative url '/uploads/101.pdf' is prefixed with the strapi host.
        assertTrue(route.info.endsWith(",\"疫情調整時刻表\":\"https://ebus.tycg.gov.tw/ebus/strapi/uploads/101.pdf\"}"));

        route.id = "102";
        // No reply exists for routeId 102, so this call ends in a failure.
        JieBusTaoyuanRouteDAO.getCovidTimeTableUrl(route, replies);
        replies.nextFailure("無法取得疫情公車時刻表");
    }

    @Test
    void passListThenItsStatusPairedByPosition() throws Exception {
        Replies replies = new Replies();
        JieBusTaoyuanRouteDAO.getRouteList(replies);
        replies.next();
        // The route list is loaded first, and of the station's routes 101, 5001 and 9999 only the
        // two present in that list are kept.
        JieBusTaoyuanPassDAO.getPassList(stop("2001"), "Taoyuan", true, replies);
        ArrayList<JieBusPass> passList = replies.next();
        assertEquals(2, passList.size());
        assertEquals("101", passList.get(0).route.id);
        passList = replies.next();
        // goBack 2 maps to direction 1 and goBack 1 to direction 0. Route 5001's eta of 3 gives
        // '將進站', and route 101, suspended on an operation day with no eta, gives '末班已過'. The
        // second list puts 5001 first.
        assertEquals(Arrays.asList("5001", 1, "將進站"),
                Arrays.asList(passList.get(0).route.id, passList.get(0).stopDirection, passList.get(0).stopStatus));
        assertEquals(Arrays.asList("101", 0, "末班已過"),
                Arrays.asList(passList.get(1).route.id, passList.get(1).stopDirection, passList.get(1).stopStatus));

        JieBusTaoyuanPassDAO.getPassList(stop("2002"), "Taoyuan", true, replies);
        replies.next();
        passList = replies.next();
        // Station 2002 returns one estimate edge for two pass entries, and both entries stay at
        // '載入中'.
        assertEquals(Arrays.asList("載入中", "載入中"), Arrays.asList(passList.get(0).stopStatus, passList.get(1).stopStatus));

        // With the last argument false, only the pass list is delivered and no status reply
        // follows.
        JieBusTaoyuanPassDAO.getPassList(stop("2001"), "Taoyuan", false, replies);
        replies.next();
        replies.noMore();
    }

    @Test
    void favoriteStatusOrder() throws Exception {
        ArrayList<JieBusFavorite> favoriteList = new ArrayList<>();
        for (String stopId : new String[]{"2001", "2002", "2003", "2004", "2005"}) {
            JieBusFavorite favorite = new JieBusFavorite();
            favorite.routeId = "101";
            favorite.stopId = stopId;
            // Stop 2004 is the only edge with goBack 2, so its favorite uses direction 1.
            favorite.stopDirection = stopId.equals("2004") ? 1 : 0;
            favoriteList.add(favorite);
        }
        Replies replies = new Replies();
        JieBusTaoyuanFavoriteDAO.getFavoriteStatus(favoriteList, replies);
        for (int i = 0; i < favoriteList.size(); i++) {
            replies.next();
        }
        ArrayList<String> statuses = new ArrayList<>();
        for (JieBusFavorite favorite : favoriteList) {
            statuses.add(favorite.stopStatus);
        }
        // Traced through the route-101 edges: 2001 has eta 8 although suspended, giving '8分'. 2002
        // is suspended outside an operation day, giving '未營運', and 2003 is suspended on one,
        // giving '末班已過'. 2004 runs with comeTime '14:05'. 2005 has no edge, so its status asks for
        // the favorite to be re-added.
        assertEquals(Arrays.asList("8分", "未營運", "末班已過", "14:05", "路線已更新請移除重加"), statuses);
    }

    /**
     * Builds one single-quoted estimate edge, where eta is either empty (no estimate) or one eta
     * object.
     */
    static String node(int id, int goBack, String comeTime, boolean suspended, boolean operationDay, String eta) {
        return "{'node':{'id':" + id + ",'goBack':" + goBack + ",'comeTime':'" + comeTime + "','isSuspended':" + suspended
                + ",'isOperationDay':" + operationDay + ",'etas':[" + eta + "]}}";
    }

    /**
     * The name matches the StopName filter in the TDX replies of JieBusTaoyuanBackupTest.
     */
    static JieBusStop stop(String id) {
        JieBusStop stop = new JieBusStop();
        stop.id = id;
        stop.name = "桃園火車站";
        return stop;
    }
}
