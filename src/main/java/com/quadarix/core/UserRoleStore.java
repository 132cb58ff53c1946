/*
 * Keeps one shared list of user roles in a lazily created instance. getRoles returns the stored
 * list itself, and setRoles replaces it.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

class UserRoleStore {
    private List<MPUserRole> roles = new ArrayList<>();
    private static UserRoleStore instance;

    static UserRoleStore getInstance() {
        if (instance == null) {
            instance = new UserRoleStore();
        }
        return instance;
    }

    List<MPUserRole> getRoles() {
        return roles;
    }

    void setRoles(List<MPUserRole> roles) {
        this.roles = roles;
    }
}
