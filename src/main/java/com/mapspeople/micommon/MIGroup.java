package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A group locations belong to (a venue, building or category), searchable by its texts and aliases.
 */
public final class MIGroup {

    final int id;
    final ArrayList<String> aliases;
    final ArrayList<MITextProperty> textProperties;
    final EnumSet<MILocationStatus> status;

    public MIGroup(int id, ArrayList<String> aliases, ArrayList<MITextProperty> textProperties, EnumSet<MILocationStatus> status) {
        this.id = id;
        this.aliases = aliases != null ? new ArrayList<>(aliases) : new ArrayList<>(0);
        this.textProperties = textProperties != null ? new ArrayList<>(textProperties) : new ArrayList<>(0);
        // A null status gives no flags, so the group counts as inactive and its texts never match
        // in a search.
        this.status = status != null ? EnumSet.copyOf(status) : EnumSet.noneOf(MILocationStatus.class);
    }
}
