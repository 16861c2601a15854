/*
 * Finds the routes passing a stop, by its exact Chinese name, from TDX StopOfRoute data. Each
 * route entry becomes a pass with its direction. The list is filtered by category and sent to the
 * caller. When callStatusAPI is true, a second request fetches arrival estimates for that stop
 * name and sets each pass's status. It then replies again with the passes ordered soonest first.
 * The two stages report different fixed failure messages.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The routes passing a stop, by its name, from TDX.
 */
public class JieBusTDXPassDAO {

    /**
     * Replies with the passes of passCategory; then, when callStatusAPI is true, again with their
     * status, ordered.
     */
    public static void getPassList(final String city, final JieBusStop stop, final String passCategory, final JieResponse response, final boolean callStatusAPI) {
        // The OData filter keeps route entries where any stop's name equals stop.name. For
        // example, 市府 gives Stops/any(s:s/StopName/Zh_tw eq '市府').
        String url = JieBusTDXTableDAO.BASE_URL + "/StopOfRoute/City/" + city + "?$filter="
                + encodeFilter("Stops/any(s:s/StopName/Zh_tw eq '" + stop.name + "')") + "&$format=JSON";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passList = parsePassList(city, o.toString());
                    // parsePassList sets each route's city to the city argument, so passCategory
                    // must equal city to keep any pass.
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(passList);
                    if (callStatusAPI) getPassStatus(city, stop, passList, response);
                } catch (Exception ex) {
                    getPassListFailure(ex.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getPassListFailure(message, response);
            }
        }, 3000);
    }

    /**
     * Spaces as %20 rather than "+", so the filter reads the same to any server.
     */
    private static String encodeFilter(String filter) {
        // For example, "a b" encodes to "a+b" and leaves here as "a%20b".
        return URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * One pass per entry, that is per route and direction.
     */
    private static ArrayList<JieBusPass> parsePassList(String city, String content) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        for (JieJSONObject entry : new JieJSONObject(content).getJSONArrayList()) {
            JieBusPass pass = new JieBusPass();
            pass.route = new JieBusRoute();
            pass.route.city = city;
            pass.route.id = entry.getString("RouteID");
            pass.route.name = entry.getObject("RouteName").getString("Zh_tw");
            // Direction is kept because estimates are matched by route and direction.
            pass.stopDirection = entry.getInt("Direction");
            passList.add(pass);
        }
        return passList;
    }

    private static void getPassStatus(String city, JieBusStop stop, final ArrayList<JieBusPass> passList, final JieResponse response) {
        // The filter is by stop name alone, so the estimates may cover every route at stops of
        // that name.
        String url = JieBusTDXTableDAO.BASE_URL + "/EstimatedTimeOfArrival/City/" + city + "?$filter="
                + encodeFilter("StopName/Zh_tw eq '" + stop.name + "'") + "&$format=JSON";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    ArrayList<JieJSONObject> estimates = new JieJSONObject(o.toString()).getJSONArrayList();
                    for (JieBusPass pass : passList) {
                        // Each pass takes the first estimate with its RouteID and Direction; with
                        // no match, getStatus(null) gives "尚無資料". The same pass objects sent in
                        // the first reply are updated here.
                        pass.stopStatus = JieBusTDXTableDAO.getStatus(
                                JieBusTDXTableDAO.findEstimate(estimates, "RouteID", pass.route.id, pass.stopDirection));
                    }
                    // orderPassList returns an ordered copy holding the same pass objects.
                    response.onSuccess(JieBusPassDAO.orderPassList(passList));
                } catch (Exception ex) {
                    getPassStatusFailure(ex.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getPassStatusFailure(message, response);
            }
        }, 3000);
    }

    private static void getPassListFailure(String message, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);
        response.onFailure("無法取得路線資料");
    }

    private static void getPassStatusFailure(String message, JieResponse response) {
        // The caller gets only the fixed text; the detailed message is only printed.
        JiePrint.print("無法取得路線動態：" + message);
        response.onFailure("無法取得路線動態");
    }
}
