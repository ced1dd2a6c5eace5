package app.function;

import d4.c_2;

/**
 * A callable with no parameters that returns a value.
 */
public interface Supplier extends c_2 {

  /**
   * 無參數，有回傳值
   */
  Object get();
}
