/*
 * Per-frame data for one animation, held as parallel arrays indexed by frame number.
 */
package prince;

class Animation {

  short[] sourceX;
  short[] sourceY;
  short[] widths;
  short[] heights;
  short[] durations;
  short[] offsetX;
  short[] offsetY;
  short[] anchorX;
  boolean loops = false;
}
