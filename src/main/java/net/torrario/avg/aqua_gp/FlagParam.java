/*
 * Plain record pairing a type code with an index, with no logic.
 */
package net.torrario.avg.aqua_gp;

class FlagParam {
	int type;
	int index;
}
