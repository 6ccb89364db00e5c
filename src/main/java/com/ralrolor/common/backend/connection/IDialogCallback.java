/*
 * Shared callbacks for a dialog being shown or cancelled.
 */
package com.ralrolor.common.backend.connection;

public interface IDialogCallback {

	void onDialogShown();

	void onCancel();

}
