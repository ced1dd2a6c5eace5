package app.function;

import kotlin.Function;

/**
 * A callable with one parameter that returns a value.
 */
public interface UnaryFunction extends Function {

  /**
   * 有一個參數，有回傳值
   * @param p1 Object
   */
  Object invoke(final Object p1);
}
