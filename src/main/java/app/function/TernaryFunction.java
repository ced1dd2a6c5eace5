package app.function;

import d4.c_2;

/**
 * A callable with three parameters that returns a value.
 */
public interface TernaryFunction extends c_2 {

  /**
   * 有三個參數，有回傳值
   * @param p1 Object
   * @param p2 Object
   * @param p3 Object
   */
  Object invoke(final Object p1, final Object p2, final Object p3);
}
