package net.torrario.avg.aqua_gp;

/**
 * One character of message text with its display attributes.
 */

class TCharacter {
	int wait;
	int pitch;
	int color;

	boolean isName;
	char character;
	/**
	 * A String beside character, so it can hold more than one char.
	 */
	String excharacter;
}
