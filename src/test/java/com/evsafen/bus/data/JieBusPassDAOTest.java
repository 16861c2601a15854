/*
 * Checks that orderPassList puts passes in order of status, soonest first, and keeps input order
 * among equal statuses.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JieBusPassDAOTest {

    @Test
    void orderPassListIsSoonestFirstAndStable() {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        List<String> statuses = Arrays.asList("末班已過", "12分", "將進站", "未發車", "3分", "進站中", "12分", "尚無資料");
        for (int i = 0; i < statuses.size(); i++) {
            JieBusPass pass = new JieBusPass();
            pass.route = new JieBusRoute();
            pass.route.id = String.valueOf(i);
            pass.stopStatus = statuses.get(i);
            passList.add(pass);
        }
        ArrayList<String> ids = new ArrayList<>();
        for (JieBusPass pass : JieBusPassDAO.orderPassList(passList)) {
            ids.add(pass.route.id);
        }
        // Expected order: 進站中 (5), 將進站 (2), 3分 (4), both 12分 in input order (1 then 6), then 末班已過
        // (0), 未發車 (3) and 尚無資料 (7).
        assertEquals(Arrays.asList("5", "2", "4", "1", "6", "0", "3", "7"), ids);
    }
}
