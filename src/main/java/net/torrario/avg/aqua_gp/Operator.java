/*
 * Unary operator record: a position, a size and a NEG, NOT or INV code, each with its text form.
 */
package net.torrario.avg.aqua_gp;

class Operator {
	static final int NEG = 1;
	static final int NOT = 2;
	static final int INV = 3;
	
	static final String STRNEG = "neg";
	static final String STRNOT = "!";
	static final String STRINV = "~";
	
	int pos;
	int size;
	int operator;
}
