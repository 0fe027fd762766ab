package com.valterex.mobile.core;

/** The crown tags the desktop chat puts before a name. */
public final class RankIcons {
    /**
     * "@cr" + rights + "@" for rights above 0, "" for 0. Ranks 1 to 3 are staff; higher ranks are
     * donor ranks and give "" when hideDonor is set.
     */
    public static String prefix(int rights, boolean hideDonor) {
        if (rights <= 0 || (rights > 3 && hideDonor)) {
            return "";
        }
        return "@cr" + rights + "@";
    }
}
