/*
 * Issues and checks HMAC-SHA256 signed JWTs whose subject is the username. Each instance makes its
 * own random 32-byte key, so tokens signed by one instance fail verification in another. The key
 * is not kept anywhere, so every earlier token stops verifying once the instance is recreated.
 */
package com.meldedex.sample.cryptochall;

import java.security.SecureRandom;

import org.springframework.stereotype.Service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

@Service
public class AuthorizationService {
	private final Algorithm algorithm;
	private final JWTVerifier verifier;

	public AuthorizationService() {
		final byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		algorithm = Algorithm.HMAC256(key);
		verifier = JWT.require(algorithm).build();
	}

	public String generateJWT(String username) {
		return JWT.create().withSubject(username).sign(algorithm);
	}

	/**
	 * Any verification failure, such as a bad signature or a malformed string, becomes
	 * UnauthorizedException; a valid token yields its subject claim.
	 */
	public String getUsername(String jwt) throws UnauthorizedException {
		try {
			return verifier.verify(jwt).getSubject();
		} catch (JWTVerificationException exception) {
			throw new UnauthorizedException();
		}
	}
}
