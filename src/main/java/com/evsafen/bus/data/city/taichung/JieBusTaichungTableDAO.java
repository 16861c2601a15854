/*
 * Gets a route's stop table with live status for Taichung. It prefers the TDX source and falls
 * back to JieBusTaichungBackupTableDAO. Unlike the favorite and pass lookups, only one specific
 * failure text triggers the fallback; other failures pass to the caller without touching the
 * counter.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

public class JieBusTaichungTableDAO {

    public JieBusTaichungTableDAO() {

    }

    public void getTable(JieBusRoute route, JieResponse response) {
        if (!JieBusTaichungDAO.isBackupMode()) {
            JieBusTDXTableDAO tableDAO = new JieBusTDXTableDAO();
            tableDAO.getTable("Taichung", route, new JieResponse() {

                @Override
                public void onSuccess(Object value, JiePassObject passObject) {
                    response.onSuccess(value);
                }

                @Override
                public void onFailure(String reason, JiePassObject passObject) {
                    // Fallback is keyed to this exact reason text, so it must match what the
                    // primary source sends. Only this reason counts toward backup mode; any other
                    // reason goes to the caller.
                    if (reason.equals("無法取得公車動態")) {
                        getTableStatusFailure(route, response);
                    } else {
                        response.onFailure(reason);
                    }
                }

            }, true);
        } else {
            // In backup mode the primary source is not tried. The backup DAO may call onSuccess
            // twice, first with the bare table and then with live status.
            JieBusTaichungBackupTableDAO tableDAO = new JieBusTaichungBackupTableDAO();
            tableDAO.getTable(route, response);
        }
    }

    private static void getTableStatusFailure(JieBusRoute route, JieResponse response) {
        JiePrint.print("無法取得公車動態，使用備用站。");
        // The increment comes before the retry, so after the third such failure the next call goes
        // to the backup directly.
        JieBusTaichungDAO.backupModeCount++;
        JieBusTaichungBackupTableDAO tableDAO = new JieBusTaichungBackupTableDAO();
        tableDAO.getTable(route, response);
    }

}
