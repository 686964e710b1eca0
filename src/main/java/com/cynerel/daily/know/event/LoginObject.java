/*
 * Fieldless type with only a no-argument constructor, so instances carry no state.
 */
package com.cynerel.daily.know.event;

public class LoginObject {

	public LoginObject() {
	}
}
