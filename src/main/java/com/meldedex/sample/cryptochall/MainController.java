/*
 * Serves a small note service over HTTP. Clients post a username to get a token from the
 * authorization service, then send that token in a Bearer header to be greeted, to store a short
 * note, or to read a note back. Each protected endpoint strips the Bearer prefix, asks
 * AuthorizationService for the username, and turns UnauthorizedException into a 401 response.
 * Notes are text files under a relative notes directory, each named by a random number, a hyphen
 * and the sanitized username. Reading a note checks that the text after the first hyphen in the
 * requested name equals the caller's username.
 */
package com.meldedex.sample.cryptochall;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MainController {
	/**
	 * The check is case-sensitive and includes the trailing space, so a header such as "bearer x"
	 * or "Bearerx" gets 400 rather than 401.
	 */
	static String BEARER_PREFIX = "Bearer ";

	public LinearCongruentialGenerator rnd = new LinearCongruentialGenerator(1);

	/**
	 * Supplies the numeric part of note filenames in create.
	 */
	private final SecureRandom secureRandom = new SecureRandom();

	@Autowired
	AuthorizationService authorizationService;

	@GetMapping("/")
	public ResponseEntity<String> index(
			@RequestHeader(value = "authorization", required = false) String authorizationHeader) {
		// A missing header and an empty one both get 401 before any token parsing.
		if ((authorizationHeader == null) || authorizationHeader.isEmpty()) {
			return new ResponseEntity<>("You are not authorized to access this endpoint", HttpStatus.UNAUTHORIZED);
		}

		if (!authorizationHeader.startsWith(BEARER_PREFIX)) {
			return new ResponseEntity<>("Bad request", HttpStatus.BAD_REQUEST);
		}

		// The trim drops extra spaces after the prefix, so "Bearer   abc " yields the token "abc".
		final String jwt = authorizationHeader.substring(BEARER_PREFIX.length()).trim();

		try {
			String username = authorizationService.getUsername(jwt);
			return new ResponseEntity<>("Hello, " + username + "!", HttpStatus.OK);
		} catch (UnauthorizedException exception) {
			return new ResponseEntity<>("Invalid JWT", HttpStatus.UNAUTHORIZED);
		}
	}

	@GetMapping("/note/{filename}")
	public ResponseEntity<String> note(
			@RequestHeader(value = "authorization", required = false) String authorizationHeader, @PathVariable String filename) {
		if ((authorizationHeader == null) || authorizationHeader.isEmpty()) {
			return new ResponseEntity<>("You are not authorized to access this endpoint", HttpStatus.UNAUTHORIZED);
		}

		if (!authorizationHeader.startsWith(BEARER_PREFIX)) {
			return new ResponseEntity<>("Bad request", HttpStatus.BAD_REQUEST);
		}

		final String jwt = authorizationHeader.substring(BEARER_PREFIX.length()).trim();

		try {
			String username = authorizationService.getUsername(jwt);
			// Removes dots and both kinds of slash exactly as create does, so the name compared
			// here matches the suffix create wrote into the filename.
			username = username.replace(".", "").replace("/", "").replace("\\", "");

			// Only the first hyphen splits the name. For "123-bob" the suffix "bob" must equal the
			// username exactly, and a name with no hyphen is refused.
			final int separator = filename.indexOf('-');

			if(separator < 0 || !filename.substring(separator + 1).equals(username)){
				return new ResponseEntity<>("You are not authorized to access this note", HttpStatus.UNAUTHORIZED);
			}

			// The URL returned by create leaves off the extension, so it is added back here.
			filename = filename + ".txt";

			try {
				File noteFile = new File("notes", filename);
				Scanner myReader = new Scanner(noteFile);
				String result = "";
				while (myReader.hasNextLine()) {
					// Lines are joined with "\n" whatever the file's own line endings were, and
					// the last line also gets one.
					result += myReader.nextLine();
					result += "\n";
				}
				myReader.close();
				return new ResponseEntity<>("Here is your Notes : \n" + result, HttpStatus.OK);
			} catch (Exception e) {
				return new ResponseEntity<>("error", HttpStatus.BAD_REQUEST);
			}

		} catch (UnauthorizedException exception) {
			return new ResponseEntity<>("Invalid JWT", HttpStatus.UNAUTHORIZED);
		}
	}

	@PostMapping("/generate")
	public ResponseEntity<String> generate(
			HttpServletRequest request) {
		// getParameter reads either the query string or a form-encoded body.
		String username = request.getParameter("username");
		if(username == null){
			return new ResponseEntity<>("Bad request", HttpStatus.BAD_REQUEST);
		}

		//Check Username
		if(username.contains("admin")){
			// This is a case-sensitive substring test, so "myadmin" is refused as well.
			return new ResponseEntity<>("You cannot generate token for admin", HttpStatus.BAD_REQUEST);
		}

		//Check panjang username
		if(username.length() > 15){
			// Reached for 16 or more UTF-16 chars; exactly 15 is accepted.
			return new ResponseEntity<>("Username too long :(", HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<>(authorizationService.generateJWT(username), HttpStatus.OK);
	}

	@PostMapping("/create")
	public ResponseEntity<String> create(
			@RequestHeader(value = "authorization", required = false) String authorizationHeader, HttpServletRequest request) {
		if ((authorizationHeader == null) || authorizationHeader.isEmpty()) {
			return new ResponseEntity<>("You are not authorized to access this endpoint", HttpStatus.UNAUTHORIZED);
		}

		if (!authorizationHeader.startsWith(BEARER_PREFIX)) {
			return new ResponseEntity<>("Bad request", HttpStatus.BAD_REQUEST);
		}

		final String jwt = authorizationHeader.substring(BEARER_PREFIX.length()).trim();

		try {
			String username = authorizationService.getUsername(jwt);

			// Stripped the same way as in note so the suffix written here equals the one note
			// compares; for example, "a.b/c" becomes "abc".
			username = username.replace(".", "");
			username = username.replace("/", "");
			username =username.replace("\\", "");
			String data = request.getParameter("data");
			if(data == null){
				return new ResponseEntity<>("Bad request", HttpStatus.BAD_REQUEST);
			}

			// Notes of 51 or more UTF-16 chars are refused; the limit counts chars, not bytes.
			if(data.length() > 50){
				return new ResponseEntity<>("Notes too long :(", HttpStatus.BAD_REQUEST);
			}

			String filename;
			try {
				// Masking with Long.MAX_VALUE clears the sign bit. Without it, a negative number
				// would give a name like "-5-bob", where note's first hyphen sits at index 0 and
				// the suffix "5-bob" would never match.
				filename = String.valueOf(secureRandom.nextLong() & Long.MAX_VALUE) + "-" + username + ".txt";

				File noteFile = new File("notes", filename);
				// Creates the notes directory under the working directory on first use. The result
				// is ignored because mkdirs reports false when the directory already exists.
				noteFile.getParentFile().mkdirs();
				// createNewFile returns false if the random name is already taken, so an existing
				// note is not overwritten.
				if (!noteFile.createNewFile()) {
					return new ResponseEntity<>("File Name Exist", HttpStatus.BAD_REQUEST);
				}

				FileWriter myWriter = new FileWriter(noteFile);
				myWriter.write(data);
				myWriter.close();

			} catch (IOException e) {
				return new ResponseEntity<>("error", HttpStatus.BAD_REQUEST);
			}

			// Drops the four-character ".txt" so the URL has the form note expects before note
			// appends the extension again.
			return new ResponseEntity<>("Here is your note URL : /note/" + filename.substring(0, filename.length() - 4), HttpStatus.OK);

		} catch (UnauthorizedException exception) {
			return new ResponseEntity<>("Invalid JWT", HttpStatus.UNAUTHORIZED);
		}
	}
}
