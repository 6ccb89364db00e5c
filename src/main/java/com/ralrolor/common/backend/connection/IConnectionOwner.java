/*
 * Lets a holder be given the Connection object it controls.
 */
package com.ralrolor.common.backend.connection;

public interface IConnectionOwner {
	@Deprecated
	void setConnection(Connection control);
}
