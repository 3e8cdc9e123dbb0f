/*
 * Static log entry point called across the app; its body is empty, so calls have no effect.
 */
package com.caltaro.cartooncamera;

public class Logger {

	public static void log(String s)
	{
	}
}
