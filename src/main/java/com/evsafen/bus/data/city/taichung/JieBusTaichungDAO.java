/*
 * Shared failure counter; three or more primary failures select backup sources.
 */
package com.evsafen.bus.data.city.taichung;

public class JieBusTaichungDAO {

    public static int backupModeCount = 0;

    public static boolean isBackupMode() {
        return backupModeCount >= 3;
    }

}
