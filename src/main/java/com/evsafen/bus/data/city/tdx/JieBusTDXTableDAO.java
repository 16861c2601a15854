package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.data.city.taichung.JieBusTaichungBackupTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

/**
 * A route's stop table from TDX, the national transport data exchange, for any of its cities.
 */
public class JieBusTDXTableDAO {

    public static final String BASE_URL = "https://tdx.transportdata.tw/api/basic/v2/Bus";

    public JieBusTDXTableDAO() {

    }

    /**
     * Replies with the stops; then, when callStatusAPI is true, again once status is filled in.
     * Every failure reaches the caller as "無法取得公車動態", on which JieBusTaichungTableDAO falls
     * back.
     */
    public void getTable(final String city, final JieBusRoute route, final JieResponse response, final boolean callStatusAPI) {
        String url = BASE_URL + "/StopOfRoute/City/" + city + "/" + route.name + "?$format=JSON";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    JieBusTable table = parseTable(city, route, o.toString());
                    response.onSuccess(table);
                    if (callStatusAPI) getTableStatus(city, table, response);
                } catch (Exception ex) {
                    getTableFailure(ex.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableFailure(message, response);
            }
        }, 3000);
    }

    /**
     * Only the entries of route.id are kept: a route name can also name other routes. Direction 0
     * fills goStopList and any other value backStopList.
     */
    private static JieBusTable parseTable(String city, JieBusRoute route, String content) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;
        JieJSONObject data = new JieJSONObject(content);
        for (JieJSONObject entry : data.getJSONArrayList()) {
            if (!entry.getString("RouteID").equals(route.id)) continue;
            int direction = entry.getInt("Direction");
            for (JieJSONObject stopInfo : entry.getJSONArrayList("Stops")) {
                JieBusStop stop = new JieBusStop();
                stop.city = city;
                stop.routeId = route.id;
                stop.id = stopInfo.getString("StopUID");
                stop.name = stopInfo.getObject("StopName").getString("Zh_tw");
                stop.lat = stopInfo.getObject("StopPosition").getDouble("PositionLat");
                stop.lng = stopInfo.getObject("StopPosition").getDouble("PositionLon");
                stop.sequence = stopInfo.getInt("StopSequence");
                stop.direction = direction;
                if (direction == 0) {
                    table.goStopList.add(stop);
                } else {
                    table.backStopList.add(stop);
                }
            }
        }
        return table;
    }

    private void getTableStatus(final String city, final JieBusTable table, final JieResponse response) {
        String url = BASE_URL + "/EstimatedTimeOfArrival/City/" + city + "/" + table.route.name + "?$format=JSON";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    ArrayList<JieJSONObject> estimates = new JieJSONObject(o.toString()).getJSONArrayList();
                    updateTableStatus(table.goStopList, estimates);
                    updateTableStatus(table.backStopList, estimates);
                    table.updateTime = JieDateTools.getTodayString();
                    response.onSuccess(table);
                } catch (Exception ex) {
                    getTableFailure(ex.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableFailure(message, response);
            }
        }, 3000);
    }

    /**
     * A stop with no estimate entry of its StopUID and Direction gets "尚無資料".
     */
    private static void updateTableStatus(ArrayList<JieBusStop> stopList, ArrayList<JieJSONObject> estimates) {
        for (JieBusStop stop : stopList) {
            JieJSONObject estimate = findEstimate(estimates, "StopUID", stop.id, stop.direction);
            stop.status = getStatus(estimate);
            if (estimate != null && estimate.contains("PlateNumb")) {
                stop.plateNumber = estimate.getString("PlateNumb");
            }
        }
    }

    /**
     * The first estimate entry whose key holds value in that Direction, or null.
     */
    static JieJSONObject findEstimate(ArrayList<JieJSONObject> estimates, String key, String value, int direction) {
        for (JieJSONObject estimate : estimates) {
            if (estimate.getString(key).equals(value) && estimate.getInt("Direction") == direction) {
                return estimate;
            }
        }
        return null;
    }

    /**
     * EstimateTime is in seconds: its whole minutes read as on Taichung's own service. Without
     * it, StopStatus 1 gives "未發車", 3 "末班已過", 4 "未營運", and anything else, or no entry at
     * all, "尚無資料".
     */
    static String getStatus(JieJSONObject estimate) {
        if (estimate == null) return "尚無資料";
        if (estimate.contains("EstimateTime")) {
            return JieBusTaichungBackupTableDAO.getStatus(estimate.getInt("EstimateTime") / 60);
        }
        switch (estimate.getInt("StopStatus")) {
            case 1:
                return "未發車";
            case 3:
                return "末班已過";
            case 4:
                return "未營運";
            default:
                return "尚無資料";
        }
    }

    private static void getTableFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }
}
