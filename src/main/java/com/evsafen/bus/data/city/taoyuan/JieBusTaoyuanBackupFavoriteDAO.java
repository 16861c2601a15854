/*
 * Gets Taoyuan favourites' status from TDX by handing over to JieBusTDXFavoriteDAO with city
 * "Taoyuan" and status lookups turned on.
 */
package com.evsafen.bus.data.city.taoyuan;

import com.evsafen.bus.data.city.tdx.JieBusTDXFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;

import java.util.ArrayList;

/**
 * Backup source for Taoyuan favourites' status: TDX, with status.
 */
public class JieBusTaoyuanBackupFavoriteDAO {

    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        // With true, each favourite's table is followed by an estimate request, so each favourite
        // may update twice.
        JieBusTDXFavoriteDAO.getFavoriteStatus("Taoyuan", favoriteList, response, true);
    }
}
