package com.sybeto.youbluefree;

/*
 * One row of the device list: a device name (or address) and whether it is checked (1) or not (0).
 */

public class Model {
	private String name;
	/**
	 * An int, not a boolean: 1 means checked and 0 unchecked.
	 */
	private int value;

	public Model(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Only the value changes; the name stays fixed for the row.
	 */
	public void setValue(int value) {
		this.value = value;
	}
}
