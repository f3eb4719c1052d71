/*
 * Implements Calc by returning a + b; int overflow wraps around.
 */
package demo.calc;

public class CalcImpl implements Calc {
	public int add(int a, int b) {
		return a + b;
	}
}
