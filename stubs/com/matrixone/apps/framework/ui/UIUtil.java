// Stand-in for the PLM platform's UIUtil: string checks of its web framework.
package com.matrixone.apps.framework.ui;

public class UIUtil {
	public static boolean isNotNullAndNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
