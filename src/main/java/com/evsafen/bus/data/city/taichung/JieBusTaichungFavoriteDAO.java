/*
 * Gets live status for a list of favorite stops in Taichung. It uses the shared TDX source unless
 * the backup counter has reached three, in which case it goes straight to the city backup source.
 * A failure of the primary source raises the shared counter and retries the same list on the
 * backup, so the caller still gets an answer from one source.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusTaichungFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList,
                                         JieResponse response) {
        if (!JieBusTaichungDAO.isBackupMode()) {
            JieBusTDXFavoriteDAO.getFavoriteStatus("Taichung",
                    favoriteList, new JieResponse() {
                @Override
                public void onSuccess(Object value, JiePassObject passObject) {
                    response.onSuccess(value);
                }

                @Override
                public void onFailure(String reason, JiePassObject passObject) {
                    getFavoriteStatusFailure(favoriteList, response);
                }
            }, true);
        } else {
            JieBusTaichungBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
        }
    }

    /**
     * Each call adds one to the counter shared with the pass and table lookups, so three failures
     * in any mix of them switch all three to backup.
     */
    private static void getFavoriteStatusFailure(ArrayList<JieBusFavorite> favoriteList,
                                                 JieResponse response) {
        JiePrint.print("無法取得公車動態，使用備用站。");
        JieBusTaichungDAO.backupModeCount++;
        JieBusTaichungBackupFavoriteDAO.getFavoriteStatus(favoriteList, response);
    }

}
