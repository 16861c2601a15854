package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.taichung.JieBusTaichungBackupTableDAO;

public class JieBusTaoyuanTableDAO {

    /**
     * Taoyuan's service runs on the same platform as Taichung's GraphQL service, so etaTime reads
     * the same.
     */
    public static String getStatus(int etaTime) {
        return JieBusTaichungBackupTableDAO.getStatus(etaTime);
    }
}
