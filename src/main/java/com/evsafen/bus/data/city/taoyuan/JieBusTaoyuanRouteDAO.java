/*
 * Loads and caches the Taoyuan route list, derives each route's departure and destination names
 * and info links, filters the list for searches, and adds an extra timetable link on request.
 * getRouteList(response) serves the static routeList when it is set. Otherwise it fetches all
 * routes, parses them and stores the result, or stores the backup route DAO's list if the fetch
 * fails. queryRouteList reads through the same cache, and the no-argument getRouteList returns
 * null until a load has finished. getCovidTimeTableUrl does not touch the cache; it only extends a
 * given route's info.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClientPayload;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaoyuanRouteDAO {

    /**
     * Null until a load or its fallback stores a list. No method here resets it, so every later
     * call gets that same list.
     */
    private static ArrayList<JieBusRoute> routeList;

    public static ArrayList<JieBusRoute> getRouteList() {
        if (routeList == null) JiePrint.print("尚未初始化完成");
        return routeList;
    }

    /**
     * Calls made while the cache is still empty each start their own fetch, and each overwrites
     * routeList when it finishes.
     */
    public static void getRouteList(JieResponse response) {
        if (routeList != null) {
            response.onSuccess(routeList);
        } else {
            JiePrint.print("http://ebus.tycg.gov.tw/ebus/graphql");
            String url = "http://ebus.tycg.gov.tw/ebus/graphql";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("content-type", "application/json");
            String body = "{\"operationName\":\"QUERY_ROUTES\",\"variables\":{\"lang\":\"zh\"},\"query\":\"query QUERY_ROUTES($lang: " +
                    "String!) {\\n  " +
                    "routes(lang: $lang) {\\n    " +
                    "edges {\\n      " +
                    "node {\\n        " +
                    "id\\n        " +
                    "seq\\n        " +
                    "name\\n        " +
                    "opType\\n        " +
                    "description\\n        __typename\\n      }\\n      __typename\\n    }\\n    " +
                    "__typename\\n  }" +
                    "\\n}\\n\"}";
            JieHttpClientPayload.renewClient();
            JieHttpClientPayload.post(url, headers, body, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObj) {
                    try {
                        JieBusTaoyuanRouteDAO.routeList = JieBusTaoyuanRouteDAO.parseRouteList(object.toString());
                        response.onSuccess(routeList);
                    } catch (Exception e) {
                        getRouteListFailure(e.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObj) {
                    getRouteListFailure(message, response);
                }
            }, 3000);
        }
    }

    /**
     * Each route gets city "Taoyuan", the API's id, name and description, and an info string of
     * links. Its desc is then normalized by getRouteDepartureAndDestinationStopName before the
     * route is added.
     */
    private static ArrayList<JieBusRoute> parseRouteList(String string) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        JieJSONObject json = new JieJSONObject(string);
        JieJSONObject data = json.getObject("data");
        JieJSONObject routes = data.getObject("routes");
        ArrayList<JieJSONObject> edges = routes.getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");

            JieBusRoute route = new JieBusRoute();
            route.city = "Taoyuan";
            route.id = node.getString("id");
            route.name = node.getString("name");
            route.desc = node.getString("description");
            route.info = getRouteInfo(route);
            routeList.add(getRouteDepartureAndDestinationStopName(route));
        }

        return routeList;
    }

    /**
     * Also gives the backup source's routes their links.
     */
    public static String getRouteInfo(JieBusRoute route) {
        String timeTable = "http://ebus.tycg.gov.tw/tybus/GetTimeTable1.php?useXno=1&route=" + route.id;
        String routeMap = "http://ebus.tycg.gov.tw/cms/api/route/" + route.id + "/map/latest";
        String fare = "https://ebus.tycg.gov.tw/ebus/fare/" + route.id;
        // All three links embed route.id. The result is a one-level JSON object string, which
        // parseCovidTimeTableUrl later extends by replacing its closing brace.
        return "{\"路線簡圖\":\"" + routeMap + "\",\"時刻表\":\"" + timeTable + "\",\"票價表\":\"" + fare + "\"}";
    }

    private static JieBusRoute getRouteDepartureAndDestinationStopName(JieBusRoute route) {
        // Spaces are dropped and several dash variants plus the arrow all become "-", so a single
        // split handles every separator. The normalized text stays in route.desc.
        route.desc = route.desc.replace(" ", "");
        route.desc = route.desc.replace("－", "-");
        route.desc = route.desc.replace("—", "-");
        route.desc = route.desc.replace("─", "-");
        route.desc = route.desc.replace("–", "-");
        route.desc = route.desc.replace("→", "-");
        // The first segment names the departure and the last names the destination, so "A-B-C"
        // yields A and C. A description with no "-" leaves both names unset.
        if (route.desc.contains("-")) {
            String[] segments = route.desc.split("-");
            route.destinationStopName = removeRouteDescTags(segments[segments.length - 1]);
            route.departureStopName = removeRouteDescTags(segments[0]);
        }
        return route;
    }

    /**
     * Each opening bracket, half- or full-width, cuts the text through JieStringTools.substringTo,
     * and leftover half-width ")" and "]" are removed. Full-width closing brackets are not touched
     * by the final replace.
     */
    private static String removeRouteDescTags(String str) {
        if (str.contains("(")) {
            str = JieStringTools.substringTo(str, "(");
        }
        if (str.contains("（")) {
            str = JieStringTools.substringTo(str, "（");
        }
        if (str.contains("[")) {
            str = JieStringTools.substringTo(str, "[");
        }
        if (str.contains("［")) {
            str = JieStringTools.substringTo(str, "［");
        }
        return str.replace(")", "").replace("]", "");
    }

    /**
     * Whatever list the backup DAO delivers is stored in routeList, so later calls serve it
     * without contacting the main endpoint again.
     */
    public static void getRouteListFailure(String message, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);

        JiePrint.print("無法取得路線資料，使用備用站。");
        JieBusTaoyuanBackupRouteDAO.getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObj) {
                // The cast checks only that the object is an ArrayList; the element type is
                // assumed to be JieBusRoute.
                JieBusTaoyuanRouteDAO.routeList = (ArrayList<JieBusRoute>) object;
                response.onSuccess(routeList);
            }

            @Override
            public void onFailure(String message, JiePassObject passObj) {
                response.onFailure(message);
            }
        });
    }

    /**
     * Goes through the cache first, so the first search may trigger the fetch or the fallback. The
     * filtering itself is done by JieBusRouteDAO.queryRouteList.
     */
    public static void queryRouteList(String query, JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObj) {
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) object;
                response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
            }

            @Override
            public void onFailure(String message, JiePassObject passObj) {
                response.onFailure(message);
            }
        });
    }

    /**
     * Failures, a route with no such table among them, are printed and reach the caller as
     * "無法取得疫情公車時刻表".
     */
    public static void getCovidTimeTableUrl(JieBusRoute route, JieResponse response) {
        JiePrint.print("https://ebus.tycg.gov.tw/ebus/strapi/graphql table.route.id = " + route.id);
        String url = "https://ebus.tycg.gov.tw/ebus/strapi/graphql";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        // route.id is sent as an Int variable, so it must be numeric text. This request uses a
        // different GraphQL path from the others.
        String body = "{\"operationName\":\"QUERY_COVID_TIME_TABLE\",\"variables\":{\"routeId\":" + route.id + "},\"query\":\"query " +
                "QUERY_COVID_TIME_TABLE($routeId: Int!) {\\n  " +
                "covidPreventionTimeTables(where: {xno: $routeId}) {\\n    " +
                "xno\\n    " +
                "timeTableData {\\n      url\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\"}";
        JieHttpClientPayload.renewClient();
        JieHttpClientPayload.post(url, headers, body, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObj) {
                try {
                    JieBusRoute updatedRoute = JieBusTaoyuanRouteDAO.parseCovidTimeTableUrl(route, object.toString());
                    response.onSuccess(updatedRoute);
                } catch (Exception e) {
                    JiePrint.print("無法取得疫情公車時刻表：" + e.getLocalizedMessage());
                    response.onFailure("無法取得疫情公車時刻表");
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObj) {
                JiePrint.print("無法取得疫情公車時刻表：" + message);
                response.onFailure("無法取得疫情公車時刻表");
            }
        }, 3000);
    }

    private static JieBusRoute parseCovidTimeTableUrl(JieBusRoute route, String string) throws Exception {
        // Takes the text that JieStringTools.substringAfterFromTo returns between the first url":"
        // marker and the following "," and prefixes it with the service's strapi base path.
        String covidTimeTableUrl = "https://ebus.tycg.gov.tw/ebus/strapi" + JieStringTools.substringAfterFromTo(string, "url\":\"", "\",\"");
        // Replaces every "}" in info. Since getRouteInfo produces exactly one, this appends a
        // fourth key after the fare link, and a second call on the same route would append it
        // again.
        route.info = route.info.replace("}", ",\"疫情調整時刻表\":\"" + covidTimeTableUrl + "\"}");
        return route;
    }

}
