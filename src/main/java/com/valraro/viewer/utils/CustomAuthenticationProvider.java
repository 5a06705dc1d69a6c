/*
 * Checks a username/password login by hashing the submitted password with MD5 and comparing the
 * hex result with the password string the user details service returns for that username. A match
 * yields a fresh token, while a mismatch or a missing MD5 digest throws BadCredentialsException.
 */
package com.valraro.viewer.utils;

import com.valraro.viewer.services.SecurityUserDetailsService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	private SecurityUserDetailsService userDetailsService;
	
	private String hashPassword(final String password) throws NoSuchAlgorithmException{
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		byte[] bytesHash = messageDigest.digest(password.getBytes());
		// Signum 1 reads the digest as non-negative, and toString(16) drops leading zeros, so a
		// digest starting with byte 0x0a gives text starting with "a"; stored passwords must use
		// this same form.
		BigInteger number = new BigInteger(1, bytesHash);
		return number.toString(16);
	}
	
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {

		String username = authentication.getName();
        
		// Check Username and Password
		try{
			String submitedHashedPassword = hashPassword(authentication.getCredentials().toString());
			UserDetails user = userDetailsService.loadUserByUsername(username);
			
			if (!submitedHashedPassword.equals(user.getPassword())){
				throw new BadCredentialsException("Invalid credentials");
			}
			
			// The three-argument constructor marks the token as authenticated, and the empty list
			// grants no authorities.
			return new UsernamePasswordAuthenticationToken(user.getUsername(), user.getPassword(), new ArrayList<>());

		}catch(NoSuchAlgorithmException e){
			// A missing MD5 algorithm is reported the same way as a wrong password.
			throw new BadCredentialsException("Invalid credentials");
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Exact class equality, so subclasses of this token type are not handled here.
		return authentication.equals(UsernamePasswordAuthenticationToken.class);
	}

}
