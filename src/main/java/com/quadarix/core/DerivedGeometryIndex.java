package com.quadarix.core;

import java.util.HashMap;
import java.util.List;

/*
 * This class indexes (and does not own) a list of MPDerivedGeometry objects to make it quick to get a specific derived geometry.
 */
final class DerivedGeometryIndex
{
    private final HashMap<String, MPDerivedGeometry> geometriesById = new HashMap<>();

    /**
     * The geometryId argument is never read; every geometry in the list is indexed by its own id.
     */
    DerivedGeometryIndex(List<MPDerivedGeometry> derivedGeometries, String geometryId)
    {
        for (MPDerivedGeometry derivedGeometry : derivedGeometries)
        {
            // Duplicate ids keep the last geometry in list order; the list itself is never copied
            // or kept.
            geometriesById.put(derivedGeometry.id, derivedGeometry);
        }
    }

    boolean hasGeometry(String geometryId)
    {
        return geometriesById.containsKey(geometryId);
    }

    MPDerivedGeometry getGeometry(String geometryId)
    {
        // Returns null for an unknown id.
        return geometriesById.get(geometryId);
    }
}
