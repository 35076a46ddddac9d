/*
 * Lists two acceptance criteria: skin consistency under card, forced card tilt.
 */
package com.fendador.ucpsdk;

public enum AcceptanceCriteria {
	SKIN_CONSISTENCY_UNDER_CARD,
	FORCE_ANGLE_TILT_FROM_CARD
}
