/*
 * Supplies an Object from no arguments, as a Kotlin Function.
 */
package app.function;

import kotlin.Function;

public interface Supplier extends Function {

  /**
   * 無參數，有回傳值
   */
  Object get();
}
