/*
 * Updates each favourite's status from its route's TDX stop table. One table request starts per
 * favourite, all at once. Each table reply writes the updated favourite back into the caller's
 * list at the same index and reports the whole list. When callStatusAPI is true, getTable replies
 * once with the stops and again with status. Two favourites can then produce up to four success
 * replies.
 */
package com.evsafen.bus.data.city.tdx;

import com.evsafen.bus.data.city.keelung.JieBusKeelungFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusTDXFavoriteDAO {

    /**
     * As JieBusKeelungFavoriteDAO, through JieBusTDXTableDAO: each table reply updates that
     * favorite and reports the whole list. Only a failure of the first favorite is reported.
     */
    public static void getFavoriteStatus(final String city, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response, final boolean callStatusAPI) {
        for (int i = 0; i < favoriteList.size(); i++) {
            final JieBusFavorite favorite = favoriteList.get(i);
            final int index = i;
            // Each favourite gets its own table DAO, so the requests run independently.
            JieBusTDXTableDAO tableDAO = new JieBusTDXTableDAO();
            tableDAO.getTable(city, favorite.getRoute(), new JieResponse() {
                @Override
                public void onSuccess(Object o, JiePassObject passObject) {
                    try {
                        // The list is changed in place, so the caller must pass a mutable list.
                        favoriteList.set(index, JieBusKeelungFavoriteDAO.updateFavoriteStatus(favorite, (JieBusTable) o));
                        response.onSuccess(favoriteList);
                    } catch (Exception ex) {
                        // Failures of favourites after the first are dropped, and their entries
                        // keep their previous status.
                        if (index == 0) {
                            getFavoriteStatusFailure(ex.getLocalizedMessage(), response);
                        }
                    }
                }

                @Override
                public void onFailure(String message, JiePassObject passObject) {
                    if (index == 0) {
                        getFavoriteStatusFailure(message, response);
                    }
                }
            }, callStatusAPI);
        }
    }

    private static void getFavoriteStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }
}
