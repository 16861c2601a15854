/*
 * Updates each favourite's status from a Taichung stop table fetched through
 * JieBusTaichungBackupTableDAO. One table request starts per favourite, all at once, so replies
 * may come back in any order. Each successful reply writes the updated favourite back into the
 * caller's list and reports the whole list again.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.keelung.JieBusKeelungFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

/**
 * Backup source for the favourites' status, as JieBusKeelungFavoriteDAO, through
 * JieBusTaichungBackupTableDAO.
 */
public class JieBusTaichungBackupFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        for (int i = 0; i < favoriteList.size(); i++) {
            final JieBusFavorite favorite = favoriteList.get(i);
            // The index is captured so each callback replaces its own slot, whatever order replies
            // come in.
            final int index = i;
            JieBusTaichungBackupTableDAO tableDAO = new JieBusTaichungBackupTableDAO();
            tableDAO.getTable(favorite.getRoute(), new JieResponse() {
                @Override
                public void onSuccess(Object value, JiePassObject passObject) {
                    try {
                        favoriteList.set(index, JieBusKeelungFavoriteDAO.updateFavoriteStatus(favorite, (JieBusTable) value));
                        // The whole list is reported after every table reply, so the caller gets
                        // one success per reply. Entries not yet answered still hold their earlier
                        // state.
                        response.onSuccess(favoriteList);
                    } catch (Exception e) {
                        // Only the first favourite's failures reach the caller. A failure on any
                        // other favourite is dropped, and its entry keeps its old status.
                        if (index == 0) {
                            getFavoriteStatusFailure(e.getLocalizedMessage(), response);
                        }
                    }
                }

                @Override
                public void onFailure(String reason, JiePassObject passObject) {
                    if (index == 0) {
                        getFavoriteStatusFailure(reason, response);
                    }
                }
            });
        }
    }

    private static void getFavoriteStatusFailure(String reason, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + reason);
        response.onFailure("無法取得公車動態");
    }
}
