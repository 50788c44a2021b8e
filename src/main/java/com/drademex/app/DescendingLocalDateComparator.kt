package com.drademex.app

import java.time.LocalDate

/**
 * Compares two [java.time.LocalDate] instances in descending order.
 */
class DescendingLocalDateComparator : Comparator<LocalDate> {
  /**
   * The arguments are swapped, so later dates sort first and the newest comes first.
   */
  public override fun compare(a: LocalDate, b: LocalDate): Int = b.compareTo(a)
}
