/*
 * Runs the Keelung route, table, pass and favorite DAOs against one BusServer whose canned replies
 * cover the route list, a route's path info, each direction's stops and a stop's passing routes.
 * Each test hands a DAO a Replies queue, takes the replies in order and checks the mapped fields,
 * while server.count shows which requests a cache spared. The server and its rules are set up once
 * in @BeforeAll and shared, so every request count covers all tests in the class, in whatever
 * order they run.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.BusServer;
import com.evsafen.bus.Replies;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JieBusKeelungTest {

    static BusServer server;

    @BeforeAll
    static void start() throws Exception {
        // The path info links route 1011 to back id 1012, which is why the back stops come from
        // the id=1012 reply. The trailing & in the routeinfo parts stops id=1011 from also
        // matching longer ids. The stopName part holds raw Chinese and matches only because
        // BusServer compares the decoded query.
        server = new BusServer()
                .reply("[{'id':'1011','asmsName':'101 八斗子','Dept':'基隆','Dest':'八斗子','name':'101 八斗子往','typeid':'10'},"
                        + "{'id':'1012','asmsName':'101','Dept':'八斗子','Dest':'基隆','name':'101 基隆返','typeid':'10'},"
                        + "{'id':'1813','asmsName':'1813A','Dept':'基隆','Dest':'臺北','name':'','typeid':'70'}]", "GetPathList")
                .reply("{'GoAndBack':1,'backId':'1012'}", "GetPathInfo&RouteId=1011")
                .reply("{'data':[{'id':'B1','name':'八斗子','lat':25.14,'lon':121.79,'busNo':'KKA-101','stopStatus':'3分鐘'}]}", "routeinfo.jsp?id=1012&")
                .reply("{'data':[{'id':'G1','name':'基隆火車站','lat':25.13,'lon':121.74,'busNo':'','stopStatus':'未知'},"
                        + "{'id':'G2','name':'海洋大學','lat':25.15,'lon':121.77,'busNo':'KKA-102','stopStatus':'12分鐘'}]}", "routeinfo.jsp?id=1011&")
                .reply("{'data':[{'pathInfo':[{'PathName':'101 八斗子','PathId':'1011','BackPathId':'1012','Time':'12分鐘'},"
                        + "{'PathName':'101 基隆返','PathId':'1011','BackPathId':'1012','Time':'進站中'},"
                        + "{'PathName':'999','PathId':'9999','BackPathId':'','Time':'未知'}]}]}", "stopName=基隆火車站&");
    }

    @Test
    void routeListIsFixedCachedAndSearched() throws Exception {
        Replies replies = new Replies();
        JieBusKeelungRouteDAO.getRouteList(replies);
        ArrayList<JieBusRoute> routeList = replies.next();
        JieBusRoute route = routeList.get(0);
        // For record 1011, the expected name is 101 and the expected desc is 八斗子; city is set to
        // Keelung rather than read from the reply.
        assertEquals(Arrays.asList("Keelung", "101", "八斗子"), Arrays.asList(route.city, route.name, route.desc));
        // For typeid 10, info is a one-entry JSON object whose URL ends with the route name as
        // busno.
        assertEquals("{\"路線簡圖/時刻表\":\"https://www.klcba.gov.tw/bus_route.aspx?no=4&busno=101\"}", route.info);
        assertEquals("基隆-臺北", routeList.get(2).desc);
        // Typeid 70 records get a desc joined from Dept and Dest with a hyphen, and links carrying
        // the route id 1813.
        assertTrue(routeList.get(2).info.contains("TimeTableAPIByWeek.aspx?RouteId=1813&"));

        JieBusKeelungRouteDAO.getRouteList(replies);
        // The same list object comes back, and only one GetPathList request is ever sent, so the
        // route list is cached after the first load.
        assertSame(routeList, replies.next());
        assertEquals(1, server.count("GetPathList"));

        // Of the three routes, only the third holds 18 in its id or name, so exactly one match is
        // expected.
        JieBusKeelungRouteDAO.queryRouteList("18", replies);
        ArrayList<JieBusRoute> found = replies.next();
        assertEquals(1, found.size());
        assertEquals("1813", found.get(0).id);
    }

    @Test
    void fixRouteNameAndDescCases() {
        // Cases traced: 101 with 101 基隆返 loses the leading number and the trailing 返; F with F 基隆往
        // keeps the letter but drops the space and 往; a leading 往 is kept.
        assertEquals("基隆", fix("101", "101 基隆返", "10").desc);
        assertEquals("F基隆", fix("F", "F 基隆往", "10").desc);
        assertEquals("往基隆", fix("2", "往基隆", "10").desc);
        // With typeid 70 and an empty desc, desc is built from departure and destination; the name
        // 1813A yields links using 1813 and routedata=181301, while 1579 keeps its digits
        // unchanged.
        JieBusRoute interCity = fix("1813A", "", "70");
        assertEquals("基隆-臺北", interCity.desc);
        assertTrue(interCity.info.contains("Schematic/file/1813.jpg"));
        assertTrue(interCity.info.contains("routedata=181301&"));
        assertTrue(fix("1579", "", "70").info.contains("Schematic/file/1579.jpg"));
    }

    /**
     * Sets departure 基隆 and destination 臺北 so the typeid 70 cases have something to build desc
     * from.
     */
    private static JieBusRoute fix(String name, String desc, String typeid) {
        JieBusRoute route = new JieBusRoute();
        route.name = name;
        route.desc = desc;
        route.departureStopName = "基隆";
        route.destinationStopName = "臺北";
        return JieBusKeelungRouteDAO.fixRouteNameAndDesc(route, typeid);
    }

    @Test
    void tableHasBothDirectionsWithStatus() throws Exception {
        Replies replies = new Replies();
        new JieBusKeelungTableDAO().getTable(route("1011"), replies);
        JieBusTable table = replies.next();
        // noMore proves getTable replies exactly once, unlike the Taichung table, which replies
        // twice.
        replies.noMore();
        assertEquals(2, table.goStopList.size());
        JieBusStop go = table.goStopList.get(1);
        // 12分鐘 is expected to shrink to 12分, and routeId comes from the requested route.
        assertEquals(Arrays.asList("海洋大學", "12分", "KKA-102", "1011"), Arrays.asList(go.name, go.status, go.plateNumber, go.routeId));
        // The reply's lon field becomes lng.
        assertEquals(121.77, go.lng);
        // Status 未知 with an empty busNo is expected as 尚無資料.
        assertEquals("尚無資料", table.goStopList.get(0).status);
        JieBusStop back = table.backStopList.get(0);
        // Back stops come from id 1012 and carry direction 1.
        assertEquals(Arrays.asList("B1", "3分", 1), Arrays.asList(back.id, back.status, back.direction));

        new JieBusKeelungTableDAO().getTable(route("1011"), replies);
        replies.next();
        // A second table for 1011 adds no GetPathInfo request, so path info is cached per route.
        assertEquals(1, server.count("GetPathInfo&RouteId=1011"));
    }

    @Test
    void passListIsResolvedFilteredAndOrdered() throws Exception {
        Replies replies = new Replies();
        // Loads the route list first, since the pass lookup is expected to resolve pathInfo
        // entries against it.
        JieBusKeelungRouteDAO.getRouteList(replies);
        replies.next();
        JieBusStop stop = new JieBusStop();
        stop.name = "基隆火車站";
        JieBusKeelungPassDAO.getPassList(stop, "Keelung", replies);
        ArrayList<JieBusPass> passList = replies.next();
        // Three pathInfo entries come back, but 9999 has no route in the list and is dropped,
        // leaving two.
        assertEquals(2, passList.size());
        // The entry named 101 基隆返 is expected as route 1012 in direction 1; 進站中 sorts ahead of
        // 12分, so it comes first.
        assertEquals(Arrays.asList("1012", 1, "進站中"),
                Arrays.asList(passList.get(0).route.id, passList.get(0).stopDirection, passList.get(0).stopStatus));
        assertEquals(Arrays.asList("1011", 0, "12分"),
                Arrays.asList(passList.get(1).route.id, passList.get(1).stopDirection, passList.get(1).stopStatus));

        // Another city gets an empty list, not a failure.
        JieBusKeelungPassDAO.getPassList(stop, "Taoyuan", replies);
        assertEquals(0, replies.<ArrayList<JieBusPass>>next().size());

        stop.name = "無此站";
        JieBusKeelungPassDAO.getPassList(stop, "Keelung", replies);
        // No rule holds stopName=無此站, so the server answers 503 and the expected failure is
        // 無法取得路線資料.
        replies.nextFailure("無法取得路線資料");
    }

    @Test
    void favoritesTakeTheirStopsStatus() throws Exception {
        // Three favorites on route 1011: G2 going, B1 back, and B1 going, which matches no go
        // stop.
        ArrayList<JieBusFavorite> favoriteList = new ArrayList<>();
        favoriteList.add(favorite("G2", 0));
        favoriteList.add(favorite("B1", 1));
        favoriteList.add(favorite("B1", 0));
        Replies replies = new Replies();
        JieBusKeelungFavoriteDAO.getFavoriteStatus(favoriteList, replies);
        // One reply per favorite is taken before the statuses are checked.
        replies.next();
        replies.next();
        replies.next();
        assertEquals("12分", favoriteList.get(0).stopStatus);
        assertEquals("3分", favoriteList.get(1).stopStatus);
        // B1 exists only in the back list, so the go-direction favorite ends up 尚無資料 instead of
        // staying 載入中.
        assertEquals("尚無資料", favoriteList.get(2).stopStatus);

        favoriteList.get(0).routeId = "4040";
        // No rule covers route 4040, so its request gets 503 and the expected failure is 無法取得公車動態.
        JieBusKeelungFavoriteDAO.getFavoriteStatus(new ArrayList<>(favoriteList.subList(0, 1)), replies);
        replies.nextFailure("無法取得公車動態");
    }

    /**
     * Only city and id are set; the table DAO is expected to need nothing more.
     */
    private static JieBusRoute route(String id) {
        JieBusRoute route = new JieBusRoute();
        route.city = "Keelung";
        route.id = id;
        return route;
    }

    private static JieBusFavorite favorite(String stopId, int stopDirection) {
        JieBusFavorite favorite = new JieBusFavorite();
        favorite.city = "Keelung";
        favorite.routeId = "1011";
        favorite.stopId = stopId;
        favorite.stopDirection = stopDirection;
        return favorite;
    }
}
