/*
 * Receives a named variable's new value as a string.
 */
package com.galrator.engine.variable;

public interface VariableChangeListener {
	void onVariableChange(String name, String value);
}
