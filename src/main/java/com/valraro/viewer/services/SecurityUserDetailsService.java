/*
 * Spring Security looks up accounts here during sign-in; it loads the stored user and hands back
 * its name and password as a UserDetails with no granted authorities.
 */
package com.valraro.viewer.services;

import com.valraro.viewer.models.User;
import com.valraro.viewer.repositories.UserRepository;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class SecurityUserDetailsService implements UserDetailsService {

    @Autowired
    private UserRepository userRepository;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // An unknown username ends the lookup with UsernameNotFoundException, which sign-in treats
        // as a failed login.
        User user = userRepository.findUserByUsername(username)
                .orElseThrow(() -> new UsernameNotFoundException("User not found"));
        // The fully qualified name keeps Spring's User apart from the entity of the same name.
        return new org.springframework.security.core.userdetails.User(user.getUsername(), user.getPassword(), new ArrayList<>());
    }
}
