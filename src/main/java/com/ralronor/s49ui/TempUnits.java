package com.ralronor.s49ui;

//Temperature units.
public enum TempUnits {
	/**
	 * Declaration order fixes ordinal(): celsius 0, fahrenheit 1.
	 */
	celsius,
	fahrenheit,
}
