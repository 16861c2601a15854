/*
 * Fetches the pass list for a stop and category. It uses the TDX source while backup mode is off
 * and the city backup source once backup mode is on. Any failure of the primary source counts
 * toward backup mode, and the same request is retried on the backup.
 */
package com.evsafen.bus.data.city.taichung;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

public class JieBusTaichungPassDAO {

    public static void getPassList(JieBusStop stop, String passCategory,
                                   JieResponse response) {
        if (!JieBusTaichungDAO.isBackupMode()) {
            JieBusTDXPassDAO.getPassList("Taichung", stop,
                    passCategory, new JieResponse() {
                        @Override
                        public void onSuccess(Object value, JiePassObject passObject) {
                            response.onSuccess(value);
                        }

                        @Override
                        public void onFailure(String reason, JiePassObject passObject) {
                            getPassListFailure(stop, passCategory, response);
                        }
                    }, true);
        } else {
            JieBusTaichungBackupPassDAO.getPassList(stop, passCategory, response);
        }
    }

    /**
     * The retry passes the caller's response straight through, so the caller sees whatever the
     * backup reports, success or failure. The counter grows by one for each primary failure.
     */
    private static void getPassListFailure(JieBusStop stop, String passCategory,
                                           JieResponse response) {
        JiePrint.print("無法取得路線資料，使用備用站。");
        JieBusTaichungDAO.backupModeCount++;
        JieBusTaichungBackupPassDAO.getPassList(stop, passCategory, response);
    }

}
