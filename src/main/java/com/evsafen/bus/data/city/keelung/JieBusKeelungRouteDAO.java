/*
 * Loads, caches and tidies the route list. The first getRouteList call with a callback downloads
 * the list, and parseRouteList builds one route per JSON entry. fixRouteNameAndDesc then cleans
 * each route's name and description and attaches a JSON string of info links, and the result is
 * kept in the static routeList. Later calls and queryRouteList reuse the cached list, while the
 * no-argument getRouteList only reads the cache and returns null until a load has succeeded.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKeelungRouteDAO {
    /**
     * Stays null until a download parses without error, so a failed load is retried on the next
     * call.
     */
    private static ArrayList<JieBusRoute> routeList;

    public static ArrayList<JieBusRoute> getRouteList() {
        if (routeList == null) {
            JiePrint.print("尚未初始化完成");
        }
        return routeList;
    }

    public static void getRouteList(final JieResponse response) {
        if (routeList != null) {
            response.onSuccess(routeList);
        } else {
            String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_ParamInfo.jsp?paramType=GetPathList&TypeId=KL%2C70%2C10&lang=cht";
            JiePrint.print(url);
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object o, JiePassObject passObject) {
                    try {
                        String content = o.toString();
                        routeList = parseRouteList(content);
                        response.onSuccess(routeList);
                    } catch (Exception ex) {
                        getRouteListFailure(ex.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    getRouteListFailure(message, response);
                }
            }, 3000);
        }
    }

    private static ArrayList<JieBusRoute> parseRouteList(String content) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        JieJSONObject data = new JieJSONObject(content);
        for (JieJSONObject jo : data.getJSONArrayList()) {
            JieBusRoute route = new JieBusRoute();
            route.city = "Keelung";
            route.id = jo.getString("id");
            route.name = jo.getString("asmsName");
            route.departureStopName = jo.getString("Dept");
            route.destinationStopName = jo.getString("Dest");
            route.desc = jo.getString("name");
            // typeid decides below whether the route gets intercity links or a local schematic
            // link.
            routeList.add(fixRouteNameAndDesc(route, jo.getString("typeid")));
        }
        return routeList;
    }

    public static JieBusRoute fixRouteNameAndDesc(JieBusRoute route, String typeid) {
        String name = route.name;
        // Only the text before the first space is kept as the display name.
        if (name.contains(" ")) {
            name = name.split(" ")[0];
        }
        route.name = name;
        String desc = route.desc.replace(" ", "");
        // If the space-free description ends with a direction marker, every occurrence of that
        // marker is removed; for example "103 八斗子返" becomes "103八斗子".
        if (desc.lastIndexOf("往") == desc.length() - 1) {
            desc = desc.replace("往", "");
        } else if (desc.lastIndexOf("返") == desc.length() - 1) {
            desc = desc.replace("返", "");
        }
        // busNo defaults to the cleaned name and becomes the raw description's first word when it
        // has a space; only a numeric word is stripped, so the example becomes "八斗子" with busNo
        // "103".
        String busNo = name;
        if (route.desc.contains(" ")) {
            busNo = route.desc.split(" ")[0];
            if (JieObjectTools.isNumeric(busNo)) {
                desc = desc.replace(busNo, "");
            }
        }
        route.desc = desc;
        // An empty result, such as from a raw description holding only the bus number, falls back
        // to departure-destination.
        if (route.desc.equals("")) {
            route.desc = route.departureStopName + "-" + route.destinationStopName;
        }
        if (typeid.equals("70")) {
            route.info = getInterCityBusRouteInfo(name);
        } else {
            String route_schematic_url = "https://www.klcba.gov.tw/bus_route.aspx?no=4&busno=" + busNo;
            route.info = "{\"路線簡圖/時刻表\":\"" + route_schematic_url + "\"}";
        }
        return route;
    }

    public static String getInterCityBusRouteInfo(String name) {
        String code = name;
        // Non-numeric names longer than four characters are cut to four; for example 1813A gives
        // code 1813 and routedata 181301.
        if (!JieObjectTools.isNumeric(name) && name.length() > 4) {
            code = name.substring(0, 4);
        }
        String routedata = code + "01";
        // The timetable link carries today's date, so the returned string changes from day to day.
        String timetable_url = "https://web.taiwanbus.tw/eBUS/subsystem/TimeTable/TimeTableAPIByWeek.aspx?RouteId=" + code + "&SearchDate=" + JieDateTools.getTodayString("yyyy/MM/dd");
        String ticket_url = "https://web.taiwanbus.tw/eBUS/subsystem/ticket/TMSQuery.aspx?routedata=" + routedata + "&app=true";
        String schematic_url = "http://web.taiwanbus.tw/TMSData/Schematic/file/" + code + ".jpg";
        return "{\"路線簡圖\":\"" + schematic_url + "\",\"時刻表\":\"" + timetable_url + "\",\"票價表\":\"" + ticket_url + "\"}";
    }

    public static void getRouteListFailure(String message, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);
        response.onFailure("無法取得路線資料");
    }

    /**
     * Goes through the cached getRouteList, so the first query may trigger the download, and load
     * failures are passed on unchanged.
     */
    public static void queryRouteList(final String query, final JieResponse response) {
        getRouteList(new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>) o;
                response.onSuccess(JieBusRouteDAO.queryRouteList(query, routeList));
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        });
    }
}
