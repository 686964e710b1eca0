// Stand-in for the Umeng social SDK (not served by any registry): the error type its listeners receive.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

	public SocializeException(String msg) {
		super(msg);
	}
}
