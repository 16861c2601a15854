/*
 * Filters a list of bus passes by their route's city and orders passes by how soon the bus
 * arrives. Both methods return new lists and leave the given list as it was. orderPassList turns
 * each status string into a numeric rank through getRank.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.ui.util.JieObjectTools;

import java.util.ArrayList;
import java.util.Comparator;

public class JieBusPassDAO {

    /**
     * The passes whose route's city equals category.
     */
    public static ArrayList<JieBusPass> getPassListByCategory(String category, ArrayList<JieBusPass> passList) {
        ArrayList<JieBusPass> result = new ArrayList<>();
        for (JieBusPass pass : passList) {
            // Cities are compared by exact equality; an empty input gives an empty result.
            if (pass.route.city.equals(category)) {
                result.add(pass);
            }
        }
        return result;
    }

    /**
     * Soonest first, and stable: "進站中", then "將進站", then "N分" by N, then every other status in
     * its given order.
     */
    public static ArrayList<JieBusPass> orderPassList(ArrayList<JieBusPass> passList) {
        // The list is copied so the caller's order is kept. List.sort is stable, so passes of
        // equal rank stay in their input order.
        ArrayList<JieBusPass> result = new ArrayList<>(passList);
        result.sort(new Comparator<JieBusPass>() {
            @Override
            public int compare(JieBusPass a, JieBusPass b) {
                return Long.compare(getRank(a.stopStatus), getRank(b.stopStatus));
            }
        });
        return result;
    }

    private static long getRank(String status) {
        if (status.equals("進站中")) return -2;
        if (status.equals("將進站")) return -1;
        // For example, "5分" becomes "5" and ranks 5, and "12分" ranks 12, after "將進站" (-1) and
        // "進站中" (-2).
        String minutes = status.replace("分", "");
        if (status.endsWith("分") && JieObjectTools.isNumeric(minutes)) {
            return Long.parseLong(minutes);
        }
        // Long.MAX_VALUE sorts unparsed statuses last. Long.compare avoids the overflow that
        // subtracting ranks would cause.
        return Long.MAX_VALUE;
    }
}
