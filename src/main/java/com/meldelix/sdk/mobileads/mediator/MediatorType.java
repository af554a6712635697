/*
 * Lists the supported mediators, each with a lowercase string form used by toString and by the
 * case-insensitive lookups.
 */
package com.meldelix.sdk.mobileads.mediator;

public enum MediatorType
{
	GAM("gam"),
	HELIUM("helium");

	private final String stringValue;

	MediatorType(final String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public String toString() {
		return this.stringValue;
	}

	/**
	 * This overloads rather than overrides Object.equals, so it is only chosen for String
	 * arguments.
	 */
	public boolean equals(String value) {
		return this.stringValue.equalsIgnoreCase(value);
	}

	public boolean isGAM() {
		return this == GAM;
	}

	public boolean isHelium() {
		return this == HELIUM;
	}

	public static MediatorType findByStringValue(String stringValue) {
		for (MediatorType mediatorType : MediatorType.values()) {
			if (mediatorType.stringValue.equalsIgnoreCase(stringValue)) {
				return mediatorType;
			}
		}
		// Returns null when no value matches, including for a null argument.
		return null;
	}
}
