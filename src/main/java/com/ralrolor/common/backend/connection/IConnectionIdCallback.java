/*
 * Dialog callback that also receives the connection id the user submits.
 */
package com.ralrolor.common.backend.connection;

public interface IConnectionIdCallback extends IDialogCallback {
	void onConnectionIdSubmitted(String connectionId);
}
