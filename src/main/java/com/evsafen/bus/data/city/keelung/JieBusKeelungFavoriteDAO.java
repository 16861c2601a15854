/*
 * Refreshes the live status of a list of saved favorite stops. getFavoriteStatus starts one
 * asynchronous table load per favorite. Each load that succeeds writes the updated favorite back
 * into its own slot of the shared list and hands the whole list to the caller, so the caller's
 * onSuccess can fire once per favorite, each time with a partly refreshed list.
 */
package com.evsafen.bus.data.city.keelung;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusKeelungFavoriteDAO {
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        for (int i = 0; i < favoriteList.size(); i++) {
            final JieBusFavorite favorite = favoriteList.get(i);
            // The index is copied into a final local so each callback writes to its own slot,
            // whatever order the loads finish in.
            final int index = i;
            JieBusKeelungTableDAO tableDAO = new JieBusKeelungTableDAO();
            tableDAO.getTable(favorite.getRoute(), new JieResponse() {
                @Override
                public void onSuccess(Object o, JiePassObject passObject) {
                    try {
                        JieBusTable table = (JieBusTable) o;
                        favoriteList.set(index, updateFavoriteStatus(favorite, table));
                        response.onSuccess(favoriteList);
                    } catch (Exception ex) {
                        // Only a failure on the first favorite reaches the caller; failures for
                        // other entries leave their old status and report nothing.
                        if (index == 0) {
                            getFavoriteStatusFailure(ex.getLocalizedMessage(), favoriteList, response);
                        }
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    if (index == 0) {
                        getFavoriteStatusFailure(message, favoriteList, response);
                    }
                }
            });
        }
    }

    public static JieBusFavorite updateFavoriteStatus(JieBusFavorite favorite, JieBusTable table) throws Exception {
        // Set before the search so that a stop missing from the chosen direction ends with the
        // no-data placeholder instead of a stale status.
        favorite.stopStatus = "尚無資料";

        ArrayList<JieBusStop> stopList;
        // Direction 0 reads the outbound stop list; any other value reads the return list.
        if (favorite.stopDirection == 0) {
            stopList = table.goStopList;
        } else {
            stopList = table.backStopList;
        }

        for (JieBusStop stop : stopList) {
            if (stop.id.equals(favorite.stopId)) {
                favorite.stopStatus = stop.status;
                break;
            }
        }
        return favorite;
    }

    private static void getFavoriteStatusFailure(String message, ArrayList<JieBusFavorite> list, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }
}
