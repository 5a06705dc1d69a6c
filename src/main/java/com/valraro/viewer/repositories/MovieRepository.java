/*
 * Spring Data JPA repository for Movie; the controller uses its paged, sorted findAll.
 */
package com.valraro.viewer.repositories;

import com.valraro.viewer.models.Movie;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MovieRepository extends JpaRepository<Movie, Long> {
    Movie findById(Integer id);
}
