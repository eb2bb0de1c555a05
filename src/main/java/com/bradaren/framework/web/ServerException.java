package com.bradaren.framework.web;

/**
 * Error an action keeps for its answer.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;
}
