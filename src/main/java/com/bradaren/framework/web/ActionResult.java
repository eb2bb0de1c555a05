/*
 * Shared string constants naming results for registration, login, the login success redirect and
 * journeys.
 */
package com.bradaren.framework.web;

public class ActionResult {
	public static final String REGISTER_NEW = "new_register";

	public static final String LOGIN_NEW = "new_login";
	
	public static final String LOGIN_SUCCESS_REDIRECT = "go";

	public static final String JOURNEY_NEW = "new_journey";

}
