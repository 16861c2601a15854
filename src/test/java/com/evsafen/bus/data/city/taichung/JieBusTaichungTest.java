/*
 * Runs the Taichung table, pass and favorite DAOs against canned replies from two sources: TDX
 * REST paths, and a GraphQL endpoint used as the backup. Route 300 and stop 臺中車站 have TDX rules,
 * while route 160 and station 501 have only GraphQL rules, so their TDX requests get 503 and force
 * the fallback. The static JieBusTaichungDAO.backupModeCount counts fallbacks; by these assertions
 * it stops at 3, after which TDX is no longer tried. Table and pass lookups reply twice: first
 * with the layout, then again with statuses filled in.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.BusServer;
import com.evsafen.bus.Replies;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JieBusTaichungTest {

    /**
     * TDX path prefix; rule parts end with ? or & so that route 300 does not also match 3001.
     */
    static final String TDX = "tdx.transportdata.tw/api/basic/v2/Bus/";
    /**
     * GraphQL rules match this path plus fragments of the posted body, which BusServer appends to
     * each request.
     */
    static final String GRAPHQL = "citybus.taichung.gov.tw/ebus/graphql";
    static BusServer server;

    @BeforeAll
    static void start() throws Exception {
        // The 300 stop reply also lists route 3001, whose stop 31 must be filtered out. StopStatus
        // 1, 3, 4 and 2 are expected as 未發車, 末班已過, 未營運 and 尚無資料. The two route 160 GraphQL rules
        // differ only in whether the body asks for stations or estimateTimes. The passed-routes
        // rule needs both xno entries posted in station order.
        server = new BusServer()
                .reply("[{'RouteID':'300','Direction':0,'Stops':[" + tdxStop("11", "臺中車站", 1) + "," + tdxStop("12", "臺中公園", 2) + ","
                        + tdxStop("13", "科博館", 3) + "]},{'RouteID':'300','Direction':1,'Stops':[" + tdxStop("21", "靜宜大學", 1) + ","
                        + tdxStop("22", "榮總", 2) + "]},{'RouteID':'3001','Direction':0,'Stops':[" + tdxStop("31", "副線站", 1) + "]}]",
                        TDX + "StopOfRoute/City/Taichung/300?")
                .reply("[{'StopUID':'11','Direction':1,'EstimateTime':0},{'StopUID':'11','Direction':0,'EstimateTime':430,'PlateNumb':'KKA-300'},"
                        + "{'StopUID':'12','Direction':0,'StopStatus':1},{'StopUID':'13','Direction':0,'StopStatus':3},"
                        + "{'StopUID':'21','Direction':1,'StopStatus':4},{'StopUID':'22','Direction':1,'StopStatus':2}]",
                        TDX + "EstimatedTimeOfArrival/City/Taichung/300?")
                .reply("{'data':{'route':{'stations':{'edges':[" + station(1, 1, "11", "臺中車站") + "," + station(1, 2, "14", "市政府") + ","
                        + station(1, 3, "15", "新光三越") + "," + station(1, 4, "16", "秋紅谷") + "," + station(1, 5, "17", "逢甲")
                        + "," + station(2, 1, "18", "逢甲") + "]}}}}", GRAPHQL, "route(xno: 160,", "stations {")
                .reply("{'data':{'route':{'estimateTimes':{'edges':[" + estimate(1, 1, "10:30", false, true, "")
                        + "," + estimate(1, 2, "10:30", true, true, "") + "," + estimate(1, 3, "", true, false, "")
                        + "," + estimate(1, 4, "", false, false, "{'etaTime':5,'busId':'TXG-160'}")
                        + "," + estimate(2, 1, "", false, true, "{'etaTime':-3}") + "]}}}}", GRAPHQL, "route(xno: 160,", "estimateTimes {")
                .reply("[{'RouteID':'300','RouteName':{'Zh_tw':'300'},'Direction':0},{'RouteID':'160','RouteName':{'Zh_tw':'160'},'Direction':1}]",
                        TDX + "StopOfRoute/City/Taichung?$filter=Stops/any(s:s/StopName/Zh_tw eq '臺中車站')&")
                .reply("[{'RouteID':'300','Direction':0,'EstimateTime':600},{'RouteID':'160','Direction':0,'EstimateTime':0},"
                        + "{'RouteID':'160','Direction':1,'EstimateTime':150}]",
                        TDX + "EstimatedTimeOfArrival/City/Taichung?$filter=StopName/Zh_tw eq '臺中車站'&")
                .reply("{'data':{'station':{'routes':{'edges':[{'goBack':1,'node':{'id':300,'name':'300','departure':'臺中車站','destination':'靜宜大學'}},"
                        + "{'goBack':2,'node':{'id':160,'name':'160','departure':'逢甲','destination':'臺中車站'}}]}}}}",
                        GRAPHQL, "QUERY_STATION", "\"stationId\":501}")
                .reply("{'data':{'stationEstimates':{'edges':[" + estimate(1, 0, "", false, true, "{'etaTime':12}") + ","
                        + estimate(2, 0, "", false, true, "{'etaTime':1}") + "]}}}",
                        GRAPHQL, "QUERY_PASSED_ROUTES_ESTIMATE_TIMES", "{\"xno\":300,\"stationId\":501,\"goBack\":1},{\"xno\":160,\"stationId\":501,\"goBack\":2}");
    }

    @BeforeEach
    void resetBackupMode() {
        // The count is static, so without this reset a fallback counted in one test would change
        // which path the next test takes.
        JieBusTaichungDAO.backupModeCount = 0;
    }

    @Test
    void tableFromTDXKeepsItsRouteAndReadsEstimates() throws Exception {
        Replies replies = new Replies();
        new JieBusTaichungTableDAO().getTable(route("300"), replies);
        // The first reply gives the stop layout from TDX; the second repeats the table with
        // estimates applied.
        JieBusTable table = replies.next();
        // Three go stops and two back stops mean route 3001's stop was left out.
        assertEquals(3, table.goStopList.size());
        assertEquals(2, table.backStopList.size());
        table = replies.next();
        // 430 seconds is expected as 7分, and stop 11's direction 1 estimate does not touch the go
        // stop.
        assertEquals(Arrays.asList("7分", "未發車", "末班已過"), statuses(table.goStopList));
        assertEquals(Arrays.asList("未營運", "尚無資料"), statuses(table.backStopList));
        JieBusStop stop = table.goStopList.get(0);
        // lat and sequence come from StopPosition and StopSequence, and city comes from the route.
        assertEquals(Arrays.asList("臺中車站", "KKA-300", 1, 24.1, "Taichung"), Arrays.asList(stop.name, stop.plateNumber, stop.sequence, stop.lat, stop.city));
        // TDX answered, so no fallback was counted.
        assertEquals(0, JieBusTaichungDAO.backupModeCount);
    }

    @Test
    void tableFallsBackAndStaysOnBackupAfterThreeFailures() throws Exception {
        Replies replies = new Replies();
        new JieBusTaichungTableDAO().getTable(route("160"), replies);
        JieBusTable table = replies.next();
        // Route 160 has no TDX rule, so the layout comes from GraphQL stations; departure and
        // destination match the first and last go stations.
        assertEquals(Arrays.asList("臺中車站", "逢甲"), Arrays.asList(table.route.departureStopName, table.route.destinationStopName));
        table = replies.next();
        // Estimate edges in order: 10:30 is shown as is; suspended with 10:30 gives 末班駛離;
        // suspended on a non-operation day gives 未營運; an eta of 5 gives 5分; orderNo 5, with no
        // edge, gives 未發車.
        assertEquals(Arrays.asList("10:30", "末班駛離", "未營運", "5分", "未發車"), statuses(table.goStopList));
        // The plate comes from the eta's busId.
        assertEquals("TXG-160", table.goStopList.get(3).plateNumber);
        // The goBack 2 eta of -3 gives 末班已過, as getStatus(-3) does.
        assertEquals(Arrays.asList("末班已過"), statuses(table.backStopList));
        assertEquals(1, JieBusTaichungDAO.backupModeCount);

        // Calls two and three fail over again, raising the count to 3; the fourth call is expected
        // to skip TDX.
        for (int i = 0; i < 3; i++) {
            new JieBusTaichungTableDAO().getTable(route("160"), replies);
            replies.next();
        }
        assertEquals(3, JieBusTaichungDAO.backupModeCount);
        // Three TDX requests for four calls show that the last call went straight to GraphQL.
        assertEquals(3, server.count("StopOfRoute/City/Taichung/160"));
    }

    @Test
    void passListFromTDXIsOrderedByEstimate() throws Exception {
        Replies replies = new Replies();
        JieBusTaichungPassDAO.getPassList(stop("11", "臺中車站"), "Taichung", replies);
        // The first reply lists routes in filter order; the second is sorted by estimate.
        assertEquals(Arrays.asList("300", "160"), routeIds(replies.next()));
        ArrayList<JieBusPass> passList = replies.next();
        assertEquals(Arrays.asList("160", "300"), routeIds(passList));
        // Route 160 stops here in direction 1, so its 150-second estimate is used and gives 將進站,
        // not its direction 0 estimate of 0; 300's 600 seconds give 10分.
        assertEquals(Arrays.asList("將進站", "10分"), Arrays.asList(passList.get(0).stopStatus, passList.get(1).stopStatus));
    }

    @Test
    void passListFallsBackToGraphQL() throws Exception {
        Replies replies = new Replies();
        // Nothing matches 文心森林公園 on TDX, so the DAO queries GraphQL by stationId 501.
        JieBusTaichungPassDAO.getPassList(stop("501", "文心森林公園"), "Taichung", replies);
        assertEquals(Arrays.asList("300", "160"), routeIds(replies.next()));
        ArrayList<JieBusPass> passList = replies.next();
        assertEquals(Arrays.asList("160", "300"), routeIds(passList));
        // eta 1 gives 進站中 and eta 12 gives 12分, so 160 sorts ahead of 300.
        assertEquals(Arrays.asList("進站中", "12分"), Arrays.asList(passList.get(0).stopStatus, passList.get(1).stopStatus));
        // goBack 2 becomes stopDirection 1, and the route keeps the departure station the GraphQL
        // reply gave it.
        assertEquals(Arrays.asList(1, "逢甲"), Arrays.asList(passList.get(0).stopDirection, passList.get(0).route.departureStopName));
        assertEquals(1, JieBusTaichungDAO.backupModeCount);

        // As after three fallbacks; station 502 has no GraphQL rule, so the lookup fails with
        // 無法取得路線資料.
        JieBusTaichungDAO.backupModeCount = 3;
        JieBusTaichungPassDAO.getPassList(stop("502", "無此站"), "Taichung", replies);
        replies.nextFailure("無法取得路線資料");
    }

    @Test
    void favoritesFromTDXThenFromBackup() throws Exception {
        ArrayList<JieBusFavorite> favoriteList = new ArrayList<>();
        favoriteList.add(favorite("300", "13", 0));
        Replies replies = new Replies();
        JieBusTaichungFavoriteDAO.getFavoriteStatus(favoriteList, replies);
        replies.next();
        replies.next();
        // Route 300 stop 13 going has StopStatus 3, hence 末班已過.
        assertEquals("末班已過", favoriteList.get(0).stopStatus);

        favoriteList.set(0, favorite("160", "17", 0));
        JieBusTaichungFavoriteDAO.getFavoriteStatus(favoriteList, replies);
        ArrayList<JieBusFavorite> result;
        // Replies are taken until the favorite leaves 載入中, since the number of replies that arrive
        // first is not pinned here.
        do {
            result = replies.next();
        } while (result.get(0).stopStatus.equals("載入中"));
        // Station 17 is go orderNo 5, which has no estimate edge, hence 未發車.
        assertEquals("未發車", result.get(0).stopStatus);
        // The TDX failure for route 160 is counted once.
        assertEquals(1, JieBusTaichungDAO.backupModeCount);
    }

    @Test
    void estimateMinutesReadAsText() {
        List<String> texts = new ArrayList<>();
        for (int minutes : new int[]{0, 1, 2, 3, 4, -3, -1}) {
            texts.add(JieBusTaichungBackupTableDAO.getStatus(minutes));
        }
        // Traces getStatus at its boundaries: 0 and 1 give 進站中, 2 and 3 give 將進站, 4 gives 4分, -3
        // gives 末班已過 and -1 gives 未發車.
        assertEquals(Arrays.asList("進站中", "進站中", "將進站", "將進站", "4分", "末班已過", "未發車"), texts);
    }

    /**
     * Builds a TDX stop with a fixed position, which is why every stop reads lat 24.1.
     */
    private static String tdxStop(String id, String name, int sequence) {
        return "{'StopUID':'" + id + "','StopName':{'Zh_tw':'" + name + "'},'StopPosition':{'PositionLat':24.1,'PositionLon':120.6},'StopSequence':" + sequence + "}";
    }

    /**
     * Builds a GraphQL station edge; goBack 1 fills the go list and goBack 2 the back list, as the
     * expected lists show.
     */
    private static String station(int goBack, int orderNo, String id, String name) {
        return "{'goBack':" + goBack + ",'orderNo':" + orderNo + ",'node':{'id':" + id + ",'name':'" + name + "','lat':24.1,'lon':120.6}}";
    }

    /**
     * Builds a GraphQL estimate edge; eta is the raw JSON of one etas element, or empty for no
     * element.
     */
    private static String estimate(int goBack, int orderNo, String comeTime, boolean suspended, boolean operationDay, String eta) {
        return "{'node':{'goBack':" + goBack + ",'orderNo':" + orderNo + ",'comeTime':'" + comeTime + "','isSuspended':" + suspended
                + ",'isOperationDay':" + operationDay + ",'etas':[" + eta + "]}}";
    }

    private static List<String> statuses(List<JieBusStop> stopList) {
        List<String> statuses = new ArrayList<>();
        for (JieBusStop stop : stopList) statuses.add(stop.status);
        return statuses;
    }

    private static List<String> routeIds(List<JieBusPass> passList) {
        List<String> ids = new ArrayList<>();
        for (JieBusPass pass : passList) ids.add(pass.route.id);
        return ids;
    }

    private static JieBusRoute route(String id) {
        JieBusRoute route = new JieBusRoute();
        route.city = "Taichung";
        route.id = id;
        route.name = id;
        return route;
    }

    private static JieBusStop stop(String id, String name) {
        JieBusStop stop = new JieBusStop();
        stop.id = id;
        stop.name = name;
        return stop;
    }

    private static JieBusFavorite favorite(String routeId, String stopId, int stopDirection) {
        JieBusFavorite favorite = new JieBusFavorite();
        favorite.city = "Taichung";
        favorite.routeId = routeId;
        favorite.routeName = routeId;
        favorite.stopId = stopId;
        favorite.stopDirection = stopDirection;
        return favorite;
    }
}
