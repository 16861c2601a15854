/*
 * Fetches live arrival estimates for saved favorites from the Taoyuan GraphQL endpoint, sending
 * one POST per favorite and writing a display string into each favorite's stopStatus.
 * getFavoriteStatus sends the requests, and updateFavoriteStatus parses each reply into the shared
 * favorite object before the whole list goes to the caller. When the first favorite's request
 * fails, getFavoriteStatusFailure hands the list to the backup favorite DAO. Replies arrive
 * asynchronously, so the caller's onSuccess can fire once per successful reply, each time with the
 * same list holding whatever statuses are filled in so far.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClientPayload;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaoyuanFavoriteDAO {

    /**
     * The routeId is spliced into the query variables as a JSON number, so it must be numeric
     * text. An empty favoriteList sends nothing and never calls response.
     */
    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        for (int i = 0; i < favoriteList.size(); i++) {
            JieBusFavorite favorite = favoriteList.get(i);
            // Captured so the callbacks know whether they belong to the first favorite. Only index
            // 0 switches to the backup source, so a failure on any later favorite leaves its
            // status as it was and reports nothing.
            final int index = i;
            JiePrint.print("http://ebus.tycg.gov.tw/ebus/graphql favorite.routeId = " + favorite.routeId);
            String url = "http://ebus.tycg.gov.tw/ebus/graphql";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("content-type", "application/json");
            String body = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + favorite.routeId +
                    "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    " +
                    "id\\n    departure\\n    destination\\n    buses {\\n      ...busesInEstimateTimeFragment\\n      __typename\\n    }\\n    " +
                    "estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    stations {\\n      " +
                    "...routeStationsFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment " +
                    "busesInEstimateTimeFragment on RouteBusConnection {\\n  edges {\\n    node {\\n      id\\n      type\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment " +
                    "routeStationsFragment on RouteStationConnection {\\n  edges {\\n    node {\\n      id\\n      name\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment " +
                    "estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n      " +
                    "goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      " +
                    "isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    " +
                    "__typename\\n  }\\n  __typename\\n}\\n\"}";
            JieHttpClientPayload.renewClient();
            JieHttpClientPayload.post(url, headers, body, new JieResponse() {
                @Override
                public void onSuccess(Object object, JiePassObject passObj) {
                    try {
                        // Parsing and the caller's onSuccess share one try, so an exception thrown
                        // by the caller is handled like a parse failure.
                        JieBusTaoyuanFavoriteDAO.updateFavoriteStatus(favorite, object.toString());
                        response.onSuccess(favoriteList);
                    } catch (Exception e) {
                        if (index == 0) getFavoriteStatusFailure(e.getLocalizedMessage(), favoriteList, response);
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObj) {
                    if (index == 0) getFavoriteStatusFailure(message, favoriteList, response);
                }
            }, 3000);
        }
    }

    private static void updateFavoriteStatus(JieBusFavorite favorite, String string) throws Exception {
        JieJSONObject json = new JieJSONObject(string);
        JieJSONObject data = json.getObject("data");
        JieJSONObject route = data.getObject("route");
        JieJSONObject estimateTimes = route.getObject("estimateTimes");
        ArrayList<JieJSONObject> edges = estimateTimes.getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");
            // Takes the first edge whose goBack equals stopDirection + 1 and whose id equals
            // stopId, so direction 0 matches goBack 1 and direction 1 matches goBack 2.
            if (favorite.stopDirection + 1 == node.getInt("goBack")) {
                if (favorite.stopId.equals(node.getString("id"))) {
                    // Later checks overwrite earlier ones. The first eta's etaTime wins over
                    // isOperationDay false, which wins over isSuspended, which wins over a
                    // non-empty comeTime, which wins over this default. For example, comeTime
                    // "08:30" with isSuspended true and no etas ends as "末班已過".
                    favorite.stopStatus = "未發車";
                    String comeTime = node.getString("comeTime");
                    if (!comeTime.equals("")) favorite.stopStatus = comeTime;
                    if (node.getBoolean("isSuspended")) favorite.stopStatus = "末班已過";
                    if (!node.getBoolean("isOperationDay")) favorite.stopStatus = "未營運";
                    ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
                    if (etas.size() > 0) {
                        JieJSONObject eta = etas.get(0);
                        if (eta.contains("etaTime"))
                            favorite.stopStatus = JieBusTaoyuanTableDAO.getStatus(eta.getInt("etaTime"));
                    }
                    break;
                }
            }
        }

        // If no edge matched, stopStatus keeps its value from entry. When that value is still
        // "載入中", the stop is treated as gone from the route and the user is told to remove and
        // re-add it.
        if (favorite.stopStatus.equals("載入中")) {
            favorite.stopStatus = "路線已更新請移除重加";
        }
    }

    /**
     * Logs the reason, then passes the same list and callback to JieBusTaoyuanBackupFavoriteDAO,
     * which then answers the caller.
     */
    private static void getFavoriteStatusFailure(String message, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);

        JiePrint.print("無法取得公車路線，使用備用站。");
        JieBusTaoyuanBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
    }

}
