/*
 * Finds the routes passing a Taichung stop and their arrival status through two GraphQL posts in
 * sequence. The first asks for the station's routes and turns each edge into a pass. Its result is
 * filtered by category and sent to the caller at once. The second post asks for estimates for
 * those same passes, in the same order, and sends the list again with status, ordered soonest
 * first. The caller therefore gets a success followed by either a second success or a failure.
 * Each stage reports its own fixed failure message.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.city.taoyuan.JieBusTaoyuanPassDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClientPayload;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backup source for the routes passing a Taichung stop, from the Taichung GraphQL service, the
 * platform that Taoyuan's service runs too. There is no further backup.
 */
public class JieBusTaichungBackupPassDAO {

    /**
     * Replies with the passes of passCategory, then again with their status, ordered.
     */
    public static void getPassList(JieBusStop stop, String passCategory, JieResponse response) {
        String url = "https://citybus.taichung.gov.tw/ebus/graphql";
        JiePrint.print(url + " (getPassList) stop.id = " + stop.id);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        // stationId is inserted without quotes for an Int! variable, so stop.id must be digits.
        // The doubled backslashes put \n escapes into the JSON query string.
        String body = "{\"operationName\":\"QUERY_STATION\",\"variables\":{\"lang\":\"zh\",\"stationId\":" + stop.id + "},\"query\":\"query " +
                "QUERY_STATION($lang: String!, $stationId: Int!) {\\n  station(lang: $lang, id: $stationId) {\\n    " +
                "routes {\\n      edges {\\n        goBack\\n        node {\\n          id\\n          name\\n          " +
                "departure\\n          destination\\n        }\\n      }\\n    }\\n  }\\n}\\n\"}";
        JieHttpClientPayload.renewClient();
        JieHttpClientPayload.post(url, headers, body, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> passList = parsePassList(value.toString());
                    // parsePassList sets every route's city to "Taichung", so any other
                    // passCategory yields an empty list.
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(passList);
                    // The status request starts only after the caller already holds the plain
                    // list.
                    getPassStatus(stop, passList, response);
                } catch (Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getPassListFailure(reason, response);
            }
        }, 3000);
    }

    /**
     * No Taichung route list is loaded anywhere, so each route is built from its station node.
     * goBack 1 and 2 map to stopDirection 0 and 1.
     */
    private static ArrayList<JieBusPass> parsePassList(String value) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        ArrayList<JieJSONObject> edges = new JieJSONObject(value).getObject("data")
                .getObject("station").getObject("routes").getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");
            JieBusPass pass = new JieBusPass();
            pass.route = new JieBusRoute();
            pass.route.city = "Taichung";
            pass.route.id = node.getString("id");
            pass.route.name = node.getString("name");
            pass.route.departureStopName = node.getString("departure");
            pass.route.destinationStopName = node.getString("destination");
            pass.stopDirection = edge.getInt("goBack") - 1;
            passList.add(pass);
        }
        return passList;
    }

    /**
     * One target per pass, in passList order, as JieBusTaoyuanPassDAO.parsePassListStatus pairs
     * the answers by position.
     */
    private static void getPassStatus(JieBusStop stop, ArrayList<JieBusPass> passList, JieResponse response) {
        ArrayList<String> targets = new ArrayList<>();
        for (JieBusPass pass : passList) {
            // The direction is turned back into goBack. For example, route id 300 at stop 1234
            // with stopDirection 0 gives {"xno":300,"stationId":1234,"goBack":1}.
            targets.add("{\"xno\":" + pass.route.id + ",\"stationId\":" + stop.id + ",\"goBack\":" + (pass.stopDirection + 1) + "}");
        }
        String url = "https://citybus.taichung.gov.tw/ebus/graphql";
        JiePrint.print(url + " (getPassStatus) targets = " + targets);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        String body = "{\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"targets\":[" +
                String.join(",", targets) + "]},\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  " +
                "stationEstimates(targets: $targets) {\\n    edges {\\n      node {\\n        id\\n        goBack\\n        " +
                "comeTime\\n        isSuspended\\n        isOperationDay\\n        etas {\\n          etaTime\\n        }\\n      }\\n    }\\n  }\\n}\\n\"}";
        JieHttpClientPayload.renewClient();
        JieHttpClientPayload.post(url, headers, body, new JieResponse() {
            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    ArrayList<JieBusPass> updatedList = JieBusTaoyuanPassDAO.parsePassListStatus(passList, value.toString());
                    // orderPassList returns a copy, so updatedList keeps the request order while
                    // the caller sees the soonest arrival first.
                    response.onSuccess(JieBusPassDAO.orderPassList(updatedList));
                } catch (Exception e) {
                    getPassStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getPassStatusFailure(reason, response);
            }
        }, 3000);
    }

    private static void getPassListFailure(String reason, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + reason);
        // The detailed reason is only printed; the caller always receives this fixed text.
        response.onFailure("無法取得路線資料");
    }

    private static void getPassStatusFailure(String reason, JieResponse response) {
        JiePrint.print("無法取得路線動態：" + reason);
        response.onFailure("無法取得路線動態");
    }
}
