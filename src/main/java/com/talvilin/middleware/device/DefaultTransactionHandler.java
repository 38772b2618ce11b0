/*
 * Error handler subclass whose handleException override only passes the exception to
 * MiddlewareErrorHandler.
 */
package com.talvilin.middleware.device;

public class DefaultTransactionHandler extends MiddlewareErrorHandler {
	
	@Override
	protected void handleException(MiddlewareErrorException exc) {
		super.handleException(exc);
	}
}
