/*
 * Finds an enabled user by username with a parameterized JPQL query through the injected
 * EntityManager.
 */
package com.valraro.viewer.repositories;

import com.valraro.viewer.models.User;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class UserRepositoryImpl implements UserRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Optional<User> findUserByUsername(String username) {
        String sql = "SELECT u from User u WHERE (username=:username and enabled=(1))";
        TypedQuery<User> typedUser = entityManager.createQuery(sql, User.class);
        typedUser.setParameter("username", username);
        // Returns the first matching row, or an empty Optional when none match; any further
        // matches are ignored.
        return typedUser.getResultList().stream().findFirst();
    }
}
