/*
 * JPA entity for a sign-in account keyed by username, with a password and an enabled flag; only
 * username and password have getters.
 */
package com.valraro.viewer.models;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class User {

    @Id
    private String username;

    private String password;

    private boolean enabled;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
