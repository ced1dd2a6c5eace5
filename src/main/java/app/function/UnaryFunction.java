package app.function;

import d4.c_2;

/**
 * A callable with one parameter that returns a value.
 */
public interface UnaryFunction extends c_2 {

  /**
   * 有一個參數，有回傳值
   * @param p1 Object
   */
  Object invoke(final Object p1);
}
