/*
 * Starts the Spring Boot application, whose component scan picks up the controller, repositories
 * and signer.
 */
package com.valraro.viewer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ViewerApplication {

	public static void main(String[] args) {
		SpringApplication.run(ViewerApplication.class, args);
	}

}
