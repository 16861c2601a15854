/*
 * Lists the routes that pass a stop and, optionally, their live estimates there, using two
 * requests to the Taoyuan GraphQL endpoint. getPassList fetches the station's routes,
 * parsePassList turns each known route into a JieBusPass, and the list is filtered by category and
 * reported at once. When callStatusAPI is true, getPassStatus then asks for estimates for every
 * pass in one batched request. parsePassListStatus writes the statuses back by position, and the
 * ordered list is reported a second time through the same callback. A failed first request falls
 * back to the backup pass DAO, while a failed second request reports a fixed message.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClientPayload;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaoyuanPassDAO {

    /**
     * stop.id goes into the query as a JSON number, so it must be numeric text.
     */
    public static void getPassList(JieBusStop stop, String categoryId, boolean callStatusAPI, JieResponse response) {
        JiePrint.print("http://ebus.tycg.gov.tw/ebus/graphql stop.id = " + stop.id);
        String url = "http://ebus.tycg.gov.tw/ebus/graphql";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        String body = "{\"operationName\":\"QUERY_STATION\",\"variables\":{\"lang\":\"zh\",\"stationId\":" + stop.id + "},\"query\":\"query " +
                "QUERY_STATION($lang: String!, $stationId: Int!) {\\n  station(lang: $lang, id: $stationId) {\\n    id\\n    name\\n    lat\\n    lon\\n    " +
                "routes {\\n      edges {\\n        " +
                "goBack\\n        " +
                "node {\\n          " +
                "id\\n          " +
                "name\\n          " +
                "departure\\n          " +
                "destination\\n          __typename\\n        }\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }" +
                "\\n}\\n\"}";
        JieHttpClientPayload.renewClient();
        JieHttpClientPayload.post(url, headers, body, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObj) {
                // The try also covers the caller's onSuccess and the start of getPassStatus. An
                // exception from either one sends the request to the backup source even after a
                // list has already been reported.
                try {
                    ArrayList<JieBusPass> passList = JieBusTaoyuanPassDAO.parsePassList(object.toString());
                    passList = JieBusPassDAO.getPassListByCategory(categoryId, passList);
                    response.onSuccess(passList);
                    // Runs only after the first report, so a caller asking for status gets
                    // onSuccess twice: first with the filtered list, then with the updated,
                    // ordered one.
                    if (callStatusAPI) getPassStatus(stop, passList, response);
                } catch (Exception e) {
                    getPassListFailure(e.getLocalizedMessage(), stop, categoryId, response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObj) {
                getPassListFailure(message, stop, categoryId, response);
            }
        }, 3000);
    }

    /**
     * Routes that JieBusRouteDAO.getRouteById does not find (null) are skipped, so the result can
     * be shorter than the station's route list.
     */
    private static ArrayList<JieBusPass> parsePassList(String string) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        JieJSONObject json = new JieJSONObject(string);
        JieJSONObject data = json.getObject("data");
        JieJSONObject station = data.getObject("station");
        JieJSONObject routes = station.getObject("routes");
        ArrayList<JieJSONObject> edges = routes.getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");

            JieBusPass pass = new JieBusPass();
            pass.route = JieBusRouteDAO.getRouteById(node.getString("id"));
            if (pass.route != null) {
                int goBack = edge.getInt("goBack");
                // The API's goBack values 1 and 2 map to stopDirection 0 and 1. Any other value
                // leaves stopDirection as the JieBusPass was constructed.
                if (goBack == 1) pass.stopDirection = 0;
                else if (goBack == 2) pass.stopDirection = 1;
                passList.add(pass);
            }
        }
        return passList;
    }

    /**
     * Logs the reason and repeats the whole lookup, with the same stop, category and callback,
     * against JieBusTaoyuanBackupPassDAO.
     */
    private static void getPassListFailure(String message, JieBusStop stop, String categoryId, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);

        JiePrint.print("無法取得路線資料，使用備用站。");
        JieBusTaoyuanBackupPassDAO.getPassList(stop, categoryId, response);
    }

    /**
     * Reads pass.route.id, so every pass needs a route; parsePassList only adds passes that have
     * one.
     */
    private static void getPassStatus(JieBusStop stop, ArrayList<JieBusPass> passList, JieResponse response) {
        String targets = "";
        // Builds one target per pass, in list order. For example, stop 5 with route 10 in
        // direction 0 and route 20 in direction 1 gives
        // {"xno":10,"stationId":5,"goBack":1},{"xno":20,"stationId":5,"goBack":2} once the
        // trailing comma is cut.
        for (JieBusPass pass : passList) {
            int goBack = pass.stopDirection + 1;
            targets = targets + "{\"xno\":" + pass.route.id + ",\"stationId\":" + stop.id + ",\"goBack\":" + goBack + "},";
        }
        // An empty pass list leaves targets empty with no comma, so the request goes out with an
        // empty targets array.
        if (targets.contains(",")) {
            targets = targets.substring(0, targets.length() - 1);
        }

        JiePrint.print("http://ebus.tycg.gov.tw/ebus/graphql targets = " + targets);
        String url = "http://ebus.tycg.gov.tw/ebus/graphql";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        String body = "{\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"targets\":[" + targets +
                "]},\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  " +
                "stationEstimates(targets: $targets) {\\n    " +
                "...estimateTimesFragment\\n    __typename\\n  }\\n}\\n\\nfragment " +
                "estimateTimesFragment on StationEstimateConnection {\\n  edges {\\n    node {\\n      id\\n      " +
                "goBack\\n      " +
                "comeTime\\n      " +
                "isSuspended\\n      " +
                "isConstruction\\n      " +
                "isEvent\\n      " +
                "isOperationDay\\n      " +
                "etas {\\n        " +
                "etaTime\\n        " +
                "isLast\\n        " +
                "__typename\\n      }\\n      " +
                "__typename\\n    }\\n    " +
                "__typename\\n  }\\n  __typename\\n}\\n\"}";
        JieHttpClientPayload.renewClient();
        JieHttpClientPayload.post(url, headers, body, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObj) {
                try {
                    ArrayList<JieBusPass> updatedList = JieBusTaoyuanPassDAO.parsePassListStatus(passList, object.toString());
                    updatedList = JieBusPassDAO.orderPassList(updatedList);
                    response.onSuccess(updatedList);
                } catch (Exception e) {
                    getPassListStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObj) {
                getPassListStatusFailure(message, response);
            }
        }, 3000);
    }

    /**
     * Pairs estimates with passes by position, which relies on the reply listing edges in the
     * order the targets were sent. If the counts differ, no pass is updated. Passes are changed in
     * place and the same list is returned.
     */
    public static ArrayList<JieBusPass> parsePassListStatus(ArrayList<JieBusPass> passList, String string) throws Exception {
        JieJSONObject json = new JieJSONObject(string);
        JieJSONObject data = json.getObject("data");
        JieJSONObject stationEstimates = data.getObject("stationEstimates");
        ArrayList<JieJSONObject> edges = stationEstimates.getJSONArrayList("edges");
        if (passList.size() == edges.size()) {
            for (int i = 0; i < passList.size(); i++) {
                JieBusPass pass = passList.get(i);
                pass = updatePassStopStatus(pass, edges.get(i));
                passList.set(i, pass);
            }
        }
        return passList;
    }

    private static JieBusPass updatePassStopStatus(JieBusPass pass, JieJSONObject edge) throws Exception {
        JieJSONObject node = edge.getObject("node");
        // Later checks overwrite earlier ones: the first eta's etaTime beats isOperationDay false,
        // which beats isSuspended, which beats a non-empty comeTime, which beats this default.
        pass.stopStatus = "未發車";
        String comeTime = node.getString("comeTime");
        if (!comeTime.equals("")) pass.stopStatus = comeTime;
        if (node.getBoolean("isSuspended")) pass.stopStatus = "末班已過";
        if (!node.getBoolean("isOperationDay")) pass.stopStatus = "未營運";
        ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
        if (etas.size() > 0) {
            JieJSONObject eta = etas.get(0);
            if (eta.contains("etaTime")) pass.stopStatus = JieBusTaoyuanTableDAO.getStatus(eta.getInt("etaTime"));
        }
        return pass;
    }

    /**
     * The caller sees only the fixed text "無法取得路線動態"; the underlying reason is only printed.
     */
    private static void getPassListStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得路線動態：" + message);
        response.onFailure("無法取得路線動態");
    }

}
