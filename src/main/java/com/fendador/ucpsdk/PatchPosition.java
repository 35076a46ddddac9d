/*
 * Labels how a patch is turned: unknown, upright, quarter-turned or upside down.
 */
package com.fendador.ucpsdk;

enum PatchPosition {
  UNKNOWN, NORMAL, CLOCKWISE_90, COUNTER_CLOCKWISE_90, UPSIDE_DOWN_180
};
