package app.function;

import kotlin.Function;

/**
 * A callable with three parameters that returns a value.
 */
public interface TernaryFunction extends Function {

  /**
   * 有三個參數，有回傳值
   * @param p1 Object
   * @param p2 Object
   * @param p3 Object
   */
  Object invoke(final Object p1, final Object p2, final Object p3);
}
