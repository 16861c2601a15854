/*
 * Builds the list of routes that pass a given stop, each with its current status at that stop.
 * getPassList fetches the stop's route data by stop name, and parsePassList turns each path entry
 * into a pass. The shared JieBusPassDAO then filters the passes by category and orders them before
 * they reach the caller. Any HTTP or parse failure goes through getPassListFailure, which logs the
 * detail and gives the caller a fixed message.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKeelungPassDAO {
    public static void getPassList(final JieBusStop stop, final String passCategory, final JieResponse response) {
        String url = "https://ebus.klcba.gov.tw/IMP/jsp/rwd_api/ajax_routeFromStopId.jsp?stopName=" + stop.name + "&Lang=cht&apiParam=2";
        JiePrint.print(url);
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object o, JiePassObject passObject) {
                try {
                    String content = o.toString();
                    ArrayList<JieBusPass> passList = parsePassList(content);
                    // Filtering runs before ordering, so only passes that will be returned are
                    // sorted.
                    passList = JieBusPassDAO.getPassListByCategory(passCategory, passList);
                    response.onSuccess(JieBusPassDAO.orderPassList(passList));
                } catch (Exception ex) {
                    getPassListFailure(ex.getLocalizedMessage(), stop, passCategory, response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getPassListFailure(message, stop, passCategory, response);
            }
        }, 3000);
    }

    /**
     * The response holds a data array of stop entries, each with a pathInfo array. One pass is
     * built for each path entry across all stop entries.
     */
    private static ArrayList<JieBusPass> parsePassList(String content) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();

        JieJSONObject data = new JieJSONObject(content);
        ArrayList<JieJSONObject> stopInfoList = data.getJSONArrayList("data");

        for (JieJSONObject stopInfo : stopInfoList) {
            ArrayList<JieJSONObject> pathInfoList = stopInfo.getJSONArrayList("pathInfo");
            for (JieJSONObject pathInfo : pathInfoList) {
                JieBusPass pass = new JieBusPass();
                String pathName = pathInfo.getString("PathName");
                String pathId = pathInfo.getString("PathId");
                pass.stopDirection = 0;
                // A path name containing the return marker switches to BackPathId and direction 1;
                // otherwise PathId and direction 0 are used.
                if (pathName.contains("返")) {
                    pathId = pathInfo.getString("BackPathId");
                    pass.stopDirection = 1;
                }
                // The raw Time text is normalised the same way as stop statuses in the route
                // table.
                pass.stopStatus = JieBusKeelungTableDAO.getStatus(pathInfo.getString("Time"));
                // Routes are looked up in the already loaded route list; an id that is not found
                // there comes back null, and that entry is dropped.
                pass.route = JieBusRouteDAO.getRouteById(pathId);
                if (pass.route != null) {
                    passList.add(pass);
                }
            }
        }
        return passList;
    }

    private static void getPassListFailure(String message, JieBusStop stop, String passCategory, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);
        response.onFailure("無法取得路線資料");
    }
}
