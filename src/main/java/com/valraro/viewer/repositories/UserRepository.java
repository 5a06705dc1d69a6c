/*
 * Contract for looking up a user by username, implemented by UserRepositoryImpl.
 */
package com.valraro.viewer.repositories;

import com.valraro.viewer.models.User;

import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository {
    Optional<User> findUserByUsername(String username);
}
