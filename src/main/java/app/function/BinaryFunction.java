package app.function;

import kotlin.Function;

/**
 * A callable with two parameters that returns a value.
 */
public interface BinaryFunction extends Function {

  /**
   * 有兩個參數，有回傳值
   *
   * @param p1 Object
   * @param p2 Object
   */
  Object invoke(final Object p1, final Object p2);
}
