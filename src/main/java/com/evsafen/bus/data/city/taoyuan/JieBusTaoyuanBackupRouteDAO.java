/*
 * Loads Taoyuan's route list from the TDX Route endpoint and replies once with the parsed routes.
 * If the request fails or parsing throws, the caller gets only a fixed failure message.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

/**
 * Backup source for Taoyuan's route list: TDX. JieBusTaoyuanRouteDAO caches what it gives.
 */
public class JieBusTaoyuanBackupRouteDAO {

    public static void getRouteList(final JieResponse response) {
        String url = JieBusTDXTableDAO.BASE_URL + "/Route/City/Taoyuan?$format=JSON";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    // Exceptions from parsing or from the caller's own onSuccess are both reported
                    // as a failure.
                    response.onSuccess(parseRouteList(o.toString()));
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

    /**
     * desc is "departure-destination"; info holds the links that JieBusTaoyuanRouteDAO gives its
     * own routes, so getCovidTimeTableUrl works on these too.
     */
    private static ArrayList<JieBusRoute> parseRouteList(String content) throws Exception {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        // The body is a top-level JSON array with one route per element.
        for (JieJSONObject jo : new JieJSONObject(content).getJSONArrayList()) {
            JieBusRoute route = new JieBusRoute();
            route.city = "Taoyuan";
            route.id = jo.getString("RouteID");
            route.name = jo.getObject("RouteName").getString("Zh_tw");
            route.departureStopName = jo.getString("DepartureStopNameZh");
            route.destinationStopName = jo.getString("DestinationStopNameZh");
            // For example, departure "A" and destination "B" give desc "A-B".
            route.desc = route.departureStopName + "-" + route.destinationStopName;
            // getRouteInfo is called after the other fields are set, so whatever it reads from
            // route is already filled in.
            route.info = JieBusTaoyuanRouteDAO.getRouteInfo(route);
            routeList.add(route);
        }
        return routeList;
    }

    private static void getRouteListFailure(String message, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);
        response.onFailure("無法取得路線資料");
    }
}
