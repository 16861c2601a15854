/*
 * Builds a stop-by-stop status table for one route in both directions. getTable first finds the
 * route's return-direction id, either from the static backIdMap or from a path-info request.
 * getTableStatus then loads the return direction before the outbound one, starting the second
 * request from the first one's callback, so the caller's onSuccess fires once with both lists
 * filled. parseTableStatus appends each direction's stops to the same table object, and every
 * failure becomes a fixed message for the caller.
 */
package com.evsafen.bus.data.city.keelung;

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
import java.util.HashMap;

public class JieBusKeelungTableDAO {
    /**
     * Shared by all instances; maps a route id to its return id, or to NO when there is no
     * separate return path. Only successful lookups are stored, so a failed lookup is retried on
     * the next call.
     */
    private static HashMap<String, String> backIdMap = new HashMap<>();

    public void getTable(final JieBusRoute route, final JieResponse response) {
        final JieBusTable table = new JieBusTable();
        table.route = route;

        final String backId = backIdMap.get(route.id);

        if (backId != null) {
            JiePrint.print("id = " + route.id + ", back id = " + backId);
            // With a return id the chain starts at direction 1 and then continues with the route's
            // own id at direction 0; with NO only the outbound direction is loaded and
            // backStopList is left untouched.
            if (!backId.equals("NO")) {
                getTableStatus(table, backId, 1, response);
            } else {
                getTableStatus(table, route.id, 0, response);
            }
        } else {
            String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_ParamInfo.jsp?paramType=GetPathInfo&RouteId=" + route.id + "&Lang=cht";
            JiePrint.print(url);
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object o, JiePassObject passObject) {
                    try {
                        String content = o.toString();
                        String new_backId = getBackId(content);
                        JiePrint.print("id = " + route.id + ", back id = " + new_backId);
                        backIdMap.put(route.id, new_backId);
                        if (!new_backId.equals("NO")) {
                            getTableStatus(table, new_backId, 1, response);
                        } else {
                            getTableStatus(table, route.id, 0, response);
                        }
                    } catch (Exception ex) {
                        getTableFailure(ex.getLocalizedMessage(), response);
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    getTableFailure(message, response);
                }
            });
        }
    }

    /**
     * Returns NO unless GoAndBack is non-zero and a backId key is present.
     */
    private static String getBackId(String content) throws Exception {
        String backId = "NO";
        JieJSONObject data = new JieJSONObject(content);
        int goAndBack = data.getInt("GoAndBack");
        if (goAndBack != 0) {
            if (data.contains("backId")) {
                backId = data.getString("backId");
            }
        }
        return backId;
    }

    private static void getTableFailure(String message, JieResponse response) {
        JiePrint.print("載入公車路線失敗：" + message);
        response.onFailure("載入公車路線失敗");
    }

    private void getTableStatus(final JieBusTable table, final String id, final int direction, final JieResponse response) {
        // The request always sends goback=0; the direction argument only decides which list the
        // stops are filed under.
        String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_routeinfo.jsp?id=" + id + "&goback=0&lang=cht";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    String content = o.toString();
                    JieBusTable result = parseTableStatus(table, id, direction, content);
                    if (direction == 1) {
                        // After the return direction parses, the same table object is reused for
                        // the outbound request, so both lists end up on one object.
                        getTableStatus(result, table.route.id, 0, response);
                    } else {
                        response.onSuccess(result);
                    }
                } catch (Exception ex) {
                    getTableStatusFailure(ex.getLocalizedMessage(), table, response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableStatusFailure(message, table, response);
            }
        }, 3000);
    }

    private JieBusTable parseTableStatus(JieBusTable table, String id, int direction, String content) throws Exception {
        JieJSONObject data = new JieJSONObject(content);
        ArrayList<JieJSONObject> stopInfoList = data.getJSONArrayList("data");
        for (JieJSONObject stopInfo : stopInfoList) {
            JieBusStop stop = new JieBusStop();
            stop.city = table.route.city;
            stop.routeId = table.route.id;
            stop.id = stopInfo.getString("id");
            stop.name = stopInfo.getString("name");
            stop.direction = direction;
            stop.lat = stopInfo.getDouble("lat");
            stop.lng = stopInfo.getDouble("lon");
            stop.plateNumber = stopInfo.getString("busNo");
            stop.status = getStatus(stopInfo.getString("stopStatus"));
            if (direction == 0) {
                table.goStopList.add(stop);
            } else {
                table.backStopList.add(stop);
            }
        }
        // Set on every parse, so when both directions load it holds the time of the outbound
        // parse.
        table.updateTime = JieDateTools.getTodayString();
        return table;
    }

    /**
     * Removes every 鐘 character and maps 未知 or an empty value to the no-data placeholder; for
     * example 3分鐘 becomes 3分.
     */
    public static String getStatus(String stopStatus) {
        String status = stopStatus.replace("鐘", "");
        if (status.equals("未知") || status.equals("")) {
            status = "尚無資料";
        }

        return status;
    }

    private static void getTableStatusFailure(String message, JieBusTable table, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }
}
