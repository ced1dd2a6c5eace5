package app.function;

import d4.c_2;

/**
 * A callable with two parameters that returns a value.
 */
public interface BinaryFunction extends c_2 {

  /**
   * 有兩個參數，有回傳值
   *
   * @param p1 Object
   * @param p2 Object
   */
  Object invoke(final Object p1, final Object p2);
}
