/*
 * Registry of the engine's variables by name, with every method synchronized on the manager.
 * Name-based reads, writes and listener registration create an empty Variable on first use, so a
 * name can be used before any declaration adds it.
 */
package com.galrator.engine.variable;

import com.galrator.engine.sdk.EngineUtil;

import java.util.HashMap;

public class VariableManager {
	private EngineUtil mEngineUtil;
	private HashMap<String, Variable> mVariables;
	
	public VariableManager(EngineUtil engineUtil) {
		mVariables = new HashMap<String, Variable>();
		mEngineUtil = engineUtil;
	}
	
	public synchronized void reset() {
		mVariables.clear();
	}
	
	/**
	 * For a name already present, the first Variable is kept and the new one is dropped.
	 */
	public synchronized void addVariable(Variable variable) {
		if (mVariables.get(variable.getName()) == null) {
			mVariables.put(variable.getName(), variable);
		}
	}
	
	public synchronized Variable getVariable(String name) {
		return mVariables.get(name);
	}
		
	public synchronized void addVariableChangeListener(String name, VariableChangeListener variableChangeListener) {
		Variable var = mVariables.get(name);
		if (var == null) {
			var = new Variable(mEngineUtil, name);
			addVariable(var);
		}
		var.addVariableChangeListener(variableChangeListener);
	}
	
	public synchronized String getValue (String name){
		Variable var = mVariables.get(name);
		if (var == null) {
			var = new Variable(mEngineUtil, name);
			addVariable(var);
		}
		// A freshly created variable returns null.
		return var.getValue();
	}
	
	public synchronized void setValue(String name, String value){
		Variable var = mVariables.get(name);
		if (var == null) {
			var = new Variable(mEngineUtil, name);
			addVariable(var);
		}
		var.setValue(value);
	}
}
