/*
 * Dialog callback receiving the password and whether to save it.
 */
package com.ralrolor.common.backend.connection;

public interface IPasswordCallback extends IDialogCallback {
	void onPasswordSubmitted(String password, boolean savePassword);
}
