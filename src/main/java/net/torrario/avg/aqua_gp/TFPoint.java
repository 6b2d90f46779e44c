/*
 * Mutable pair of float coordinates.
 */
package net.torrario.avg.aqua_gp;

class TFPoint {
  TFPoint() {
    x = y = 0.0f;
  }
  TFPoint(float fx, float fy) {
    x = fx; y = fy;
  }
  public float x, y;
}
