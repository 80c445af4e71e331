package com.fenralia.client.ui;

/**
 * An editing field backed by the server's copy of a value: it shows the copy while idle and
 * commits the edit as one value.
 */
public interface SyncedField {
	/** Shows the server's copy unless the user is editing, or the copy is the one already shown. */
	void refresh();

	/** Commits the typed value, and only when it differs from the server's copy. */
	void commit();
}
