package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

/**
 * Backup source for the routes passing a Taoyuan stop: TDX, with status.
 */
public class JieBusTaoyuanBackupPassDAO {

    public static void getPassList(JieBusStop stop, String categoryId, JieResponse response) {
        JieBusTDXPassDAO.getPassList("Taoyuan", stop, categoryId, response, true);
    }
}
