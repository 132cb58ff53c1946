package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A container for the collection of user roles.
 */
public class MPUserRoleCollection {
    private HashMap<String, MPUserRole> userRolesByKey = new HashMap<>();

    /**
     * Roles are keyed by id. When ids repeat, the later role replaces the earlier one.
     */
    MPUserRoleCollection(List<MPUserRole> newUserRoles) {
        for (MPUserRole userRole : newUserRoles) {
            userRolesByKey.put(userRole.getKey(), userRole);
        }
    }

    /**
     * Gets a user role by its key.
     *
     * @return the user role corresponding to the given key, or null if not found.
     */
    public MPUserRole getUserRole(String key) {
        return userRolesByKey.get(key);
    }

    /**
     * Gets all user roles.
     *
     * @return all user roles.
     */
    public List<MPUserRole> getUserRoles() {
        // Returns a new list on every call, in hash map order. Editing it leaves the collection
        // unchanged.
        return new ArrayList<>(userRolesByKey.values());
    }
}
