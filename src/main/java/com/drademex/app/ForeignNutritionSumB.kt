/*
 * Adds two Doubles, as a (Double, Double) -> Double function object.
 */
package com.drademex.app

internal object ForeignNutritionSumB : (Double, Double) -> Double {
	public override operator fun invoke(a: Double, b: Double): Double = a + b
}
