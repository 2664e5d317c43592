/*
 * Holds one mutable value of any type, set at construction.
 */
package com.melrorio.android.iotconsole.property_wrapper

class UbiAtomic<Value> {
    var value: Value
  constructor(initialValue: Value) {
    value = initialValue
  }
}
