/*
 * Binary tree node holding an expression string and two children.
 */
package net.torrario.avg.aqua_gp;

class Node {
	String expression;
	Node left;
	Node right;
}
