package com.fenralia.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The pad search of the pad and network tool screens. */
class PadNamesTest {
	@Test
	void aQueryStartingWithHashSearchesNamesForTheRest() {
		// Spaces around the query don't count, and "stor" finds "Storage", so the match ignores
		// case.
		assertTrue(PadNames.nameMatches(PadNames.query(" #stor "), "Ore Storage"), "the rest is part of the name");
		assertFalse(PadNames.nameMatches("#x", "Ore Storage"));
	}
}
