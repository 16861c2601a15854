/*
 * Fetches a Taichung bus route's stop table and live arrival status from the city's GraphQL
 * endpoint, as a backup source. getTable either reuses a table cached by route id or posts a
 * query, builds the table with parseTable, caches it, reports it, then calls getTableStatus.
 * getTableStatus posts a second query and uses parseTableStatus and updateTableStopStatus to write
 * a status string and plate number into each stop of that table, turning minute counts into labels
 * with getStatus. Network failures and exceptions thrown while parsing end in
 * getTableStatusFailure, which logs the detail and gives the caller one fixed message.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClientPayload;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusTaichungBackupTableDAO {

    /**
     * Shared by all instances and keyed by route id. A stored table is the same object that later
     * status refreshes change in place, so its stop lists and their statuses keep changing after
     * it was handed out.
     */
    private static HashMap<String, JieBusTable> tableMap = new HashMap<>();

    public JieBusTaichungBackupTableDAO() {

    }

    /**
     * On a cache hit only the status query runs, and the caller gets one onSuccess with the
     * refreshed table. On a miss the caller gets onSuccess twice, first with the bare stop table
     * and then with the same table after the status query. If the status query fails, onFailure
     * follows that first success.
     */
    public void getTable(JieBusRoute route, JieResponse response) {
        JieBusTable table = tableMap.get(route.id);
        if (table != null) {
            getTableStatus(table, response);
        } else {
            String url = "https://citybus.taichung.gov.tw/ebus/graphql";

            JiePrint.print(url + " (getTable)");

            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("content-type", "application/json");

            StringBuilder payload = new StringBuilder();
            payload.append("{");
            // The JSON body holds one string field, query. Each \\n and \\t written here reaches
            // the server as a JSON escape for a newline or tab, and each \\\" becomes an escaped
            // quote around the lang value. The route id is spliced in unquoted as the xno argument
            // of all four query roots.
            payload.append(
                    "\"query\":\"\\n\\t\\t{\\n\\t\\t\\t" +
                    "nearBikeStation(xno: " + route.id + ", radius: 100, lang: \\\"zh\\\") {\\n\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t" +
                    "bikeStations {\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "name\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "lat\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "lon\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "rentableBikes\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "returnableBikes\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "updateTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "type\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "nearMetroStation(xno: " + route.id + ", radius: 200, lang: \\\"zh\\\") {\\n\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t" +
                    "metroStations {\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "name\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "lat\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "lon\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "nearThsrStation(xno: " + route.id + ", radius: 500, lang: \\\"zh\\\") {\\n\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t" +
                    "thsrStations {\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "name\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "lat\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t" +
                    "lon\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "route(xno: " + route.id + ", lang: \\\"zh\\\") {\\n\\t\\t\\t\\t" +
                    "stations {\\n\\t\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t\\t" +
                    "goBack\\n\\t\\t\\t\\t\\t\\t" +
                    "ivrNo\\n\\t\\t\\t\\t\\t\\t" +
                    "orderNo\\n\\t\\t\\t\\t\\t\\t" +
                    "sid\\n\\t\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "lat\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "lon\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "name\\n\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "routePoint {\\n\\t\\t\\t\\t\\t" +
                    "go\\n\\t\\t\\t\\t\\t" +
                    "back\\n\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "providers {\\n\\t\\t\\t\\t\\t" +
                    "edges {\\n\\t\\t\\t\\t\\t\\t" +
                    "node {\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "id\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "name\\n\\t\\t\\t\\t\\t\\t\\t" +
                    "opType\\n\\t\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t\\t" +
                    "}\\n\\t\\t\\t" +
                    "}\\n\\t\\t" +
                    "}\\n\\t\\t\"" +
                    "}"
            );

            JieHttpClientPayload.renewClient();
            JieHttpClientPayload.post(url, headerMap, payload.toString(), new JieResponse() {

                @Override
                public void onSuccess(Object value, JiePassObject passObject) {
                    try {
                        // Parsing happens before caching, so a response that fails to parse leaves
                        // no entry, and the next call for that route queries again.
                        JieBusTable table =
                                parseTable(route, value.toString());
                        tableMap.put(route.id, table);
                        response.onSuccess(table);
                        // The status refresh runs on the table just cached, so the later status
                        // success delivers that same object.
                        getTableStatus(table, response);
                    } catch (Exception e) {
                        getTableStatusFailure(e.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String reason, JiePassObject passObject) {
                    getTableStatusFailure(reason, response);
                }

            }, 3000);

        }
    }

    /**
     * Reads data.route.stations.edges and turns each edge into a stop. The API's goBack is shifted
     * down by one, so goBack 1 gives direction 0 and the go list, goBack 2 gives direction 1, and
     * any value other than 1 lands in the back list. orderNo becomes the stop's sequence, which
     * updateTableStopStatus later matches against estimate entries. Stops are appended in response
     * order with no sorting.
     */
    public static JieBusTable parseTable(JieBusRoute route, String value) throws Exception {
        JieBusTable table = new JieBusTable();
        // The route is assigned, not copied, so the name fill-in below writes into the caller's
        // route object.
        table.route = route;

        JieJSONObject jsonInput = new JieJSONObject(value);

        ArrayList<JieJSONObject> edges = jsonInput.getObject("data")
                .getObject("route").getObject("stations").getJSONArrayList("edges");
        for (JieJSONObject edge : edges) {
            int goBack = edge.getInt("goBack") - 1;
            JieJSONObject node = edge.getObject("node");

            JieBusStop stop = new JieBusStop();
            stop.city = route.city;
            stop.id = node.getString("id");
            stop.name = node.getString("name");
            stop.lat = node.getDouble("lat");
            stop.lng = node.getDouble("lon");
            stop.direction = goBack;
            stop.sequence = edge.getInt("orderNo");
            stop.routeId = route.id;

            if (goBack == 0) {
                table.goStopList.add(stop);
            } else {
                table.backStopList.add(stop);
            }

        }

        // Names are filled only when both are empty and the go list has stops. A go list of stops
        // A, B, C gives departure A and destination C. If either name is already set, both are
        // left as they are.
        if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("")
                && table.goStopList.size() > 0) {
            table.route.departureStopName = table.goStopList.get(0).name;
            table.route.destinationStopName = table.goStopList.get(
                    table.goStopList.size() - 1).name;
        }

        return table;
    }

    /**
     * Does not consult the cache. It always posts for the route in the given table and delivers
     * that same table, updated, through response.
     */
    public void getTableStatus(JieBusTable table, JieResponse response) {
        String url = "https://citybus.taichung.gov.tw/ebus/graphql";

        JiePrint.print(url + " (getTableStatus)");

        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("content-type", "application/json");

        StringBuilder payload = new StringBuilder();
        payload.append("{");
        // Asks for estimate times and bus positions in one query. parseTableStatus reads the
        // estimateTimes edges.
        payload.append(
            "\"query\":\"\\n\\t\\t{\\n\\t\\t\\t" +
            "route(xno: " + table.route.id + ", lang: \\\"zh\\\") {\\n\\t\\t\\t\\t" +
            "estimateTimes {\\n\\t\\t\\t\\t\\t" +
            "edges {\\n\\t\\t\\t\\t\\t\\t" +
            "node {\\n\\t\\t\\t\\t\\t\\t\\t" +
            "id\\n\\t\\t\\t\\t\\t\\t\\t" +
            "goBack\\n\\t\\t\\t\\t\\t\\t\\t" +
            "orderNo\\n\\t\\t\\t\\t\\t\\t\\t" +
            "xno\\n\\t\\t\\t\\t\\t\\t\\t" +
            "comeTime\\n\\t\\t\\t\\t\\t\\t\\t" +
            "comeBusId\\n\\t\\t\\t\\t\\t\\t\\t" +
            "isSuspended\\n\\t\\t\\t\\t\\t\\t\\t" +
            "isOperationDay\\n\\t\\t\\t\\t\\t\\t\\t" +
            "clogType\\n\\t\\t\\t\\t\\t\\t\\t" +
            "etas {\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
            "etaTime\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
            "busId\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
            "countdownTime\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
            "isLast\\n\\t\\t\\t\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t\\t" +
            "buses {\\n\\t\\t\\t\\t\\t" +
            "edges {\\n\\t\\t\\t\\t\\t\\t" +
            "goBack\\n\\t\\t\\t\\t\\t\\t" +
            "node {\\n\\t\\t\\t\\t\\t\\t\\t" +
            "id\\n\\t\\t\\t\\t\\t\\t\\t" +
            "lat\\n\\t\\t\\t\\t\\t\\t\\t" +
            "lon\\n\\t\\t\\t\\t\\t\\t\\t" +
            "type\\n\\t\\t\\t\\t\\t\\t\\t" +
            "driverId\\n\\t\\t\\t\\t\\t\\t\\t" +
            "capacity\\n\\t\\t\\t\\t\\t\\t\\t" +
            "dataTime\\n\\t\\t\\t\\t\\t\\t\\t" +
            "status\\n\\t\\t\\t\\t\\t\\t\\t" +
            "dutyStatus\\n\\t\\t\\t\\t\\t\\t\\t" +
            "isCrowded\\n\\t\\t\\t\\t\\t\\t\\t" +
            "azimuth\\n\\t\\t\\t\\t\\t\\t\\t" +
            "provider {\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
            "id\\n\\t\\t\\t\\t\\t\\t\\t\\t" +
            "name\\n\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t\\t" +
            "}\\n\\t\\t\\t" +
            "}\\n\\t\\t" +
            "}\\n\\t\\t\"" +
            "}"
        );

        JieHttpClientPayload.renewClient();
        JieHttpClientPayload.post(url, headerMap, payload.toString(), new JieResponse() {

            @Override
            public void onSuccess(Object value, JiePassObject passObject) {
                try {
                    // A parse exception is reported through getTableStatusFailure, the same way as
                    // a network failure, so the caller cannot tell the two apart.
                    response.onSuccess(parseTableStatus(table, value.toString()));
                } catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String reason, JiePassObject passObject) {
                getTableStatusFailure(reason, response);
            }

        }, 3000);
    }

    /**
     * Rewrites every stop in place. It passes goBack 1 for the go list and 2 for the back list to
     * match the API's numbering, which undoes the minus-one shift in parseTable. The full edges
     * list is scanned once per stop. updateTime is stamped with today's date string only after all
     * stops are updated.
     */
    private JieBusTable parseTableStatus(JieBusTable table, String value) throws Exception {
        JieJSONObject jsonInput = new JieJSONObject(value);

        ArrayList<JieJSONObject> edges = jsonInput.getObject("data")
                .getObject("route").getObject("estimateTimes")
                .getJSONArrayList("edges");

        for (int i = 0; i < table.goStopList.size(); i++) {
            table.goStopList.set(i,
                    updateTableStopStatus(table.goStopList.get(i), 1, edges));
        }

        for (int i = 0; i < table.backStopList.size(); i++) {
            table.backStopList.set(i,
                    updateTableStopStatus(table.backStopList.get(i), 2, edges));
        }

        table.updateTime = JieDateTools.getTodayString();

        return table;
    }

    /**
     * Starts from "未發車" and looks for the first estimate node with the same goBack and orderNo; a
     * stop with no matching node keeps that default. For a match, later checks override earlier
     * ones in this order: comeTime, the suspended flag, the non-operation-day flag, then the first
     * eta entry's etaTime. An etaTime of 5 therefore wins over all the others and yields "5分".
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop,
                                             int goBack, ArrayList<JieJSONObject> edges) {
        stop.status = "未發車";

        for (JieJSONObject edge : edges) {
            JieJSONObject node = edge.getObject("node");

            if (goBack != node.getInt("goBack")) continue;

            // Match the estimate entry belonging to this stop
            if (stop.sequence != node.getInt("orderNo")) continue;

            // An empty comeTime leaves the earlier status in place.
            String comeTime = node.getString("comeTime");
            if (!comeTime.equals("")) {
                stop.status = comeTime;
            }

            boolean isSuspended = node.getBoolean("isSuspended");
            if (isSuspended) {
                stop.status = "末班駛離";
            }

            boolean isOperationDay = node.getBoolean("isOperationDay");
            if (!isOperationDay) {
                stop.status = "未營運";
            }

            // Only the first eta entry is used. plateNumber is written only when busId is present,
            // so otherwise a cached stop keeps the plate from an earlier refresh.
            ArrayList<JieJSONObject> etas = node.getJSONArrayList("etas");
            if (etas.size() > 0) {
                JieJSONObject etasObj = etas.get(0);
                if (etasObj.contains("etaTime")) {
                    stop.status = getStatus(etasObj.getInt("etaTime"));
                }
                if (etasObj.contains("busId")) {
                    stop.plateNumber = etasObj.getString("busId");
                }
            }

            // Stops at the first match, so a second node with the same direction and order number
            // is ignored.
            break;
        }

        return stop;
    }

    /**
     * Maps minutes to a label. 0 or 1 gives "進站中", 2 or 3 gives "將進站", and 4 or more gives the
     * number followed by "分", so 12 yields "12分". -3 gives "末班已過". Any other negative value gives
     * "未發車", and the raw value is logged.
     */
    public static String getStatus(int estimateTime) {
        String result;

        if (estimateTime >= 0) {
            if (estimateTime == 0 || estimateTime == 1)
                result = "進站中";
            else if (estimateTime == 2 || estimateTime == 3)
                result = "將進站";
            else
                result = estimateTime + "分";
        } else {
            if (estimateTime == -3) {
                result = "末班已過";
            } else {
                result = "未發車";
                JiePrint.print("estimateTime = " + estimateTime);
            }
        }

        return result;
    }

    /**
     * Logs the detailed reason but hands the caller only the fixed text, so callers see one
     * message for every kind of failure.
     */
    private static void getTableStatusFailure(String reason, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + reason);
        response.onFailure("無法取得公車動態");
    }

}
