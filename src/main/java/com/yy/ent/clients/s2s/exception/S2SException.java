/*
 * Unchecked exception for S2S codec failures; S2SDecoder throws it when the bytes are not a valid
 * BSON object.
 */
package com.yy.ent.clients.s2s.exception;

public class S2SException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;

	public S2SException(String message) {
		super(message);
	}

	public S2SException(Throwable ex) {
		super(ex);
	}

	public S2SException(String message, Throwable ex) {
		super(message, ex);
	}

}
