/*
 * Drives the web endpoints through MockMvc in a full Spring context. Tokens come from POST
 * /generate, notes are made with POST /create and read with GET on the returned /note/ URL, and
 * the token is sent as a Bearer authorization header. createNote records each note's file in a
 * static list, so removeCreatedNotes can delete those files after all tests and then try to remove
 * the notes folder.
 */
package com.meldedex.sample.cryptochall;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class MainControllerTest {
	/**
	 * Start of the /create reply; the rest is the note URL, and the part after /note/ names a .txt
	 * file in the notes folder.
	 */
	static final String URL_PREFIX = "Here is your note URL : ";
	static final List<File> createdNotes = new ArrayList<>();

	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void removeEmptyNotesFolder() {
		// File.delete removes a directory only when it is empty, so a folder that still holds
		// notes stays, and the result is ignored.
		new File("notes").delete();
	}

	@AfterAll
	static void removeCreatedNotes() {
		createdNotes.forEach(File::delete);
		removeEmptyNotesFolder();
	}

	String token(String username) throws Exception {
		return mvc.perform(post("/generate").param("username", username))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	String createNote(String token, String data) throws Exception {
		String answer = mvc.perform(post("/create").header("authorization", "Bearer " + token).param("data", data))
				.andExpect(status().isOk()).andExpect(content().string(startsWith(URL_PREFIX + "/note/")))
				.andReturn().getResponse().getContentAsString();
		// Example: the reply "Here is your note URL : /note/abc" gives the URL /note/abc and the
		// file notes/abc.txt.
		String url = answer.substring(URL_PREFIX.length());
		createdNotes.add(new File("notes", url.substring("/note/".length()) + ".txt"));
		return url;
	}

	@Test
	void generatedTokenGreetsItsHolder() throws Exception {
		mvc.perform(get("/").header("authorization", "Bearer " + token("alice")))
				.andExpect(status().isOk()).andExpect(content().string("Hello, alice!"));
	}

	@Test
	void generateRefusesAdminAndLongNames() throws Exception {
		mvc.perform(post("/generate").param("username", "superadmin")).andExpect(status().isBadRequest());
		// This name has 16 characters, so 400 here shows that long names are refused.
		mvc.perform(post("/generate").param("username", "abcdefghijklmnop")).andExpect(status().isBadRequest());
	}

	@Test
	void indexRefusesMissingBadAndForeignTokens() throws Exception {
		mvc.perform(get("/")).andExpect(status().isUnauthorized());
		// A header that is present but not Bearer gives 400, whereas a missing header gives 401.
		mvc.perform(get("/").header("authorization", "Basic x")).andExpect(status().isBadRequest());
		// A fresh service has its own random key, so this token is well formed but fails the
		// application's signature check.
		String foreign = new AuthorizationService().generateJWT("alice");
		for (String jwt : new String[] { foreign, "garbage" }) {
			mvc.perform(get("/").header("authorization", "Bearer " + jwt))
					.andExpect(status().isUnauthorized()).andExpect(content().string("Invalid JWT"));
		}
	}

	@Test
	void ownerReadsBackEachOfTheirNotes() throws Exception {
		String bob = token("bob");
		String first = createNote(bob, "hello");
		String second = createNote(bob, "world");
		mvc.perform(get(first).header("authorization", "Bearer " + bob))
				.andExpect(status().isOk()).andExpect(content().string("Here is your Notes : \nhello\n"));
		mvc.perform(get(second).header("authorization", "Bearer " + bob))
				.andExpect(content().string("Here is your Notes : \nworld\n"));
		String note = new File("notes", first.substring("/note/".length()) + ".txt").getCanonicalPath();
		// Each entry in /proc/self/fd links to a file this JVM holds open, so a match means the
		// note was not closed after reading; this needs a Linux proc filesystem.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(note, fd.getCanonicalPath(), "the note is still open after it was read");
		}
		// A username containing a dot must still work for both creating and reading a note.
		String dotted = token("j.doe");
		mvc.perform(get(createNote(dotted, "dot")).header("authorization", "Bearer " + dotted))
				.andExpect(status().isOk()).andExpect(content().string("Here is your Notes : \ndot\n"));
	}

	@Test
	void createRefusesLongNotes() throws Exception {
		// The note is 51 characters long, which the endpoint is expected to refuse.
		mvc.perform(post("/create").header("authorization", "Bearer " + token("bob")).param("data", "x".repeat(51)))
				.andExpect(status().isBadRequest()).andExpect(content().string("Notes too long :("));
	}

	@Test
	void noteRefusesOtherUsersAndMissingNotes() throws Exception {
		String url = createNote(token("carol"), "secret");
		String dave = "Bearer " + token("dave");
		// Dave is refused both carol's note and the path /note/dave with 401.
		for (String other : new String[] { url, "/note/dave" }) {
			mvc.perform(get(other).header("authorization", dave)).andExpect(status().isUnauthorized())
					.andExpect(content().string("You are not authorized to access this note"));
		}
		// This path is expected to give 400 with the body "error", not 401.
		mvc.perform(get("/note/1-dave").header("authorization", dave))
				.andExpect(status().isBadRequest()).andExpect(content().string("error"));
	}
}
