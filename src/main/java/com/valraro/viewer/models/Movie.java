/*
 * JPA entity for a movie row, keyed by its id and read through getters only.
 */
package com.valraro.viewer.models;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Movie {

    @Id
    private Integer id;

    private String title;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
