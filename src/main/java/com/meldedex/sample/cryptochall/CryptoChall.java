/*
 * Starts the Spring Boot application, which picks up the REST controller in this package.
 */
package com.meldedex.sample.cryptochall;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CryptoChall {

	public static void main(String[] args) {
		SpringApplication.run(CryptoChall.class, args);
	}

}
