package com.ralrolor.rrviewerpro

/**
 * Empty subclass; all login behavior comes from com.ralrolor.common.LoginActivity.
 */
class LoginActivity : com.ralrolor.common.LoginActivity()
